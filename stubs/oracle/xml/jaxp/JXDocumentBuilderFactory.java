/* Stand-in for the XML kit's JAXP document builder factory: the JDK's own factory underneath, namespace-aware by default; the kit's own features and attributes are accepted and ignored. */
package oracle.xml.jaxp;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class JXDocumentBuilderFactory extends DocumentBuilderFactory {

    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final Map<String, Boolean> features = new LinkedHashMap<String, Boolean>();

    public JXDocumentBuilderFactory() {
        setNamespaceAware(true);
    }

    @Override
    public synchronized DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        // Coalescing, XInclude awareness and a schema set here are not copied, so built parsers
        // ignore them; a JAXP factory applies them.
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setNamespaceAware(isNamespaceAware());
        f.setValidating(isValidating());
        f.setIgnoringComments(isIgnoringComments());
        f.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
        f.setExpandEntityReferences(isExpandEntityReferences());
        for (Map.Entry<String, Boolean> e : features.entrySet()) {
            f.setFeature(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            f.setAttribute(e.getKey(), e.getValue());
        }
        return f.newDocumentBuilder();
    }

    /** Keeps an attribute the JDK knows; any other (the kit's own) is ignored. */
    @Override
    public synchronized void setAttribute(String name, Object value) {
        try {
            DocumentBuilderFactory.newDefaultInstance().setAttribute(name, value);
            attributes.put(name, value);
        } catch (IllegalArgumentException e) {
            // not a JDK attribute: ignored
        }
    }

    @Override
    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    /** Keeps a feature the JDK knows; any other (the kit's own) is ignored. */
    @Override
    public synchronized void setFeature(String name, boolean value) throws ParserConfigurationException {
        try {
            DocumentBuilderFactory.newDefaultInstance().setFeature(name, value);
            features.put(name, value);
        } catch (ParserConfigurationException e) {
            // not a JDK feature: ignored
        }
    }

    @Override
    public synchronized boolean getFeature(String name) throws ParserConfigurationException {
        Boolean value = features.get(name);
        return value != null ? value : DocumentBuilderFactory.newDefaultInstance().getFeature(name);
    }
}
