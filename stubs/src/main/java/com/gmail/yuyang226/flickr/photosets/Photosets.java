// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
package com.gmail.yuyang226.flickr.photosets;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of photosets and the number of pages.
 */
public class Photosets {

    private int mPageCount;
    private List<Photoset> mPhotosets = new ArrayList<Photoset>();

    public Photosets(int pageCount) {
        mPageCount = pageCount;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public List<Photoset> getPhotosets() {
        return mPhotosets;
    }
}
