/* Stand-in for the adapters' security helper: masking secrets for logs, debug/error logging, and collecting the properties of a custom OAuth flow. */
package oracle.cloud.adapter.common.security.oauth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger("oracle.cloud.adapter.security");
    private static final String MASK = "********";
    private static final Pattern SENSITIVE_KEY =
        Pattern.compile(".*(password|secret|token|key|credential|assertion).*", Pattern.CASE_INSENSITIVE);

    private AuthUtil() {
    }

    /** A secret shown in logs: only its first 4 characters, and only when it is longer than 12. */
    public static String mask(String value) {
        if (value == null) {
            return null;
        }
        if (value.length() > 12) {
            return value.substring(0, 4) + MASK;
        }
        return MASK;
    }

    /**
     * Replaces, in every match of the pattern, the text of group groupToMask by a mask. When
     * groupToSkip is a group number and that group took part in the match, the match is left as is.
     */
    public static String maskToken(Pattern pattern, String input, int groupToMask, int groupToSkip) {
        if (pattern == null || input == null) {
            return input;
        }
        Matcher m = pattern.matcher(input);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            if (groupToMask < 0 || groupToMask > m.groupCount() || m.start(groupToMask) < 0) {
                continue;
            }
            if (groupToSkip >= 0 && groupToSkip <= m.groupCount() && m.group(groupToSkip) != null) {
                continue;
            }
            sb.append(input, last, m.start(groupToMask)).append(MASK);
            last = m.end(groupToMask);
        }
        sb.append(input.substring(last));
        return sb.toString();
    }

    /**
     * The properties of a custom (advanced) OAuth flow as a string map: every property, plus
     * "pluginID" when it is not already set.
     */
    public static Map<String, String> getAdvancedAuthProperties(Properties properties, String pluginID) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                result.put(name, properties.getProperty(name));
            }
        }
        if (pluginID != null && !result.containsKey("pluginID")) {
            result.put("pluginID", pluginID);
        }
        return result;
    }

    public static void logDebug(String message) {
        LOGGER.log(Level.FINE, message);
    }

    /** Logs a property map; values under sensitive-looking keys are masked. */
    public static void logDebug(Map<String, ?> properties) {
        if (!LOGGER.isLoggable(Level.FINE) || properties == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : properties.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object v = e.getValue();
            String shown = v == null ? null : v.toString();
            if (e.getKey() != null && SENSITIVE_KEY.matcher(e.getKey()).matches()) {
                shown = mask(shown);
            }
            sb.append(e.getKey()).append('=').append(shown);
        }
        LOGGER.log(Level.FINE, sb.append('}').toString());
    }

    public static void logError(String message) {
        LOGGER.log(Level.SEVERE, message);
    }
}
