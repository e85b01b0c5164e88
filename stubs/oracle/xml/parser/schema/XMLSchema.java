/* Stand-in for the XML kit's built schema: the schema set read by XSDBuilder, with its global elements by namespace (built on xsom). */
package oracle.xml.parser.schema;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;

import org.w3c.dom.Element;

public class XMLSchema {

    private final XSSchemaSet schemaSet;
    private final String targetNS;
    private final Hashtable<String, XMLSchemaNode> nodes = new Hashtable<String, XMLSchemaNode>();
    private final Map<XSElementDecl, XSDElement> globals = new HashMap<XSElementDecl, XSDElement>();

    XMLSchema(XSSchemaSet schemaSet, String targetNS, Map<String, List<Element>> documents) {
        this.schemaSet = schemaSet;
        this.targetNS = targetNS;
        for (XSSchema s : schemaSet.getSchemas()) {
            if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(s.getTargetNamespace())) {
                continue;
            }
            nodes.put(s.getTargetNamespace(), new XMLSchemaNode(this, s, documents.get(s.getTargetNamespace())));
        }
    }

    /** Target namespace of the top schema document that was built ("" for none). */
    public String getSchemaTargetNS() {
        return targetNS;
    }

    /** The global element ns:localName, or null. */
    public XSDElement getElement(String ns, String localName) {
        XSElementDecl decl = schemaSet.getElementDecl(ns == null ? "" : ns, localName);
        return decl == null ? null : getElement(decl);
    }

    synchronized XSDElement getElement(XSElementDecl decl) {
        XSDElement element = globals.get(decl);
        if (element == null) {
            element = new XSDElement(decl, this, 1, 1);
            globals.put(decl, element);
        }
        return element;
    }

    /** Target namespace to XMLSchemaNode, for every namespace of the set. */
    public Hashtable getXMLSchemaNodeTable() {
        return nodes;
    }

    /** The schema of namespace ns, or null. */
    public XMLSchemaNode getSchemaByTargetNS(String ns) {
        return nodes.get(ns == null ? "" : ns);
    }

    /** Prints an outline (namespaces and their global elements) to standard output. */
    public void printSchema() {
        PrintStream out = System.out;
        for (XMLSchemaNode node : nodes.values()) {
            out.println("schema {" + node.getTargetNS() + "}");
            for (XSDNode element : node.getElementSet()) {
                printElement(out, (XSDElement) element, "  ", 0);
            }
        }
    }

    private void printElement(PrintStream out, XSDElement element, String indent, int depth) {
        XSDNode type = element.getType();
        out.println(indent + element.getName() + " : " + (type.getName() == null ? "(anonymous)" : type.getQName())
                + " [" + element.getMinOccurs() + ".."
                + (element.getMaxOccurs() == XSDElement.UNBOUNDED ? "*" : String.valueOf(element.getMaxOccurs())) + "]");
        XSDNode[] children = element.getChildElements();
        if (children != null && depth < 8) {
            for (XSDNode child : children) {
                printElement(out, (XSDElement) child, indent + "  ", depth + 1);
            }
        }
    }
}
