package oracle.cloud.connector.api;

import javax.resource.spi.work.Work;

/**
 * An inbound message receiver. It is a JCA {@link Work} so that it can be run by a
 * {@link CloudWorkManager}.
 */
public interface CloudMessageReceiver extends Work {

    /**
     * Returns the protocol the receiver serves.
     */
    ReceiverProtocol getReceiverProtocol();

    /**
     * Called when the receiver is activated, before it receives messages.
     */
    void activation() throws Exception;
}
