/* Stand-in for the XML kit's per-namespace schema: the global elements of one target namespace of a built schema, and the schema document(s) behind it. */
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchema;

import org.w3c.dom.Element;

public class XMLSchemaNode {

    private final XMLSchema owner;
    private final XSSchema schema;
    private final List<Element> documents;

    XMLSchemaNode(XMLSchema owner, XSSchema schema, List<Element> documents) {
        this.owner = owner;
        this.schema = schema;
        this.documents = documents == null ? Collections.<Element>emptyList() : documents;
    }

    /** Target namespace ("" for none). */
    public String getTargetNS() {
        return schema.getTargetNamespace();
    }

    /** The global elements of this namespace. */
    public XSDNode[] getElementSet() {
        List<XSDNode> list = new ArrayList<XSDNode>();
        for (XSElementDecl decl : schema.getElementDecls().values()) {
            list.add(owner.getElement(decl));
        }
        return list.toArray(new XSDNode[0]);
    }

    /** The xs:schema elements of all schema documents of this namespace. */
    public List<Element> getDOMElements() {
        return Collections.unmodifiableList(documents);
    }
}
