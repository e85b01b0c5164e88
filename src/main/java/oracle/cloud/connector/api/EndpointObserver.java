package oracle.cloud.connector.api;

/**
 * Notified of the messages an {@link Endpoint} sends and receives.
 */
public interface EndpointObserver {

    void requestMessageSent(CloudMessage message);

    void responseMessageReceived(CloudMessage message);

    /**
     * Faults arrive here and not through responseMessageReceived.
     */
    void faultMessageReceived(CloudMessage message);
}
