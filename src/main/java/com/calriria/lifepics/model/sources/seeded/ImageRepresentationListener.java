/*
 * Callback set for ImageDataSource. LoremPixelImageDataSource passes null to fullSizeLoaded when a
 * download fails.
 */
package com.calriria.lifepics.model.sources.seeded;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Hears what an ImageDataSource loaded; each fetch calls the one method that fits it.
 */
public interface ImageRepresentationListener {
    void imageRepresentationsLoaded(List<ImageRepresentation> imageRepresentations);

    void thumbnailLoaded(Drawable image);

    void fullSizeLoaded(Drawable image);
}
