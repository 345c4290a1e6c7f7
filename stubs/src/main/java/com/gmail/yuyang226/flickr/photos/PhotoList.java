// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
package com.gmail.yuyang226.flickr.photos;

import java.util.ArrayList;

/**
 * One page of photos and the number of pages.
 */
public class PhotoList extends ArrayList<Photo> {

    private int mPages;

    public PhotoList(int pages) {
        mPages = pages;
    }

    public int getPages() {
        return mPages;
    }
}
