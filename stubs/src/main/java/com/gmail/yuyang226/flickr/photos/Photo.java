// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
package com.gmail.yuyang226.flickr.photos;

import org.json.JSONObject;

/**
 * A photo with the url_t, url_m and url_o extras and the original's size.
 */
public class Photo {

    private JSONObject mJson;

    public Photo(JSONObject json) {
        mJson = json;
    }

    public String getId() {
        return mJson.optString("id");
    }

    public String getThumbnailUrl() {
        return mJson.optString("url_t");
    }

    public String getMediumUrl() {
        return mJson.optString("url_m");
    }

    public String getOriginalUrl() {
        return mJson.optString("url_o");
    }

    public int getOriginalWidth() {
        return mJson.optInt("width_o");
    }

    public int getOriginalHeight() {
        return mJson.optInt("height_o");
    }
}
