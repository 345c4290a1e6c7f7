/*
 * Hands out one shared image source per source type, creating each source on first request and
 * caching it in this process-wide singleton. getAllConfiguredImageSources creates a source for
 * every type and keeps those that report themselves configured, in enum order. The seeded source
 * receives the data source set through setSeededImageDataSource when it is created, so that setter
 * must run before the seeded source is first requested.
 */
package com.calriria.lifepics.model.sources;

import android.content.Context;

import com.calriria.lifepics.model.sources.seeded.ImageDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSourceFactory {

    public static synchronized ImageSourceFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ImageSourceFactory();
        }

        return sInstance;
    }

    private static ImageSourceFactory sInstance = null;

    private static ImageDataSource sSeededImageDataSource;

    private HashMap<ImageSource.SourceType, ImageSource> mImageSources = new HashMap<ImageSource.SourceType, ImageSource>();

    public ImageSource getImageSourceForSource(Context context, ImageSource.SourceType sourceType) {
        // Each of the six SourceType values has a case, so the map always holds an entry by the
        // time of the get below.
        if (!mImageSources.containsKey(sourceType)) {

            switch (sourceType) {
                case SOURCE_TYPE_DEVICE:
                    mImageSources.put(sourceType, new DeviceImageSource());
                    break;
                case SOURCE_TYPE_GOOGLE:
                    mImageSources.put(sourceType, new GoogleImageSource());
                    break;
                case SOURCE_TYPE_FACEBOOK:
                    mImageSources.put(sourceType, new FacebookImageSource(context));
                    break;
                case SOURCE_TYPE_FLICKR:
                    mImageSources.put(sourceType, new FlickrImageSource(context));
                    break;
                case SOURCE_TYPE_INSTAGRAM:
                    mImageSources.put(sourceType, new InstagramImageSource(context));
                    break;
                case SOURCE_TYPE_SEEDED:
                    // The current static data source is passed in here. A later call to
                    // setSeededImageDataSource does not reach an instance that is already cached.
                    mImageSources.put(sourceType, new SeededImageSource(context, sSeededImageDataSource));
                    break;
            }
        }

        return mImageSources.get(sourceType);
    }

    public List<ImageSource> getAllConfiguredImageSources(Context context) {
        List<ImageSource> configuredImageSources = new ArrayList<ImageSource>();

        // Results follow enum order; if only Flickr and Instagram report configured, the list is
        // [Flickr, Instagram]. Every type is created on the way, including those left out.
        for(ImageSource.SourceType iImageSourceType : ImageSource.SourceType.values()) {
            ImageSource imageSource = getImageSourceForSource(context, iImageSourceType);
            if(imageSource.isConfigured()) {
                configuredImageSources.add(imageSource);
            }
        }

        return configuredImageSources;
    }

    public void setSeededImageDataSource(ImageDataSource imageDataSource) {
        sSeededImageDataSource = imageDataSource;
    }
}
