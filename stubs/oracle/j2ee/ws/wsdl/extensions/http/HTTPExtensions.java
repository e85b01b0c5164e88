/* Stand-in for the web-services kit's WSDL http extension registration: registers wsdl4j's own serializers, deserializers and types for the HTTP (http:address, http:binding, http:operation, http:urlEncoded, http:urlReplacement) elements. */
package oracle.j2ee.ws.wsdl.extensions.http;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.PopulatedExtensionRegistry;

public final class HTTPExtensions {

    private static final List<String> NAMESPACES = Arrays.asList("http://schemas.xmlsoap.org/wsdl/http/");

    private HTTPExtensions() {
    }

    /** Registers the extension elements of this family on the registry, as wsdl4j's populated registry has them. */
    public static void registerSerializersAndTypes(ExtensionRegistry registry) {
        Source source = new Source();
        for (Object p : source.serializers().entrySet()) {
            Map.Entry<?, ?> byParent = (Map.Entry<?, ?>) p;
            for (Object e : ((Map<?, ?>) byParent.getValue()).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                if (NAMESPACES.contains(((QName) entry.getKey()).getNamespaceURI())) {
                    registry.registerSerializer((Class<?>) byParent.getKey(), (QName) entry.getKey(),
                            (ExtensionSerializer) entry.getValue());
                }
            }
        }
        for (Object p : source.deserializers().entrySet()) {
            Map.Entry<?, ?> byParent = (Map.Entry<?, ?>) p;
            for (Object e : ((Map<?, ?>) byParent.getValue()).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                if (NAMESPACES.contains(((QName) entry.getKey()).getNamespaceURI())) {
                    registry.registerDeserializer((Class<?>) byParent.getKey(), (QName) entry.getKey(),
                            (ExtensionDeserializer) entry.getValue());
                }
            }
        }
        for (Object p : source.types().entrySet()) {
            Map.Entry<?, ?> byParent = (Map.Entry<?, ?>) p;
            for (Object e : ((Map<?, ?>) byParent.getValue()).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                if (NAMESPACES.contains(((QName) entry.getKey()).getNamespaceURI())) {
                    registry.mapExtensionTypes((Class<?>) byParent.getKey(), (QName) entry.getKey(),
                            ((Class<?>) entry.getValue()).asSubclass(ExtensibilityElement.class));
                }
            }
        }
    }

    /** wsdl4j's populated registry, read through its tables. */
    private static final class Source extends PopulatedExtensionRegistry {
        private static final long serialVersionUID = 1L;

        Map<?, ?> serializers() {
            return serializerReg;
        }

        Map<?, ?> deserializers() {
            return deserializerReg;
        }

        Map<?, ?> types() {
            return extensionTypeReg;
        }
    }
}
