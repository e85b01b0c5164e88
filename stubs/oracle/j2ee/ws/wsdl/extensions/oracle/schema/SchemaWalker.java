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

    /** The node for a schema child element (namespace-aware, so its local name is set). */
    static BaseSchemaElement create(Element element) {
        if ("complexType".equals(element.getLocalName())) {
            return new ComplexTypeSchemaElement(element);
        }
        if ("sequence".equals(element.getLocalName())) {
            return new SequenceSchemaElement(element);
        }
        return new BaseSchemaElement(element);
    }
}
