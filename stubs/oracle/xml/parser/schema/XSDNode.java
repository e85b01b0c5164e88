/* Stand-in for the XML kit's schema component node: a name, a target namespace and a node kind (built on xsom). */
package oracle.xml.parser.schema;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import com.sun.xml.xsom.XSType;

public class XSDNode {

    /** Node kind of an element declaration (the callers test for 3). */
    public static final int ELEMENT = 3;
    /** Node kind of a simple or complex type. */
    public static final int TYPE = 4;

    private final int nodeType;
    private final String name;
    private final String targetNS;
    private final XSType xsType;

    XSDNode(int nodeType, String name, String targetNS, XSType xsType) {
        this.nodeType = nodeType;
        this.name = name;
        this.targetNS = targetNS == null ? "" : targetNS;
        this.xsType = xsType;
    }

    /** A type node. */
    static XSDNode forType(XSType type) {
        return new XSDNode(TYPE, type.getName(), type.getTargetNamespace(), type);
    }

    public int getNodeType() {
        return nodeType;
    }

    /** Local name (null for an anonymous type). */
    public String getName() {
        return name;
    }

    /** Target namespace ("" for none). */
    public String getTargetNS() {
        return targetNS;
    }

    public QName getQName() {
        return new QName(targetNS, name == null ? "" : name);
    }

    /** For a type node: true for a simple type. False for any other node. */
    public boolean isSimpleType() {
        return xsType != null && xsType.isSimpleType();
    }

    /**
     * For a type node: local name of the nearest built-in XML Schema type this type is or derives
     * from (e.g. "string", "int", "boolean"; "anyType" for complex content). Null for other nodes.
     */
    public String getBuiltInTypeName() {
        if (xsType == null) {
            return null;
        }
        XSType t = xsType;
        if (t.isComplexType() && t.asComplexType().getContentType().asSimpleType() != null) {
            t = t.asComplexType().getContentType().asSimpleType();
        }
        while (t != null) {
            if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(t.getTargetNamespace()) && t.getName() != null) {
                return t.getName();
            }
            XSType base = t.getBaseType();
            if (base == t) {
                break;
            }
            t = base;
        }
        return "anyType";
    }

    @Override
    public String toString() {
        return getQName().toString();
    }
}
