/*
 * Serves as the base of every photo source. Its defaults describe a source that is not configured,
 * signs in at once and lists nothing, and subclasses override what they support. Listing goes
 * folder by folder through fetchNextFolders and fetchNextImagesForFolder, each of which answers a
 * listener. Image loading is shared here: loadImage sends URIs to Universal Image Loader, and
 * loaded thumbnails are wrapped as drawables in a background task and then set on their view on
 * the main thread.
 */
package com.calriria.lifepics.model.sources;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calriria.lifepics.listeners.ImageSourceAuthenticationListener;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.order.PhotoAlbumsFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageSource {

    /**
     * Builds the drawable in doInBackground and sets it in onPostExecute, which AsyncTask runs on
     * the main thread, where views may be changed.
     */
    private class ThumbnailLoaderTask extends AsyncTask<Bitmap, Void, Drawable> {

        private ImageView mImageView;
        private Context mContext;

        public ThumbnailLoaderTask(Context context, ImageView imageView) {
            mContext = context;
            mImageView = imageView;
        }

        @Override
        protected Drawable doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            return new BitmapDrawable(mContext.getResources(), bitmap);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            mImageView.setImageDrawable(drawable);
        }
    }

    public enum SourceType {
        SOURCE_TYPE_DEVICE,
        SOURCE_TYPE_GOOGLE,
        SOURCE_TYPE_FACEBOOK,
        SOURCE_TYPE_FLICKR,
        SOURCE_TYPE_INSTAGRAM,
        SOURCE_TYPE_SEEDED
    }

    public interface ImageSourceFoldersListener {
        public void didComplete(List<SourceFolder> folders, Exception error);
    }

    public interface ImageSourceImagesListener {
        public void didComplete(SourceFolder folder, List<SourceImage> images, Exception error);
    }

    public interface ImageSourceImageListener {
        public void didComplete(SourceImage image, Drawable drawable, Exception error);
    }

    public interface ImageSourceThumbnailListener {
        public void didComplete(ImageView imageView, SourceImage image);
    }

    public abstract SourceType getType();

    public boolean isAuthenticated() {
        return false;
    }

    /**
     * Defaults to true; none of the sources shown here override it.
     */
    public boolean isAuthenticatable() {
        return true;
    }

    public boolean isConfigured() {
        return false;
    }

    public String getName(Context context) {
        return "<Unknown>";
    }

    public boolean isMoreFolders() {
        return false;
    }

    public boolean isMoreImages() {
        return false;
    }

    public Drawable getIcon(Context context) {
        return null;
    }

    /**
     * A source with no sign-in step reports success at once, so callers can run the same sign-in
     * flow for every source.
     */
    public void authenticate(Activity activity, ImageSourceAuthenticationListener listener) {
        if(listener != null) {
            listener.hasAuthentication(true);
        }
    }

    public void logOut() {

    }

    public void startImageSelection(OrderActivity parentActivityView) {
        if(parentActivityView != null) {
            PhotoAlbumsFragment photoAlbumFragment = PhotoAlbumsFragment.createFragment(this);
            parentActivityView.pushFragment(photoAlbumFragment);
        }
    }

    /**
     * This overload passes no reset, so it continues from the current page.
     */
    public void fetchNextFolders(Activity context, ImageSourceFoldersListener listener) {
        fetchNextFolders(context, false, listener);
    }

    /**
     * The default reports one empty list and no error, synchronously, before returning.
     */
    public void fetchNextFolders(Activity context, boolean reset, ImageSourceFoldersListener listener) {
        if(listener != null) {
            listener.didComplete(new ArrayList<SourceFolder>(), null);
        }
    }

    public void fetchNextImagesForFolder(Activity context, SourceFolder folder, ImageSourceImagesListener listener) {
        fetchNextImagesForFolder(context, folder, false, listener);
    }

    public void fetchNextImagesForFolder(Activity context, SourceFolder folder, boolean reset, ImageSourceImagesListener listener) {
        if(listener != null) {
            listener.didComplete(folder, new ArrayList<SourceImage>(), null);
        }
    }

    /**
     * Loads an image for the listener. ImageLoader.loadImage keys a load by its URI, so of two
     * loads of one URI at once (a grid shown again while its thumbnails still load) one is
     * cancelled and its cell stays blank; here each load has a key of its own. The size 0 x 0
     * means the loader's largest size, as with loadImage.
     */
    public static void loadImage(String uri, ImageLoadingListener listener) {
        // NonViewAware lets the load run with no view attached. Its identity hash serves as the
        // key that keeps concurrent loads of one URI apart.
        ImageLoader.getInstance().displayImage(uri, new NonViewAware(uri, new ImageSize(0, 0), ViewScaleType.CROP) {
            @Override
            public int getId() {
                return System.identityHashCode(this);
            }
        }, listener);
    }

    public void fetchThumbnailForImage(final Context context, final SourceImage image, final ImageView imageView, final boolean confirmDestination) {
        new Handler();
        loadImage(image.getThumbnailUrl(), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // With confirmDestination set, the view's tag must still equal this image's id.
                // For example, a recycled grid cell retagged for another photo ignores this late
                // thumbnail and keeps the other photo's. Failed and cancelled loads leave the view
                // unchanged.
                if(!confirmDestination || image.getImageId().equals(imageView.getTag())) {
                    ThumbnailLoaderTask task = new ThumbnailLoaderTask(context, imageView);
                    task.execute(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public void fetchThumbnailForFolder(final Context context, final SourceFolder folder, final ImageView imageView) {
        loadImage(folder.getThumbnailUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Folder thumbnails skip the tag check and always set the view once loaded.
                ThumbnailLoaderTask thumbnailLoaderTask = new ThumbnailLoaderTask(context, imageView);
                thumbnailLoaderTask.execute(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public void fetchFullImageForImage(final Context context, final SourceImage image, final ImageSourceImageListener listener) {
        loadImage(image.getFullUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(listener != null) {
                    listener.didComplete(image, null, new Exception(failReason.toString()));
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The drawable is built in the loader's completion callback before the listener
                // receives it.
                Drawable drawable = new BitmapDrawable(context.getResources(), loadedImage);

                if(listener != null) {
                    listener.didComplete(image, drawable, null);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
}
