/* Stand-in for the host's service bus bridge: a rejected message is only logged, and no flow instance is made. */
package oracle.tip.adapter.cloud;

import java.util.Map;
import java.util.logging.Logger;

public final class OSBMethodInvoker {

    private static final Logger LOGGER = Logger.getLogger("oracle.tip.adapter.cloud");

    private OSBMethodInvoker() {
    }

    /**
     * Reports a rejected message of a flow. Returns the id of the error instance made for it; 0
     * here, as no instance is made.
     */
    public static long reportRejectedMessagesToOSB(String flowName, String flowVersion, String errorMessage,
                                                   int messageSize, Map<String, String> properties) {
        LOGGER.warning("Rejected message for flow " + flowName + " " + flowVersion + " (" + messageSize + " bytes): "
                       + errorMessage);
        return 0L;
    }
}
