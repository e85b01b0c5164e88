/*
 * Stand-in for the web-services kit's WSDL factory (loaded by name): wsdl4j's factory whose readers
 * are the kit's quiet reader, and whose inline schemas are read as the kit's SchemaImpl.
 */
package oracle.webservices.wsdl;

import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.schema.SchemaConstants;

import oracle.j2ee.ws.wsdl.extensions.schema.SchemaImpl;
import oracle.j2ee.ws.wsdl.xml.WSDLReaderImpl;

public class WSDLFactoryImpl extends com.ibm.wsdl.factory.WSDLFactoryImpl {

    @Override
    public ExtensionRegistry newPopulatedExtensionRegistry() {
        ExtensionRegistry registry = super.newPopulatedExtensionRegistry();
        for (Object q : SchemaConstants.XSD_QNAME_LIST) {
            registry.mapExtensionTypes(Types.class, (QName) q, SchemaImpl.class);
        }
        return registry;
    }

    @Override
    public WSDLReader newWSDLReader() {
        WSDLReaderImpl reader = new WSDLReaderImpl();
        reader.setFactoryImplName(getClass().getName());
        reader.setExtensionRegistry(newPopulatedExtensionRegistry());
        return reader;
    }
}
