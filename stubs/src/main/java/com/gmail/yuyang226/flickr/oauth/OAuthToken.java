// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
package com.gmail.yuyang226.flickr.oauth;

/**
 * A request or access token with its secret. An access token also names the user it was granted
 * by.
 */
public class OAuthToken {

    private String mOauthToken;
    private String mOauthTokenSecret;
    String mUserId;

    public String getOauthToken() {
        return mOauthToken;
    }

    public void setOauthToken(String oauthToken) {
        mOauthToken = oauthToken;
    }

    public String getOauthTokenSecret() {
        return mOauthTokenSecret;
    }

    public void setOauthTokenSecret(String oauthTokenSecret) {
        mOauthTokenSecret = oauthTokenSecret;
    }

    /**
     * The user's nsid; null for a request token.
     */
    public String getUserId() {
        return mUserId;
    }
}
