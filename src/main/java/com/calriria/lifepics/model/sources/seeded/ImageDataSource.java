/*
 * Each call is paired with one ImageRepresentationListener callback. The list load answers through
 * imageRepresentationsLoaded, and the two fetches answer through thumbnailLoaded and
 * fullSizeLoaded. The full size is also available directly, as a Rect.
 */
package com.calriria.lifepics.model.sources.seeded;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A fixed set of images that SeededImageSource offers as one page.
 */
public interface ImageDataSource {
    String getName(Context context);

    Drawable getIcon(Context context);

    void getImageRepresentations(Context context, ImageRepresentationListener listener);

    /**
     * The full image's size as Rect(0, 0, width, height).
     */
    Rect getFullImageSizeForImageRepresentation(Context context, ImageRepresentation imageRepresentation);

    void fetchThumbnailForImageRepresentation(Context context, ImageRepresentation imageRepresentation, ImageRepresentationListener listener);

    void fetchFullSizeImageRepresentation(Context context, ImageRepresentation imageRepresentation, ImageRepresentationListener listener);
}
