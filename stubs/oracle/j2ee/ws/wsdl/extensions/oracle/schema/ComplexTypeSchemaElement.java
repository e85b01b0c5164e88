/* Stand-in for the web-services kit's schema walker node for xs:complexType. */
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import org.w3c.dom.Element;

public class ComplexTypeSchemaElement extends BaseSchemaElement {

    ComplexTypeSchemaElement(Element element) {
        super(element);
    }
}
