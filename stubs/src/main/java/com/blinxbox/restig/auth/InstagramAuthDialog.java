// Stand-in for the Instagram client library (com.blinxbox), which is not served in a form these
// files can use and whose service cannot be reached here.
// It shows no web view: it GETs the authorisation URL (base URL in the system property
// instagram.api.url) without following the redirect, and hands the redirect's Location to
// onError as the failing URL, as the web view does when it meets the redirect URI.
package com.blinxbox.restig.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class InstagramAuthDialog {

    public interface DialogListener {
        public void onComplete(Bundle values);
        public void onError(DialogError error);
        public void onCancel();
    }

    private DialogListener mListener;
    private String mClientId;
    private String[] mScopes;

    public InstagramAuthDialog(Context context, DialogListener listener, String clientId, String... scopes) {
        mListener = listener;
        mClientId = clientId;
        mScopes = scopes;
    }

    /**
     * Nothing is shown, so there is nothing to cancel.
     */
    public void setCancelable(boolean cancelable) {
    }

    public void show() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String location = null;
                String message = null;
                try {
                    String redirectUri = "instagram" + mClientId + "://auth";
                    String url = System.getProperty("instagram.api.url", "http://localhost:8766/instagram")
                            + "/oauth/authorize?client_id=" + URLEncoder.encode(mClientId, "UTF-8")
                            + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
                            + "&response_type=token&scope=" + URLEncoder.encode(String.join(" ", mScopes), "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    message = "Instagram replied " + connection.getResponseCode();
                    location = connection.getHeaderField("Location");
                    connection.disconnect();
                } catch (Exception ex) {
                    message = ex.toString();
                }

                final DialogError error = new DialogError(message, location);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onError(error);
                    }
                });
            }
        }).start();
    }
}
