/* Stand-in for the web-services kit's schema walker root: an xs:schema element (also usable as a WSDL types extension element). */
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import java.util.Iterator;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class SchemaSchemaElement extends BaseSchemaElement implements ExtensibilityElement {

    private QName elementType;
    private Boolean required;

    SchemaSchemaElement(Element element) {
        super(element);
        elementType = new QName(element.getNamespaceURI(), getLocalName());
    }

    /** The targetNamespace attribute ("" when absent). */
    public String getTargetNamespaceURI() {
        return getDOMElement().getAttribute("targetNamespace");
    }

    /** The default (unprefixed) namespace in scope on the schema element; the target namespace when none. */
    public String getDefaultNamespace() {
        String ns = getDOMElement().lookupNamespaceURI(null);
        return ns != null ? ns : getTargetNamespaceURI();
    }

    /** The top-level simple or complex type named name.getLocalPart() when name is in this schema's namespace, or null. */
    public BaseSchemaElement findType(QName name) {
        String ns = name.getNamespaceURI() == null ? "" : name.getNamespaceURI();
        if (!ns.equals(getTargetNamespaceURI())) {
            return null;
        }
        for (Iterator it = getChildElements(); it.hasNext();) {
            BaseSchemaElement child = (BaseSchemaElement) it.next();
            String kind = child.getLocalName();
            if (("complexType".equals(kind) || "simpleType".equals(kind))
                    && name.getLocalPart().equals(child.getAttributeValueOrNull("name"))) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void setElementType(QName elementType) {
        this.elementType = elementType;
    }

    @Override
    public QName getElementType() {
        return elementType;
    }

    @Override
    public void setRequired(Boolean required) {
        this.required = required;
    }

    @Override
    public Boolean getRequired() {
        return required;
    }
}
