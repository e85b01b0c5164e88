package oracle.cloud.connector.api;

/**
 * Runs the work of message receivers.
 */
public interface CloudWorkManager {

    /**
     * Returns once the receiver has started to run.
     */
    void start(CloudMessageReceiver receiver) throws Exception;

    /**
     * Returns at once; the receiver runs later.
     */
    void schedule(CloudMessageReceiver receiver) throws Exception;
}
