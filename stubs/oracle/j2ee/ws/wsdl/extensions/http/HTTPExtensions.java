/* Stand-in for the web-services kit's WSDL http extension registration: registers wsdl4j's own serializers, deserializers and types for the HTTP (http:address, http:binding, http:operation, http:urlEncoded, http:urlReplacement) elements. */
package oracle.j2ee.ws.wsdl.extensions.http;

import javax.wsdl.extensions.ExtensionRegistry;

import oracle.j2ee.ws.wsdl.extensions.Wsdl4jExtensions;

public final class HTTPExtensions {

    private HTTPExtensions() {
    }

    public static void registerSerializersAndTypes(ExtensionRegistry registry) {
        Wsdl4jExtensions.register(registry, "http://schemas.xmlsoap.org/wsdl/http/");
    }
}
