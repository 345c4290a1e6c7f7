// Stand-in for the ksoap2 library (not served): holds the request object that HttpTransportSE
// writes and the Body object it parses from the reply.
package org.ksoap2.serialization;

import java.io.IOException;

public class SoapSerializationEnvelope {

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** When true, the request's properties are written in the request object's namespace. */
    public boolean dotNet;

    /** The first element of the reply's Body: the method's response object, or a Fault. */
    public SoapObject bodyIn;

    private SoapObject mBodyOut;

    /** Only SOAP 1.1 (110) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        mBodyOut = soapObject;
    }

    public SoapObject getOutputSoapObject() {
        return mBodyOut;
    }

    /** Property 0 of the reply's body object; a Fault throws with its faultstring. */
    public Object getResponse() throws IOException {
        if (bodyIn == null)
            throw new IOException("No response");
        // A fault is recognised here by its element name and thrown as a plain IOException,
        // whereas ksoap2 throws its own SoapFault, also an IOException.
        if ("Fault".equals(bodyIn.getName()))
            throw new IOException("SOAP fault: " + bodyIn.getProperty("faultstring"));
        return bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
    }
}
