package device;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for the platform's default SAX parser factory. Android's is namespace-aware, so handlers
 * that match on localName see the names; the JDK's default is not. This hands on to the JDK's
 * parser with namespace awareness on. It is registered through the system property
 * javax.xml.parsers.SAXParserFactory, for the tests (surefire) and the start.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Only namespace awareness and validation reach the JDK factory; setSchema or
        // setXIncludeAware on this factory is ignored, unlike in the JDK's.
        mFactory.setNamespaceAware(isNamespaceAware());
        mFactory.setValidating(isValidating());
        return mFactory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        mFactory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mFactory.getFeature(name);
    }
}
