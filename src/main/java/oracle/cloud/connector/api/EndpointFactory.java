package oracle.cloud.connector.api;

/**
 * Creates {@link Endpoint} instances by endpoint type.
 */
public interface EndpointFactory {

    /**
     * The type is a string, such as the "SOAP" that the example connection returns.
     */
    Endpoint createEndpoint(String type) throws CloudInvocationException;
}
