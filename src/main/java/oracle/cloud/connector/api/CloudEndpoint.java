package oracle.cloud.connector.api;

/**
 * Raises events from the cloud application into the integration.
 */
public interface CloudEndpoint {

    /**
     * Delivers the message and returns the response, or null for a one-way message.
     */
    CloudMessage raiseEvent(CloudMessage message) throws Exception;
}
