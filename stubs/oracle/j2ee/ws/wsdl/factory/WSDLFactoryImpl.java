/*
 * Stand-in for the web-services kit's WSDL factory: the oracle.webservices.wsdl stand-in factory,
 * except that each inline xs:schema is read as a SchemaSchemaElement (schema walker tree).
 */
package oracle.j2ee.ws.wsdl.factory;

import java.io.PrintWriter;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.schema.SchemaConstants;
import com.ibm.wsdl.util.xml.DOM2Writer;

import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaWalker;

import org.w3c.dom.Element;

public class WSDLFactoryImpl extends oracle.webservices.wsdl.WSDLFactoryImpl {

    @Override
    public ExtensionRegistry newPopulatedExtensionRegistry() {
        ExtensionRegistry registry = super.newPopulatedExtensionRegistry();
        SchemaTreeSerializer schemaSerializer = new SchemaTreeSerializer();
        for (Object o : SchemaConstants.XSD_QNAME_LIST) {
            QName q = (QName) o;
            registry.registerSerializer(Types.class, q, schemaSerializer);
            registry.registerDeserializer(Types.class, q, schemaSerializer);
            registry.mapExtensionTypes(Types.class, q, SchemaSchemaElement.class);
        }
        return registry;
    }

    /** Reads an xs:schema into a schema walker tree, and writes its DOM element back. */
    private static final class SchemaTreeSerializer implements ExtensionSerializer, ExtensionDeserializer, java.io.Serializable {
        private static final long serialVersionUID = 1L;

        public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def,
                ExtensionRegistry extReg) throws WSDLException {
            // wsdl4j's own schema deserializer also loads the schemas that the schema imports,
            // includes and redefines. This one keeps only the DOM element, wrapped as a schema
            // walker tree, so referenced schemas are not read.
            SchemaSchemaElement schema = SchemaWalker.walkSchema(el);
            schema.setElementType(elementType);
            return schema;
        }

        public void marshall(Class parentType, QName elementType, ExtensibilityElement extension, PrintWriter pw,
                Definition def, ExtensionRegistry extReg) throws WSDLException {
            DOM2Writer.serializeAsXML(((SchemaSchemaElement) extension).getDOMElement(), def.getNamespaces(), pw);
            pw.println();
        }
    }
}
