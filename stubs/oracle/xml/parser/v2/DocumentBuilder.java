/* Stand-in for the XML kit's SAX-to-DOM builder: a SAX content handler that builds a JDK DOM document from the events it gets. */
package oracle.xml.parser.v2;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentBuilder extends DefaultHandler {

    private Document document;
    private final Deque<Node> stack = new ArrayDeque<Node>();
    private final Map<String, String> pendingPrefixes = new LinkedHashMap<String, String>();

    public DocumentBuilder() {
    }

    @Override
    public void startDocument() throws SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        try {
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        stack.clear();
        stack.push(document);
    }

    @Override
    public void endDocument() throws SAXException {
        stack.clear();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        pendingPrefixes.put(prefix == null ? "" : prefix, uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (document == null) {
            startDocument();
        }
        String name = (qName != null && qName.length() > 0) ? qName : localName;
        Element element = document.createElementNS(uri == null || uri.isEmpty() ? null : uri, name);
        for (Map.Entry<String, String> e : pendingPrefixes.entrySet()) {
            String attName = e.getKey().isEmpty() ? "xmlns" : "xmlns:" + e.getKey();
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attName, e.getValue());
        }
        pendingPrefixes.clear();
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                String attUri = atts.getURI(i);
                String attName = atts.getQName(i);
                if (attName == null || attName.isEmpty()) {
                    attName = atts.getLocalName(i);
                }
                element.setAttributeNS(attUri == null || attUri.isEmpty() ? null : attUri, attName, atts.getValue(i));
            }
        }
        stack.peek().appendChild(element);
        stack.push(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (stack.size() > 1) {
            stack.pop();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        Node parent = stack.peek();
        if (parent != null && parent != document) {
            parent.appendChild(document.createTextNode(new String(ch, start, length)));
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        Node parent = stack.peek();
        if (parent != null) {
            parent.appendChild(document.createProcessingInstruction(target, data));
        }
    }

    /** The document built (null before startDocument or the first element). */
    public Node getRoot() {
        return document;
    }
}
