/*
 * Holds two strings for one image, one for its thumbnail form and one for its full-size form. The
 * constructor sets both, and the setters can change either later. Because it implements
 * Serializable and both fields are Strings, instances can pass through Java serialization.
 */
package com.calriria.lifepics.model.sources.seeded;

import java.io.Serializable;

public class ImageRepresentation implements Serializable {

    //region Member Variables

    private String mThumbnailRepresentation;
    private String mFullRepresentation;

    //endregion

    //region Constructor

    public ImageRepresentation(String thumbnailRepresentation, String fullRepresentation) {
        // The constructor goes through the setters, so neither value is checked and either may be
        // null.
        this.setThumbnailRepresentation(thumbnailRepresentation);
        this.setFullRepresentation(fullRepresentation);
    }

    //endregion

    //region Accessors

    public String getThumbnailRepresentation() {
        return mThumbnailRepresentation;
    }

    public void setThumbnailRepresentation(String thumbnailRepresentation) {
        this.mThumbnailRepresentation = thumbnailRepresentation;
    }

    public String getFullRepresentation() {
        return mFullRepresentation;
    }

    public void setFullRepresentation(String fullRepresentation) {
        this.mFullRepresentation = fullRepresentation;
    }

    //endregion
}
