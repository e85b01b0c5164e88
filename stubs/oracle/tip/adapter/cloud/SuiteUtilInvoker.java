/* Stand-in for the host's parent-flow correlation helper: the correlation value is kept per thread. */
package oracle.tip.adapter.cloud;

public final class SuiteUtilInvoker {

    private static final ThreadLocal<String> PARENT_CONTEXT = new ThreadLocal<String>();

    private SuiteUtilInvoker() {
    }

    /** The parent-flow correlation value of this thread, or null. */
    public static String getSuiteParentContextCorrelationProperties() {
        return PARENT_CONTEXT.get();
    }

    /** Sets this thread's parent-flow correlation value (from an incoming header); null clears it. */
    public static void restoreSuiteParentContextCorrelationProperties(String headerValue) {
        if (headerValue == null) {
            PARENT_CONTEXT.remove();
        } else {
            PARENT_CONTEXT.set(headerValue);
        }
    }
}
