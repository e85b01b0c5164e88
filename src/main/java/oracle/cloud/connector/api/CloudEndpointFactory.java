package oracle.cloud.connector.api;

/**
 * Provides the {@link CloudEndpoint} of an inbound receiver and its invocation context.
 */
public interface CloudEndpointFactory {

    /**
     * Inbound endpoint creation fails with CloudConnectorException, while outbound EndpointFactory
     * uses CloudInvocationException.
     */
    CloudEndpoint createEndpoint() throws CloudConnectorException;

    CloudInvocationContext getCloudInvocationContext();
}
