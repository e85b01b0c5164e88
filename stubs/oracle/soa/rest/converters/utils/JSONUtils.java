/* Stand-in for the REST converters' JSON helpers, on Jackson. */
package oracle.soa.rest.converters.utils;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class JSONUtils {

    private static final JsonNodeFactory FACTORY = JsonNodeFactory.instance;

    private JSONUtils() {
    }

    /** A new, empty JSON object. */
    public static ObjectNode getObjectNode() {
        return FACTORY.objectNode();
    }

    /** A new, empty JSON array. */
    public static ArrayNode getArrayNode() {
        return FACTORY.arrayNode();
    }
}
