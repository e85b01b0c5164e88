/* Stand-in for the web-services kit's WSDL inline-schema extension: wsdl4j's schema extension (the xs:schema DOM element, its imports, includes and redefines). */
package oracle.j2ee.ws.wsdl.extensions.schema;

public class SchemaImpl extends com.ibm.wsdl.extensions.schema.SchemaImpl {

    private static final long serialVersionUID = 1L;
}
