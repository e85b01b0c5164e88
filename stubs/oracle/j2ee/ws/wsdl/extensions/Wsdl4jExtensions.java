/* Helper of the stand-ins for the web-services kit's WSDL extension registrations (soap, mime, http): copies wsdl4j's own entries of some namespaces. */
package oracle.j2ee.ws.wsdl.extensions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.PopulatedExtensionRegistry;

public final class Wsdl4jExtensions {

    private Wsdl4jExtensions() {
    }

    /** Registers the serializers, deserializers and types that wsdl4j's populated registry has for elements of the namespaces. */
    public static void register(ExtensionRegistry registry, String... namespaces) {
        new Source().copyTo(registry, Arrays.asList(namespaces));
    }

    /** Calls action for each entry of a table (parent type to element type to value) whose element type is in one of the namespaces. */
    private static void forEach(Map<?, ?> table, List<String> namespaces, Entry action) {
        for (Map.Entry<?, ?> byParent : table.entrySet()) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) byParent.getValue()).entrySet()) {
                QName type = (QName) entry.getKey();
                if (namespaces.contains(type.getNamespaceURI())) {
                    action.accept((Class<?>) byParent.getKey(), type, entry.getValue());
                }
            }
        }
    }

    private interface Entry {
        void accept(Class<?> parent, QName type, Object value);
    }

    /** wsdl4j's populated registry, whose tables are copied. */
    private static final class Source extends PopulatedExtensionRegistry {
        private static final long serialVersionUID = 1L;

        void copyTo(ExtensionRegistry registry, List<String> ns) {
            forEach(serializerReg, ns,
                    (parent, type, value) -> registry.registerSerializer(parent, type, (ExtensionSerializer) value));
            forEach(deserializerReg, ns,
                    (parent, type, value) -> registry.registerDeserializer(parent, type, (ExtensionDeserializer) value));
            forEach(extensionTypeReg, ns, (parent, type, value) -> registry.mapExtensionTypes(parent, type,
                    ((Class<?>) value).asSubclass(ExtensibilityElement.class)));
        }
    }
}
