// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
package com.gmail.yuyang226.flickr.photosets;

import com.gmail.yuyang226.flickr.photos.Photo;

import org.json.JSONObject;

public class Photoset {

    private JSONObject mJson;

    public Photoset(JSONObject json) {
        mJson = json;
    }

    public String getId() {
        return mJson.optString("id");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public int getPhotoCount() {
        return mJson.optInt("photos");
    }

    public Photo getPrimaryPhoto() {
        return new Photo(mJson.optJSONObject("primary_photo"));
    }
}
