/* Stand-in for the translation kit's per-call context: a plain property bag read by the translators. */
package oracle.tip.pc.services.translation.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties the translators read: "jsonTopLevelArray" ("true": the JSON side is a top-level
 * array), "xmlToJsonFilter" (an ExtensibleJsonStreamWriter the XML-to-JSON events pass through),
 * "isNillableSupported" ("true": JSON null and xsi:nil map onto each other),
 * "skipNonSchemaElement" ("true": JSON members the schema does not declare are dropped),
 * "skipControllCharacter" ("true": characters XML cannot carry are dropped from JSON text).
 */
public class TranslationContext {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** True when the property is set and reads "true" (any case). */
    public boolean isTrue(String name) {
        Object value = properties.get(name);
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
