package com.example.adapter.rest;

import java.util.Collections;
import java.util.Map;

import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;

/** Factory named in the JCA file (managedConnectionFactoryClassName) of the example REST adapter. */
public class ExampleRESTConnectionFactory implements CloudApplicationConnectionFactory {

    @Override
    public CloudApplicationConnection getConnection() {
        return new ExampleRESTConnection();
    }

    @Override
    public Map<String, Object> getConnectionFactoryProperties() {
        return Collections.emptyMap();
    }
}
