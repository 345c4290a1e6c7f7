// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here. REST calls get JSON replies from the
// base URL in the system property flickr.api.url; nothing is signed.
package com.gmail.yuyang226.flickr;

import com.gmail.yuyang226.flickr.oauth.OAuthInterface;
import com.gmail.yuyang226.flickr.photosets.PhotosetsInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Flickr {

    private String mApiKey;

    /**
     * The secret is not used: nothing is signed.
     */
    public Flickr(String apiKey, String sharedSecret) {
        mApiKey = apiKey;
    }

    public PhotosetsInterface getPhotosetsInterface() {
        return new PhotosetsInterface(mApiKey);
    }

    public OAuthInterface getOAuthInterface() {
        return new OAuthInterface(mApiKey);
    }

    /**
     * <base><path>?<name>=<value>&... with the values URL-encoded.
     */
    public static String buildUrl(String path, String... namesAndValues) throws IOException {
        StringBuilder url = new StringBuilder(System.getProperty("flickr.api.url", "http://localhost:8766/flickr"));
        url.append(path);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
        }
        return url.toString();
    }

    /**
     * GETs the URL built as above. An error status or a reply whose stat is "fail" throws.
     */
    public static JSONObject get(String path, String... namesAndValues) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl(path, namesAndValues)).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("Flickr replied " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            in.close();
            // Unlike the library, which throws a FlickrException with the error code and message,
            // a fail reply here becomes an IOException with the message only, so the code is lost.
            if ("fail".equals(json.optString("stat"))) {
                throw new IOException(json.optString("message"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }
}
