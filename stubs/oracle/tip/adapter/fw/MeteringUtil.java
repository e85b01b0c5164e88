/* Stand-in for the host's message metering: records nothing beyond a debug log line. */
package oracle.tip.adapter.fw;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MeteringUtil {

    private static final Logger LOGGER = Logger.getLogger("oracle.tip.adapter.metering");

    private MeteringUtil() {
    }

    /** Notes the size of a message received by a trigger endpoint. */
    public static void setMessageSizeForTrigger(long size, String path, Map<String, String> dimensions) {
        LOGGER.log(Level.FINE, "trigger message size {0} for {1}", new Object[] { size, path });
    }

    /** Notes the size of a response received from an invoked endpoint. */
    public static void setMessageSizeForInvoke(long size, String endpointURL, Map<String, String> dimensions) {
        LOGGER.log(Level.FINE, "invoke message size {0} for {1}", new Object[] { size, endpointURL });
    }
}
