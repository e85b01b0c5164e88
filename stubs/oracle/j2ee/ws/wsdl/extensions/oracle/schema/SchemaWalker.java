/* Stand-in for the web-services kit's schema walker: turns an xs:schema DOM element into a tree of schema nodes. */
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import org.w3c.dom.Element;

public final class SchemaWalker {

    private SchemaWalker() {
    }

    /** The schema node for an xs:schema element (null for null). Children are read when asked for. */
    public static SchemaSchemaElement walkSchema(Element schemaElement) {
        return schemaElement == null ? null : new SchemaSchemaElement(schemaElement);
    }

    static BaseSchemaElement create(Element element, BaseSchemaElement parent) {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        if ("complexType".equals(name)) {
            return new ComplexTypeSchemaElement(element, parent);
        }
        if ("sequence".equals(name)) {
            return new SequenceSchemaElement(element, parent);
        }
        return new BaseSchemaElement(element, parent);
    }
}
