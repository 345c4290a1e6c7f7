// Stand-in for the Facebook SDK 3.x Graph request API, which is not served in a form these files
// can use and whose service cannot be reached here.
package com.facebook;

/**
 * The body of a Graph reply; null when the request failed.
 */
public class Response {

    private String mRawResponse;

    public Response(String rawResponse) {
        mRawResponse = rawResponse;
    }

    public String getRawResponse() {
        return mRawResponse;
    }
}
