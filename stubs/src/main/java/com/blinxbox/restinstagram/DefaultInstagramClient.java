// Stand-in for the Instagram client library (com.blinxbox), which is not served in a form these
// files can use and whose service cannot be reached here.
// Endpoints are relative to the base URL in the system property instagram.api.url.
package com.blinxbox.restinstagram;

import android.util.Log;

import com.blinxbox.restinstagram.types.MediaPost;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DefaultInstagramClient implements InstagramClient {

    private String mAccessToken;

    /**
     * The client id is not sent: the access token names the client.
     */
    public DefaultInstagramClient(String clientId, String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * GETs the endpoint, or a whole next-page URL as given, and reads its data as media posts. A
     * failed request gives an empty collection without a next page.
     */
    @Override
    public <T> InstagramCollection<T> fetchCollection(String endpoint, Class<T> type) {
        List<T> data = new ArrayList<T>();
        String nextUrl = null;
        try {
            String url = endpoint;
            if (!endpoint.startsWith("http")) {
                url = System.getProperty("instagram.api.url", "http://localhost:8766/instagram") + "/" + endpoint
                        + "?access_token=" + URLEncoder.encode(mAccessToken, "UTF-8");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                throw new Exception("Instagram replied " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            in.close();
            connection.disconnect();

            JSONArray items = json.getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                // Every item is built as a MediaPost whatever type is asked for, unlike a client
                // that maps to the requested class; for any other type the cast throws, and the
                // catch below turns that into an empty page.
                data.add(type.cast(new MediaPost(items.getJSONObject(i))));
            }
            JSONObject pagination = json.optJSONObject("pagination");
            if (pagination != null && !pagination.isNull("next_url")) {
                nextUrl = pagination.optString("next_url", null);
            }
        } catch (Exception ex) {
            Log.w("Instagram", "fetchCollection " + endpoint + ": " + ex);
            data.clear();
        }
        return new InstagramCollection<T>(data, nextUrl);
    }
}
