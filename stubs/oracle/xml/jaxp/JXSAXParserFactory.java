/* Stand-in for the XML kit's JAXP SAX parser factory: the JDK's own factory underneath, namespace-aware by default; features are accepted and ignored. */
package oracle.xml.jaxp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class JXSAXParserFactory extends SAXParserFactory {

    public JXSAXParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Only namespace awareness is passed on; a JAXP factory also applies validation.
        SAXParserFactory f = SAXParserFactory.newDefaultInstance();
        f.setNamespaceAware(isNamespaceAware());
        return f.newSAXParser();
    }

    /** Ignored. */
    @Override
    public void setFeature(String name, boolean value) {
    }

    @Override
    public boolean getFeature(String name) {
        return false;
    }
}
