package com.example.adapter.soap;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;

/**
 * The example adapter's connection factory, named in example/soap/orders.jca and loaded by name
 * by the command-line driver.
 */
public class ExampleSOAPConnectionFactory implements CloudApplicationConnectionFactory {

    @Override
    public CloudApplicationConnection getConnection() {
        // A new connection is made on every call; none is shared between callers.
        return new ExampleSOAPConnection();
    }

    @Override
    public Map<String, Object> getConnectionFactoryProperties() {
        // A fresh map on every call, so a caller that changes it affects no other caller.
        return new HashMap<String, Object>();
    }
}
