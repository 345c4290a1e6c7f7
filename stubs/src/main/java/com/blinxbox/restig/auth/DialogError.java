// Stand-in for the Instagram client library (com.blinxbox), which is not served in a form these
// files can use and whose service cannot be reached here.
package com.blinxbox.restig.auth;

/**
 * Carries the URL the authorisation page went to, which holds the token after a sign-in.
 */
public class DialogError extends Exception {

    private String mFailingUrl;

    public DialogError(String message, String failingUrl) {
        super(message);
        mFailingUrl = failingUrl;
    }

    public String getFailingUrl() {
        return mFailingUrl;
    }
}
