/* Stand-in for the host's metrics helper: hands the values to the endpoint's metrics accessor. */
package oracle.tip.adapter.fw.common;

import java.util.Map;

import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.api.metrics.AdapterMetrics;
import oracle.tip.adapter.api.metrics.AdapterMetricsAccessor;

public final class MetricsDelegate {

    private MetricsDelegate() {
    }

    public static void emitTimeElapsedMetric(AdapterMetricsAccessor accessor, AdapterMetrics.Direction direction,
                                             ActivityStreamContext context) {
        if (accessor != null && context != null) {
            accessor.recordTimeElapsed(direction, context.getEndpointInvocationTime(), context.isInvocationSuccessful());
        }
    }

    public static Map<String, String> getDimensionsForBillingMetrics(AdapterMetricsAccessor accessor,
                                                                     AdapterMetrics.Direction direction) {
        return accessor == null ? null : accessor.getBillingDimensions(direction);
    }
}
