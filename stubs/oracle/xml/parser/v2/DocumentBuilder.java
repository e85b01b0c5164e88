/* Stand-in for the XML kit's SAX-to-DOM builder: a SAX content handler that builds a JDK DOM document from the events it gets. */
package oracle.xml.parser.v2;

import java.util.ArrayDeque;
import java.util.Deque;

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
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Element element = document.createElementNS(uri == null || uri.isEmpty() ? null : uri, qName);
        for (int i = 0; i < atts.getLength(); i++) {
            String attUri = atts.getURI(i);
            element.setAttributeNS(attUri == null || attUri.isEmpty() ? null : attUri, atts.getQName(i), atts.getValue(i));
        }
        stack.peek().appendChild(element);
        stack.push(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        stack.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        stack.peek().appendChild(document.createTextNode(new String(ch, start, length)));
    }

    /** The document built (null before startDocument). */
    public Node getRoot() {
        // The result is the plain JDK document, not an XMLDocument, so instanceof XMLDocument is
        // false for it, and its elements are not XMLElement either.
        return document;
    }
}
