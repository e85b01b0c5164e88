/* Stand-in for the host's adapter metrics API: only the message direction is used. */
package oracle.tip.adapter.api.metrics;

public interface AdapterMetrics {

    enum Direction {
        INBOUND, OUTBOUND
    }
}
