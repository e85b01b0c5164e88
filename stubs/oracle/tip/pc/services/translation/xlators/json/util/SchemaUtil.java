/* Stand-in for the translation kit's schema helpers used by the JSON translator. */
package oracle.tip.pc.services.translation.xlators.json.util;

import java.util.List;

import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDNode;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class SchemaUtil {

    private SchemaUtil() {
    }

    /**
     * A translation setting declared on a schema document as an attribute of its xs:schema
     * element, in any namespace (e.g. {@code nxsd:jsonTopLevelArray="true"}); the attribute's local
     * name is the setting's name. Null when no schema document of the node declares it.
     */
    public static Object getNXSDAnnotation(XMLSchemaNode schemaNode, String name) {
        if (schemaNode == null || name == null) {
            return null;
        }
        List<Element> documents = schemaNode.getDOMElements();
        if (documents == null) {
            return null;
        }
        for (Element schema : documents) {
            if (schema == null) {
                continue;
            }
            NamedNodeMap attributes = schema.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                String local = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
                if (name.equals(local) && attr.getNamespaceURI() != null &&
                    !"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
                    return attr.getValue();
                }
            }
        }
        return null;
    }

    /** The child element declaration of parent with that local name (and namespace, when given); null if none. */
    static XSDElement findChild(XSDElement parent, String namespace, String localName) {
        if (parent == null || localName == null) {
            return null;
        }
        XSDNode[] children = parent.getChildElements();
        if (children == null) {
            return null;
        }
        XSDElement byName = null;
        for (XSDNode child : children) {
            if (!(child instanceof XSDElement) || !localName.equals(child.getName())) {
                continue;
            }
            String ns = child.getTargetNS() == null ? "" : child.getTargetNS();
            if (namespace == null || ns.equals(namespace)) {
                return (XSDElement) child;
            }
            if (byName == null) {
                byName = (XSDElement) child;
            }
        }
        return byName;
    }

    /** The first child element declaration, or null. */
    static XSDElement firstChild(XSDElement element) {
        if (element == null) {
            return null;
        }
        XSDNode[] children = element.getChildElements();
        if (children != null) {
            for (XSDNode child : children) {
                if (child instanceof XSDElement) {
                    return (XSDElement) child;
                }
            }
        }
        return null;
    }

    /** True when the element may occur more than once. */
    static boolean isRepeating(XSDElement element) {
        return element != null && element.getMaxOccurs() > 1;
    }

    /** Built-in XML Schema type name behind the element's type ("string", "int", ...); null when unknown. */
    static String builtInType(XSDElement element) {
        if (element == null) {
            return null;
        }
        XSDNode type = element.getType();
        return type == null ? null : type.getBuiltInTypeName();
    }
}
