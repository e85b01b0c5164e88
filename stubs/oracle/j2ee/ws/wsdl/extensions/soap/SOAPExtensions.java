/* Stand-in for the web-services kit's WSDL soap extension registration: registers wsdl4j's own serializers, deserializers and types for the SOAP 1.1 and SOAP 1.2 (soap:address, soap:binding, soap:operation, soap:body, soap:header, soap:fault) elements. */
package oracle.j2ee.ws.wsdl.extensions.soap;

import javax.wsdl.extensions.ExtensionRegistry;

import oracle.j2ee.ws.wsdl.extensions.Wsdl4jExtensions;

public final class SOAPExtensions {

    private SOAPExtensions() {
    }

    public static void registerSerializersAndTypes(ExtensionRegistry registry) {
        Wsdl4jExtensions.register(registry, "http://schemas.xmlsoap.org/wsdl/soap/", "http://schemas.xmlsoap.org/wsdl/soap12/");
    }
}
