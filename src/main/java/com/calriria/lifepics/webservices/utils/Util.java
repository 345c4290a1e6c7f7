/*
 * String helpers: one escapes single quotes for SQL text, and three pull a named value out of a
 * semicolon-separated list of key=value pairs.
 */
package com.calriria.lifepics.webservices.utils;

public class Util {

    // Doubles every single quote so the string can be embedded in a quoted SQL literal.
    public static String ScrubStringForDB(String stringToScrub){

        if( stringToScrub == null){
            return stringToScrub;
        }

        // Strings without any quote are returned as they are, with no copy made.
        int quoteIndex = stringToScrub.indexOf ('\'');

        if( quoteIndex < 0 ){
            return stringToScrub;
        }

        // Ten extra characters leave room for a few doubled quotes; the buffer grows if more are
        // needed. For example, it's becomes it''s.
        StringBuffer tempBuffer = new StringBuffer( stringToScrub.length()+10 );
        char[] origChars = stringToScrub.toCharArray();

        for( int i=0 ; i<origChars.length ; ++i ){
            if( origChars[i] == '\'' ){
                tempBuffer.append('\'');
            }
            tempBuffer.append( origChars[i] );
        }

        return tempBuffer.toString();
    }

    /**
     * resultData must not be null. For example, "UserID=42;ImageID=7" splits into "UserID=42" and
     * "ImageID=7", and the second yields "7".
     */
    public static String ExtractImageID(String resultData){
        String imageID = null;

        String[] pairs = resultData.split(";");
        for (String s : pairs) {
            // The key is matched by substring, so any segment containing ImageID counts, and a
            // later match overwrites an earlier one.
            if (s.contains("ImageID")){
                String[] keyAndValue = s.split("=");
                // A segment such as "ImageID=" or one with two '=' signs is skipped; if nothing
                // matches, null is returned.
                if(keyAndValue.length == 2){
                    imageID = keyAndValue[1];
                }
            }
        }
        return imageID;
    }

    public static String ExtractUserID(String resultData){
        String userID = null;

        String[] pairs = resultData.split(";");
        for (String s : pairs) {
            // Parsed the same way as the image ID, so the last segment containing UserID with
            // exactly one '=' wins.
            if (s.contains("UserID")){
                String[] keyAndValue = s.split("=");
                if(keyAndValue.length == 2){
                    userID = keyAndValue[1];
                }
            }
        }
        return userID;
    }

    public static String ExtractCartID(String resultData){
        String cartID = null;

        String[] pairs = resultData.split(";");
        for (String s : pairs) {
            // Parsed the same way: returns null when no segment containing CartID has exactly one
            // '='.
            if (s.contains("CartID")){
                String[] keyAndValue = s.split("=");
                if(keyAndValue.length == 2){
                    cartID = keyAndValue[1];
                }
            }
        }
        return cartID;
    }
}
