// Stand-in for the Instagram client library (com.blinxbox), which is not served in a form these
// files can use and whose service cannot be reached here.
package com.blinxbox.restinstagram.types;

import org.json.JSONObject;

public class MediaPost {

    public static class Image {

        private JSONObject mJson;

        Image(JSONObject json) {
            mJson = json;
        }

        public String getUrl() {
            return mJson.optString("url");
        }

        public int getWidth() {
            return mJson.optInt("width");
        }

        public int getHeight() {
            return mJson.optInt("height");
        }
    }

    public static class Images {

        private JSONObject mJson;

        Images(JSONObject json) {
            mJson = json;
        }

        public Image getThumbnail() {
            return new Image(mJson.optJSONObject("thumbnail"));
        }

        public Image getStandardResolution() {
            return new Image(mJson.optJSONObject("standard_resolution"));
        }
    }

    private JSONObject mJson;

    public MediaPost(JSONObject json) {
        mJson = json;
    }

    public String getId() {
        return mJson.optString("id");
    }

    public Images getImages() {
        return new Images(mJson.optJSONObject("images"));
    }
}
