package oracle.cloud.connector.api;

/**
 * The target of an outbound invocation, for example a SOAP or REST service.
 */
public interface Endpoint {

    void initialize(CloudInvocationContext context) throws CloudInvocationException;

    /**
     * Sends the message and returns the response.
     */
    CloudMessage invoke(CloudMessage message) throws RemoteApplicationException, CloudInvocationException;

    /**
     * Observers are notified of each request sent, response received and fault received.
     */
    void addObserver(EndpointObserver observer);

    void destroy();
}
