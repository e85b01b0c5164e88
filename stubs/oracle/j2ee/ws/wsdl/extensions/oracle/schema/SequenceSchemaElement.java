/* Stand-in for the web-services kit's schema walker node for xs:sequence. */
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import org.w3c.dom.Element;

public class SequenceSchemaElement extends BaseSchemaElement {

    SequenceSchemaElement(Element element) {
        super(element);
    }
}
