/*
 * Lists photos from the device's external MediaStore. fetchNextFolders groups image rows by bucket
 * into SourceFolders, and fetchNextImagesForFolder reads one bucket's rows as SourceImages; for
 * each image, the ID, thumbnail and full URL are all the row's content URI. Both queries run on
 * the calling thread and call the listener with a null error before returning. The reset flag is
 * ignored because there is never a second page, and sign-in and configuration always report true.
 */
package com.calriria.lifepics.model.sources;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photos through MediaStore: each bucket is a folder. Everything comes in one page,
 * and thumbnails and full images load from the photos' content URIs.
 */
public class DeviceImageSource extends ImageSource {

    /**
     * The base URI for every query and for each photo's URI, which ContentUris.withAppendedId
     * builds.
     */
    private static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    @Override
    public SourceType getType() {
        return SourceType.SOURCE_TYPE_DEVICE;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    @Override
    public String getName(Context context) {
        return context.getString(ResourceUtils.getString(context, "lp_device_photos"));
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(ResourceUtils.getDrawable(context, "lp_ic_source_device"));
    }

    @Override
    public void fetchNextFolders(Activity context, boolean reset, ImageSourceFoldersListener listener) {
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID};
        // LinkedHashMap keeps buckets in the order they are first seen; because rows are sorted by
        // bucket name, the folders come out in name order.
        Map<String, SourceFolder> folders = new LinkedHashMap<String, SourceFolder>();

        Cursor cursor = context.getContentResolver().query(IMAGES_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        // A null cursor skips the scan, so the listener gets an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(0);
                SourceFolder folder = folders.get(bucketId);
                if (folder == null) {
                    // The bucket's first photo is its cover.
                    String coverUrl = ContentUris.withAppendedId(IMAGES_URI, cursor.getLong(2)).toString();
                    folder = new SourceFolder();
                    folder.setFolderId(bucketId);
                    folder.setName(cursor.getString(1));
                    folder.setThumbnailUrl(coverUrl);
                    folder.setFullUrl(coverUrl);
                    folders.put(bucketId, folder);
                }
                // Every row counts toward its bucket, so a bucket with three photo rows ends with
                // a photoCount of 3.
                folder.setPhotoCount(folder.getPhotoCount() + 1);
            }
            cursor.close();
        }

        // The listener is optional; with null, the query still runs and the result is dropped.
        if (listener != null) {
            listener.didComplete(new ArrayList<SourceFolder>(folders.values()), null);
        }
    }

    @Override
    public void fetchNextImagesForFolder(Activity context, SourceFolder folder, boolean reset, ImageSourceImagesListener listener) {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        List<SourceImage> images = new ArrayList<SourceImage>();

        // The bucket ID is bound through the ? placeholder, so it is never parsed as SQL, and rows
        // come back in ascending _ID order.
        Cursor cursor = context.getContentResolver().query(IMAGES_URI, projection,
                MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{folder.getFolderId()}, MediaStore.Images.Media._ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The content URI serves as the image ID, thumbnail and full URL, so loaders open
                // the photo straight from the provider.
                String url = ContentUris.withAppendedId(IMAGES_URI, cursor.getLong(0)).toString();

                SourceImage image = new SourceImage();
                image.setImageId(url);
                image.setImageSourceType(getType());
                image.setImageType(SourceImage.SourceImageType.SOURCE_IMAGE_TYPE_DEVICE);
                image.setFolder(folder);
                image.setThumbnailUrl(url);
                image.setFullUrl(url);
                image.setFullImageWidth(cursor.getInt(1));
                image.setFullImageHeight(cursor.getInt(2));
                images.add(image);
            }
            cursor.close();
        }

        if (listener != null) {
            listener.didComplete(folder, images, null);
        }
    }
}
