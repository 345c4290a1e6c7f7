// Stand-in for the Facebook SDK 3.x session API, which is not served in a form these files can use
// and whose sign-in service cannot be reached here: opening a session always succeeds, with a
// token of its own that the Graph stand-in server accepts.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    /**
     * Never null: before any sign-in it is a session that is not opened.
     */
    private static Session sActiveSession = new Session();

    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public static Session getActiveSession() {
        // The SDK returns null when no session is active; this stub always returns one.
        return sActiveSession;
    }

    /**
     * Opens a new active session and reports OPENED on the main thread.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, final StatusCallback callback) {
        // The activity, allowLoginUI and permissions are ignored, whereas the SDK may show a login
        // dialog, ask for the permissions or fail.
        final Session session = new Session();
        session.mState = SessionState.OPENED;
        session.mAccessToken = UUID.randomUUID().toString();
        sActiveSession = session;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.call(session, session.mState, null);
            }
        });
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * No login activity is started, so there is no result to take.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
