// Stand-in for the Facebook SDK 3.x Graph request API, which is not served in a form these files
// can use and whose service cannot be reached here. The Graph base URL is the system property
// facebook.graph.url.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Request {

    public interface Callback {
        public void onCompleted(Response response);
    }

    private Session mSession;
    private String mPath;
    private Bundle mParams;
    private HttpMethod mMethod;
    private Callback mCallback;

    public Request(Session session, String path, Bundle params, HttpMethod method, Callback callback) {
        mSession = session;
        mPath = path;
        mParams = params;
        mMethod = method;
        mCallback = callback;
    }

    /**
     * <graph base>/<path>?<params>&access_token=<token>
     */
    String getUrl() throws Exception {
        StringBuilder url = new StringBuilder(System.getProperty("facebook.graph.url", "http://localhost:8766/graph"));
        url.append(mPath.startsWith("/") ? "" : "/").append(mPath).append('?');
        if (mParams != null) {
            for (String key : mParams.keySet()) {
                url.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(mParams.getString(key), "UTF-8")).append('&');
            }
        }
        url.append("access_token=").append(URLEncoder.encode(String.valueOf(mSession.getAccessToken()), "UTF-8"));
        return url.toString();
    }

    /**
     * Runs the request on a worker thread and calls back on the main thread.
     */
    public void executeAsync() {
        // Unlike the SDK, no RequestAsyncTask is returned, and a failure carries no error object:
        // a non-2xx status or any exception reaches the callback as a Response whose raw body is
        // null.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
                    connection.setRequestMethod(mMethod.name());
                    if (connection.getResponseCode() / 100 == 2) {
                        InputStream in = connection.getInputStream();
                        body = new String(in.readAllBytes(), "UTF-8");
                        in.close();
                    }
                    connection.disconnect();
                } catch (Exception ex) {
                    body = null;
                }

                final Response response = new Response(body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }
}
