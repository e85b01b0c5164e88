/* Stand-in for the XML kit's schema element declaration: name, namespace, type, occurrence and child elements of one element of the schema model (built on xsom). */
package oracle.xml.parser.schema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.XmlString;

public class XSDElement extends XSDNode {

    /** getMaxOccurs() of an element that may repeat without bound. */
    public static final int UNBOUNDED = Integer.MAX_VALUE;

    private final XSElementDecl decl;
    private final XMLSchema ownerSchema;
    private final int minOccurs;
    private final int maxOccurs;
    private XSDNode[] children;
    private boolean childrenBuilt;

    XSDElement(XSElementDecl decl, XMLSchema ownerSchema, int minOccurs, int maxOccurs) {
        super(ELEMENT, decl.getName(), decl.getTargetNamespace(), null);
        this.decl = decl;
        this.ownerSchema = ownerSchema;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    /** The schema this element was built from. */
    public XMLSchema getOwnerSchema() {
        return ownerSchema;
    }

    /** The element's type (named or anonymous). */
    public XSDNode getType() {
        return XSDNode.forType(decl.getType());
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    /** Maximum occurrences; {@link #UNBOUNDED} when unbounded. */
    public int getMaxOccurs() {
        return maxOccurs;
    }

    public boolean isNillable() {
        return decl.isNillable();
    }

    /** The fixed value, or null. */
    public String getFixedVal() {
        XmlString v = decl.getFixedValue();
        return v == null ? null : v.value;
    }

    /** The default value, or null. */
    public String getDefaultVal() {
        XmlString v = decl.getDefaultValue();
        return v == null ? null : v.value;
    }

    /**
     * The elements of this element's content model, in order (model groups flattened), or null
     * when the element has no child elements (simple content, empty content, wildcards only).
     */
    public synchronized XSDNode[] getChildElements() {
        if (!childrenBuilt) {
            childrenBuilt = true;
            XSType type = decl.getType();
            if (type.isComplexType()) {
                XSParticle particle = type.asComplexType().getContentType().asParticle();
                if (particle != null) {
                    List<XSDNode> list = new ArrayList<XSDNode>();
                    collect(particle, 1, 1, list);
                    children = list.isEmpty() ? null : list.toArray(new XSDNode[0]);
                }
            }
        }
        return children == null ? null : children.clone();
    }

    private void collect(XSParticle particle, int outerMin, int outerMax, List<XSDNode> out) {
        int min = multiply(outerMin, toInt(particle.getMinOccurs()));
        int max = multiply(outerMax, toInt(particle.getMaxOccurs()));
        XSTerm term = particle.getTerm();
        if (term.isElementDecl()) {
            out.add(new XSDElement(term.asElementDecl(), ownerSchema, min, max));
        } else if (term.isModelGroup() || term.isModelGroupDecl()) {
            XSModelGroup group = term.isModelGroup() ? term.asModelGroup() : term.asModelGroupDecl().getModelGroup();
            XSParticle[] parts = group.getChildren();
            boolean choice = group.getCompositor() == XSModelGroup.Compositor.CHOICE && parts.length > 1;
            for (XSParticle p : parts) {
                collect(p, choice ? 0 : min, max, out);
            }
        }
        // wildcards have no named element to offer
    }

    private static int toInt(BigInteger value) {
        if (value == null) {
            return 1;
        }
        if (value.signum() < 0 || value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) >= 0) {
            return UNBOUNDED;
        }
        return value.intValue();
    }

    private static int multiply(int a, int b) {
        if (a == UNBOUNDED || b == UNBOUNDED) {
            return (a == 0 || b == 0) ? 0 : UNBOUNDED;
        }
        long r = (long) a * b;
        return r >= UNBOUNDED ? UNBOUNDED : (int) r;
    }
}
