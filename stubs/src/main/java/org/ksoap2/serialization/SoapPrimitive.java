// Stand-in for the ksoap2 library (not served): a leaf element of a parsed reply; toString() is
// its text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String mName;
    private final String mValue;

    public SoapPrimitive(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
