/* Stand-in for the web-services kit's WSDL mime extension registration: registers wsdl4j's own serializers, deserializers and types for the MIME (mime:multipartRelated, mime:part, mime:content, mime:mimeXml) elements. */
package oracle.j2ee.ws.wsdl.extensions.mime;

import javax.wsdl.extensions.ExtensionRegistry;

import oracle.j2ee.ws.wsdl.extensions.Wsdl4jExtensions;

public final class MIMEExtensions {

    private MIMEExtensions() {
    }

    public static void registerSerializersAndTypes(ExtensionRegistry registry) {
        Wsdl4jExtensions.register(registry, "http://schemas.xmlsoap.org/wsdl/mime/");
    }
}
