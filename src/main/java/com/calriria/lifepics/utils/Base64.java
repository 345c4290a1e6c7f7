/*
 * Delegates to android.util.Base64 with NO_WRAP, so no newline is inserted every 76 characters.
 */
package com.calriria.lifepics.utils;

/**
 * Base64 text for the upload calls, on one line without wrapping.
 */
public class Base64 {

    public static String encodeBytes(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
