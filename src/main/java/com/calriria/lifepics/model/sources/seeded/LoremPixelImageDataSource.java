/*
 * Builds twelve sample images from URL arithmetic alone. The full sizes cycle through three
 * shapes, each paired with a thumbnail 150 pixels wide of the same shape, and
 * getFullImageSizeForImageRepresentation reads the size back out of the full URL. The URL is
 * therefore the only record of an image's size. Both downloads go through ImageSource.loadImage,
 * and the bitmap is wrapped in a BitmapDrawable for the listener.
 */
package com.calriria.lifepics.model.sources.seeded;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample photos from a LoremPixel-style host, whose URLs read <base>/<width>/<height>/<number>.
 * The base URL is the lp_lorem_pixel_url string.
 */
public class LoremPixelImageDataSource implements ImageDataSource {

    /**
     * Images are numbered 1 through 12, and the number is the last segment of the URL.
     */
    private static final int IMAGE_COUNT = 12;
    /**
     * Thumbnail width in pixels; the height is scaled to keep the full image's aspect ratio.
     */
    private static final int THUMBNAIL_SIZE = 150;

    /**
     * Full sizes in turn: landscape, square, portrait.
     */
    private static final int[][] FULL_SIZES = {{800, 600}, {600, 600}, {600, 800}};

    /**
     * Prefix of every URL; each path part is appended after a "/".
     */
    private String mBaseUrl;

    public LoremPixelImageDataSource(Context context) {
        mBaseUrl = context.getString(ResourceUtils.getString(context, "lp_lorem_pixel_url"));
    }

    @Override
    public String getName(Context context) {
        return context.getString(ResourceUtils.getString(context, "lp_lorem_pixel_name"));
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(ResourceUtils.getDrawable(context, "lp_ic_source_lorempixel"));
    }

    @Override
    public void getImageRepresentations(Context context, ImageRepresentationListener listener) {
        List<ImageRepresentation> imageRepresentations = new ArrayList<ImageRepresentation>();
        for (int i = 1; i <= IMAGE_COUNT; i++) {
            // The index i % 3 starts at 1, so image 1 is 600x600, image 2 is 600x800, image 3 is
            // 800x600, and the cycle repeats.
            int[] size = FULL_SIZES[i % FULL_SIZES.length];
            // Thumbnail height is 150 * height / width in integer math: 150 for 600x600,
            // 150*800/600 = 200 for 600x800, and 150*600/800 = 112 for 800x600, with the .5
            // truncated.
            String thumbnail = mBaseUrl + "/" + THUMBNAIL_SIZE + "/" + THUMBNAIL_SIZE * size[1] / size[0] + "/" + i;
            String full = mBaseUrl + "/" + size[0] + "/" + size[1] + "/" + i;
            imageRepresentations.add(new ImageRepresentation(thumbnail, full));
        }
        // The listener is called before this method returns and must not be null.
        listener.imageRepresentationsLoaded(imageRepresentations);
    }

    @Override
    public Rect getFullImageSizeForImageRepresentation(Context context, ImageRepresentation imageRepresentation) {
        // The path ends in /<width>/<height>/<number>.
        List<String> segments = Uri.parse(imageRepresentation.getFullRepresentation()).getPathSegments();
        // For "<base>/800/600/3" this reads 800 and 600; a path with fewer than three segments, or
        // a non-numeric one, throws.
        int width = Integer.parseInt(segments.get(segments.size() - 3));
        int height = Integer.parseInt(segments.get(segments.size() - 2));
        return new Rect(0, 0, width, height);
    }

    @Override
    public void fetchThumbnailForImageRepresentation(final Context context, ImageRepresentation imageRepresentation, final ImageRepresentationListener listener) {
        ImageSource.loadImage(imageRepresentation.getThumbnailRepresentation(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                // Passing Resources lets the drawable pick up the screen density. Only success is
                // reported here, because no failure callback is overridden.
                listener.thumbnailLoaded(new BitmapDrawable(context.getResources(), loadedImage));
            }
        });
    }

    @Override
    public void fetchFullSizeImageRepresentation(final Context context, ImageRepresentation imageRepresentation, final ImageRepresentationListener listener) {
        ImageSource.loadImage(imageRepresentation.getFullRepresentation(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                listener.fullSizeLoaded(new BitmapDrawable(context.getResources(), loadedImage));
            }

            @Override
            public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
                // A failed download still reaches fullSizeLoaded, with null.
                listener.fullSizeLoaded(null);
            }
        });
    }
}
