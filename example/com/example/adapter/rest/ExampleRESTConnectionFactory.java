package com.example.adapter.rest;

import java.util.Collections;
import java.util.Map;

import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.security.oauth.client.AbstractSecurityHandlerFactory;
import oracle.cloud.security.oauth.client.AbstractSecurityProviderFactory;

/**
 * Factory named in the JCA file (managedConnectionFactoryClassName) of the example REST adapter,
 * and, as its CloudConnectorConnectionFactory, the OAuth security provider and handler factory.
 */
public class ExampleRESTConnectionFactory implements CloudApplicationConnectionFactory,
    AbstractSecurityProviderFactory, AbstractSecurityHandlerFactory {

    @Override
    public CloudApplicationConnection getConnection() {
        // A new connection is returned on every call; there is no pooling here.
        return new ExampleRESTConnection();
    }

    @Override
    public Map<String, Object> getConnectionFactoryProperties() {
        // The factory has no properties, and the empty map is immutable.
        return Collections.emptyMap();
    }
}
