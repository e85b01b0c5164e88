/* Stand-in for the host's adapter framework logger registry. */
package oracle.tip.adapter.fw.log;

import oracle.tip.adapter.api.log.LogManager;

public final class AFLogger {

    private static final LogManager SOA_INBOUND = new LogManagerImpl("inbound", "");

    private AFLogger() {
    }

    /** The log manager for inbound endpoints. */
    public static LogManager getSOAInboundLogger() {
        return SOA_INBOUND;
    }
}
