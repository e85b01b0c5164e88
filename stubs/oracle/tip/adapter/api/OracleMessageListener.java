/* Stand-in for the host's inbound message listener, which the host implements and the adapter calls. */
package oracle.tip.adapter.api;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import oracle.tip.adapter.api.metrics.AdapterMetricsAccessor;

public interface OracleMessageListener {

    /** Delivers a request record and returns the response record, or null for one-way messages. */
    Record onMessage(Record record) throws ResourceException;

    /** Reports an error that is not tied to one message. */
    void onAlert(Exception exception);

    /** Reports a message that could not be delivered. */
    void onReject(byte[] payload, ResourceException reason) throws ResourceException;

    /** The context of the listener's endpoint, or null. */
    ListenerContext getListenerContext();

    /** What the host tells about the listening endpoint. */
    interface ListenerContext {

        /** The endpoint's metrics sink, or null. */
        AdapterMetricsAccessor getAdapterMetricsAccessor();
    }
}
