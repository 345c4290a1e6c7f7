// Stand-in for the Flickr client library (com.gmail.yuyang226.flickr), which is not served in a form
// these files can use and whose service cannot be reached here.
package com.gmail.yuyang226.flickr.auth;

/**
 * Sent lower-case as the perms of the authorisation URL.
 */
public enum Permission {
    WRITE
}
