package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.EndpointFactory;

/**
 * Implementation for creating {@link Endpoint} instances.
 */
public class EndpointFactoryImpl implements EndpointFactory {

    /**
     * Creates an endpoint instance for the specified type.
     * @param type type of endpoint
     * @return the created endpoint, or null for an unknown type
     * @throws CloudInvocationException if the endpoint cannot be created
     */
    @Override
    public Endpoint createEndpoint(String type) throws CloudInvocationException {
        // A null type defaults to SOAP. Type matching is case-sensitive.
        if (type == null || type.equals("SOAP")) {
            return new LoggingAwareSOAPEndpoint(new SOAPEndpoint());
        }

        if (type.equals("REST")) {
           return new LoggingAwareRESTEndpoint(new RESTEndpoint());
        }

        // Any other type, including a lower-case "rest", gives null rather than an exception.
        return null;
    }
}
