// Stand-in for the ksoap2 library (not served): a named value of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {

    private String mName;
    private Object mValue;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }
}
