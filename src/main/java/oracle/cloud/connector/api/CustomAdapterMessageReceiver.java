package oracle.cloud.connector.api;

/**
 * A receiver of a custom adapter, which handles the request and the response messages itself.
 */
public interface CustomAdapterMessageReceiver extends SOAPMessageReceiver {

    /**
     * Each method returns the message to go on with, which may not be the one passed in.
     */
    CloudMessage handleRequestMessage(CloudMessage message) throws Exception;

    CloudMessage handleResponseMessage(CloudMessage message) throws Exception;
}
