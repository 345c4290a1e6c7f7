// Stand-in for the Facebook SDK 3.x Graph request API, which is not served in a form these files
// can use and whose service cannot be reached here.
package com.facebook;

public enum HttpMethod {
    /**
     * The SDK also has POST and DELETE; this stub has only GET.
     */
    GET
}
