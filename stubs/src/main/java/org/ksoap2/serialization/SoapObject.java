// Stand-in for the ksoap2 library (not served): an element with named properties, either the
// request a client builds or a node of a parsed reply (SoapObject or SoapPrimitive properties).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String mNamespace;
    private final String mName;
    private final List<PropertyInfo> mProperties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        mProperties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName(name);
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public int getPropertyCount() {
        return mProperties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return mProperties.get(index);
    }

    public Object getProperty(int index) {
        return mProperties.get(index).getValue();
    }

    /** The first property of that name, or null. */
    public Object getProperty(String name) {
        // Returning null for a missing name differs from ksoap2, whose getProperty(String) throws
        // a RuntimeException.
        for (PropertyInfo iProperty : mProperties) {
            if (name.equals(iProperty.getName()))
                return iProperty.getValue();
        }
        return null;
    }
}
