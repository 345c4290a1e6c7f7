/*
 * Checks each Util extractor against one or two pairs: its key is found in first or last place,
 * and a missing key or an empty value gives null.
 */
package com.calriria.lifepics.webservices.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {

    /** The SOAP results are key=value pairs separated by semicolons. */
    @Test
    public void extractFindsItsKeyAmongThePairs() {
        assertEquals("42", Util.ExtractUserID("UserID=42"));
        assertEquals("7", Util.ExtractImageID("UserID=42;ImageID=7"));
        assertEquals("3", Util.ExtractCartID("CartID=3;UserID=42"));
        assertNull(Util.ExtractImageID("UserID=42"));
        assertNull(Util.ExtractCartID("CartID="));
    }
}
