/* Stand-in for the XML kit's JAXP SAX parser factory: the JDK's own factory underneath, namespace-aware by default; features unknown to the JDK are accepted and ignored. */
package oracle.xml.jaxp;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class JXSAXParserFactory extends SAXParserFactory {

    private final Map<String, Boolean> features = new LinkedHashMap<String, Boolean>();

    public JXSAXParserFactory() {
        setNamespaceAware(true);
    }

    private SAXParserFactory configured() {
        SAXParserFactory f = SAXParserFactory.newDefaultInstance();
        f.setNamespaceAware(isNamespaceAware());
        f.setValidating(isValidating());
        f.setXIncludeAware(isXIncludeAware());
        if (getSchema() != null) {
            f.setSchema(getSchema());
        }
        return f;
    }

    @Override
    public synchronized SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory f = configured();
        for (Map.Entry<String, Boolean> e : features.entrySet()) {
            f.setFeature(e.getKey(), e.getValue());
        }
        return f.newSAXParser();
    }

    @Override
    public synchronized void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        try {
            SAXParserFactory.newDefaultInstance().setFeature(name, value);
            features.put(name, value);
        } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            // not a JDK feature: ignored
        }
    }

    @Override
    public synchronized boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        Boolean value = features.get(name);
        return value != null ? value : SAXParserFactory.newDefaultInstance().getFeature(name);
    }

    private boolean xIncludeAware;
    private Schema schema;

    @Override
    public void setXIncludeAware(boolean state) {
        this.xIncludeAware = state;
    }

    @Override
    public boolean isXIncludeAware() {
        return xIncludeAware;
    }

    @Override
    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }
}
