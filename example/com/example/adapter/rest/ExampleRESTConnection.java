package com.example.adapter.rest;

import java.util.Collections;
import java.util.List;

import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.SessionManager;
import oracle.cloud.connector.impl.AbstractCloudApplicationConnection;
import oracle.cloud.connector.impl.RESTSessionManager;

/**
 * The example adapter's REST connection: every operation goes to the REST endpoint, and messages
 * pass through {@link ExampleRESTMessageHandler} (JSON/XML translation). The runtime's
 * {@link RESTSessionManager} keeps the OAuth access token of the connection in its session.
 */
public class ExampleRESTConnection extends AbstractCloudApplicationConnection {

    @Override
    protected List<CloudMessageHandler> getMessageHandlers() {
        // Each call returns a new handler, which keeps the request's element names in fields until
        // the response is handled.
        return Collections.<CloudMessageHandler>singletonList(new ExampleRESTMessageHandler());
    }

    @Override
    public String getEndpointType(String operationType) {
        // The operation type is ignored.
        return "REST";
    }

    @Override
    public SessionManager getSessionManager() {
        // A new session manager is returned on every call.
        return new RESTSessionManager();
    }
}
