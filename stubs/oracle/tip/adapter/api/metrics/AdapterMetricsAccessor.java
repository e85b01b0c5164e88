/* Stand-in for the host's per-endpoint metrics sink, which the host implements. */
package oracle.tip.adapter.api.metrics;

import java.util.Map;

public interface AdapterMetricsAccessor {

    /** Records the time one invocation took. */
    void recordTimeElapsed(AdapterMetrics.Direction direction, long elapsedMillis, boolean successful);

    /** Dimensions to attach to billing metrics; may be null. */
    Map<String, String> getBillingDimensions(AdapterMetrics.Direction direction);
}
