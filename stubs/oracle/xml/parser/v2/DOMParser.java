/*
 * Stand-in for the XML kit's DOM parser: parses with the JDK's namespace-aware parser and hands
 * back the result as an XMLDocument. The runtime finds elements of a parsed document with
 * getElementsByTagName and names without prefix, so the elements keep their namespaces and lose
 * their prefixes.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser {

    private XMLDocument document;

    private void parse(InputSource source) throws SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        javax.xml.parsers.DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Document parsed = builder.parse(source);
        NodeList elements = parsed.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            // Unlike the kit's parser, which keeps prefixes, this stub renames each element to its
            // local name.
            parsed.renameNode(elements.item(i), elements.item(i).getNamespaceURI(), elements.item(i).getLocalName());
        }
        document = new XMLDocument(parsed);
    }

    public void parse(InputStream in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    public void parse(Reader reader) throws SAXException, IOException {
        parse(new InputSource(reader));
    }

    /** The document of the last parse, or null. */
    public XMLDocument getDocument() {
        return document;
    }
}
