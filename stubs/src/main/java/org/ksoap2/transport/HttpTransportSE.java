// Stand-in for the ksoap2 library (not served): posts a SOAP 1.1 envelope built from the request
// object's properties and parses the reply's Body into SoapObject/SoapPrimitive nodes.
package org.ksoap2.transport;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {

    private final String mUrl;

    public HttpTransportSE(String url) {
        mUrl = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] body = writeEnvelope(envelope).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // A fault comes back with status 500 and is read from the error stream.
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null)
            throw new IOException("HTTP " + status);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            Element bodyElement = firstChild(root, "Body");
            Element bodyObject = bodyElement == null ? null : firstChild(bodyElement, null);
            if (bodyObject == null)
                throw new IOException("HTTP " + status + ": no SOAP Body");
            envelope.bodyIn = (SoapObject) read(bodyObject);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    private String writeEnvelope(SoapSerializationEnvelope envelope) {
        SoapObject request = envelope.getOutputSoapObject();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(SoapSerializationEnvelope.ENV).append("\"><soap:Body>");
        xml.append("<n0:").append(request.getName()).append(" xmlns:n0=\"")
                .append(escape(request.getNamespace())).append("\">");
        String prefix = envelope.dotNet ? "n0:" : "";
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo property = request.getPropertyInfo(i);
            Object value = property.getValue();
            // Each value is written as bare escaped text with no type attribute, whereas ksoap2
            // adds xsi:type attributes unless implicitTypes is set.
            xml.append('<').append(prefix).append(property.getName()).append('>')
                    .append(value == null ? "" : escape(value.toString()))
                    .append("</").append(prefix).append(property.getName()).append('>');
        }
        xml.append("</n0:").append(request.getName()).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    /** An element with element children becomes a SoapObject, a leaf a SoapPrimitive. */
    private Object read(Element element) {
        // Attributes of the reply are dropped here, whereas ksoap2's SoapObject keeps them.
        if (firstChild(element, null) == null)
            return new SoapPrimitive(element.getLocalName(), element.getTextContent());
        SoapObject soapObject = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                soapObject.addProperty(((Element) n).getLocalName(), read((Element) n));
        }
        return soapObject;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
