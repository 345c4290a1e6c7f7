// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
// OAuth without signatures: request token, authorisation URL, then the access token for the
// verifier that the authorisation page hands to the callback URL.
package com.gmail.yuyang226.flickr.oauth;

import com.gmail.yuyang226.flickr.Flickr;
import com.gmail.yuyang226.flickr.auth.Permission;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

public class OAuthInterface {

    private String mApiKey;

    public OAuthInterface(String apiKey) {
        mApiKey = apiKey;
    }

    public OAuthToken getRequestToken(String callbackUrl) throws IOException, JSONException {
        return toToken(Flickr.get("/oauth/request_token", "oauth_consumer_key", mApiKey, "oauth_callback", callbackUrl));
    }

    public URL buildAuthenticationUrl(Permission permission, OAuthToken requestToken) throws IOException {
        return new URL(Flickr.buildUrl("/oauth/authorize", "oauth_token", requestToken.getOauthToken(),
                "perms", permission.name().toLowerCase(Locale.US)));
    }

    /**
     * Exchanges the authorised request token and its verifier for an access token.
     */
    public OAuthToken getAccessToken(OAuthToken requestToken, String verifier) throws IOException, JSONException {
        return toToken(Flickr.get("/oauth/access_token", "oauth_consumer_key", mApiKey,
                "oauth_token", requestToken.getOauthToken(), "oauth_verifier", verifier));
    }

    private OAuthToken toToken(JSONObject json) throws JSONException {
        OAuthToken token = new OAuthToken();
        token.setOauthToken(json.getString("oauth_token"));
        token.setOauthTokenSecret(json.getString("oauth_token_secret"));
        token.mUserId = json.optString("user_nsid", null);
        return token;
    }
}
