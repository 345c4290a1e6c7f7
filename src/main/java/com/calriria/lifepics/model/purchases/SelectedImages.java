package com.calriria.lifepics.model.purchases;

import com.calriria.lifepics.model.sources.SourceImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * We are currently selected images that the customer wants to purchase. This is just simply the list of images
 */
public class SelectedImages {

    private List<SourceImage> mSelectedImages;

    public SelectedImages() {
        this.mSelectedImages = new ArrayList<>();
    }

    public void clear() {
        mSelectedImages.clear();
    }

    public void addImage(SourceImage sourceImage)
    {
        // Duplicates are allowed; removeImage then drops only one occurrence.
        mSelectedImages.add(sourceImage);
    }

    public void removeImage(SourceImage sourceImage)
    {
        mSelectedImages.remove(sourceImage);
    }

    public boolean containsImage(SourceImage sourceImage)
    {
        return mSelectedImages.contains(sourceImage);
    }

    public int size()
    {
        return mSelectedImages.size();
    }

    public List<SourceImage> getImages() {
        // make sure to return a non-modifyable list
        return Collections.unmodifiableList(mSelectedImages);
    }
}
