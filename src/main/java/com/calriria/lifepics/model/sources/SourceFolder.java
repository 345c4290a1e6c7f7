/*
 * Plain data holder for one album. It is Serializable so it can go into a Bundle along with the
 * SourceImages that point to it through setFolder.
 */
package com.calriria.lifepics.model.sources;

import java.io.Serializable;

/**
 * Serializable record of one album of an image source.
 */
public class SourceFolder implements Serializable {
    private String mFolderId;
    private String mName;
    /**
     * Starts at 0; DeviceImageSource adds one for each photo row in the bucket.
     */
    private int mPhotoCount;
    /**
     * Kept as whatever string the source supplies; nothing here parses it.
     */
    private String mUpdatedDate;
    /**
     * For device albums, both URLs hold the same cover content URI.
     */
    private String mThumbnailUrl;
    private String mFullUrl;

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public void setPhotoCount(int photoCount) {
        mPhotoCount = photoCount;
    }

    public String getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        mUpdatedDate = updatedDate;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public String getFullUrl() {
        return mFullUrl;
    }

    public void setFullUrl(String fullUrl) {
        mFullUrl = fullUrl;
    }
}
