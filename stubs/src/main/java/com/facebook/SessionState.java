// Stand-in for the Facebook SDK 3.x session API, which is not served in a form these files can use
// and whose sign-in service cannot be reached here.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED
}
