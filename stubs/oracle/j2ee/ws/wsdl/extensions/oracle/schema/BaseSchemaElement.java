/* Stand-in for the web-services kit's schema walker node: one element of an XML Schema document (on its DOM element), with its schema child elements. */
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BaseSchemaElement {

    private final Element element;

    BaseSchemaElement(Element element) {
        this.element = element;
    }

    /** The DOM element underneath. */
    public Element getDOMElement() {
        return element;
    }

    /** Local name of the element, e.g. "complexType". */
    public String getLocalName() {
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    /** The attributes of the element. */
    public NamedNodeMap getElementAttrs() {
        return element.getAttributes();
    }

    /** The value of an attribute without namespace, or null when absent. */
    public String getAttributeValueOrNull(String name) {
        Attr attr = element.getAttributeNode(name);
        return attr == null ? null : attr.getValue();
    }

    /** The XML Schema child elements, in document order. */
    public Iterator getChildElements() {
        List<BaseSchemaElement> children = new ArrayList<BaseSchemaElement>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(n.getNamespaceURI())) {
                children.add(SchemaWalker.create((Element) n));
            }
        }
        return children.iterator();
    }
}
