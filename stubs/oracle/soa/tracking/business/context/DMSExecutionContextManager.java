/* Stand-in for the integration host's tracking context manager, loaded by name: no tracking context, no flow instance. */
package oracle.soa.tracking.business.context;

public final class DMSExecutionContextManager {

    private DMSExecutionContextManager() {
    }

    public static void initializeICSContext(boolean partially) {
    }

    public static void unsetAll() {
    }

    /** No flow instance: null. */
    public static Long getFlowId() {
        return null;
    }
}
