// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
package com.gmail.yuyang226.flickr.photosets;

import com.gmail.yuyang226.flickr.Flickr;
import com.gmail.yuyang226.flickr.photos.Photo;
import com.gmail.yuyang226.flickr.photos.PhotoList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class PhotosetsInterface {

    private String mApiKey;

    public PhotosetsInterface(String apiKey) {
        mApiKey = apiKey;
    }

    /**
     * Pages are 1-based.
     */
    public Photosets getList(String userId, int page, int perPage) throws IOException, JSONException {
        JSONObject json = Flickr.get("/rest", "method", "flickr.photosets.getList", "api_key", mApiKey,
                "user_id", userId, "page", String.valueOf(page), "per_page", String.valueOf(perPage)).getJSONObject("photosets");

        Photosets sets = new Photosets(json.getInt("pages"));
        JSONArray array = json.getJSONArray("photoset");
        for (int i = 0; i < array.length(); i++) {
            sets.getPhotosets().add(new Photoset(array.getJSONObject(i)));
        }
        return sets;
    }

    public PhotoList getPhotos(String photosetId, int perPage, int page) throws IOException, JSONException {
        // Unlike the library's getPhotos, which also takes the extras to request and a privacy
        // filter, no extras are sent, so Photo's url and size fields are filled only if the server
        // adds them.
        JSONObject json = Flickr.get("/rest", "method", "flickr.photosets.getPhotos", "api_key", mApiKey,
                "photoset_id", photosetId, "page", String.valueOf(page), "per_page", String.valueOf(perPage)).getJSONObject("photoset");

        PhotoList list = new PhotoList(json.getInt("pages"));
        JSONArray array = json.getJSONArray("photo");
        for (int i = 0; i < array.length(); i++) {
            list.add(new Photo(array.getJSONObject(i)));
        }
        return list;
    }
}
