/* Stand-in for the adapters' utility class: turning XML-normalized names back into their original form. */
package oracle.cloud.adapter.util;

import oracle.tip.pc.services.translation.xlators.json.JsonXmlNormalizer;

public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Undoes the XML-name normalization of a JSON/HTTP name (see {@link JsonXmlNormalizer}); null
     * stays null.
     */
    public static String denormalize(String name) {
        if (name == null) {
            return null;
        }
        return JsonXmlNormalizer.deNormalizeXml(name);
    }
}
