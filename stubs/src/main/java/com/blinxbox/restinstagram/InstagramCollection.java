// Stand-in for the Instagram client library (com.blinxbox), which is not served in a form these
// files can use and whose service cannot be reached here.
package com.blinxbox.restinstagram;

import java.util.List;

/**
 * One page of items and the URL of the next page, null on the last.
 */
public class InstagramCollection<T> {

    private List<T> mData;
    private String mNextPageUrl;

    public InstagramCollection(List<T> data, String nextPageUrl) {
        mData = data;
        mNextPageUrl = nextPageUrl;
    }

    public List<T> getData() {
        return mData;
    }

    public String getNextPageUrl() {
        return mNextPageUrl;
    }
}
