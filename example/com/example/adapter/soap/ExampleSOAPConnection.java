package com.example.adapter.soap;

import java.util.Collections;
import java.util.List;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.CloudOperation;
import oracle.cloud.connector.api.SessionManager;
import oracle.cloud.connector.impl.AbstractCloudApplicationConnection;
import oracle.cloud.connector.impl.LoopbackEndpointFactory;

/**
 * The example adapter's connection: every operation is a SOAP call, without sessions or message
 * handlers. With the connection property "loopback.response.dir" set, replies are read from that
 * folder instead of a server.
 */
public class ExampleSOAPConnection extends AbstractCloudApplicationConnection {

    @Override
    protected List<CloudMessageHandler> getMessageHandlers() {
        return Collections.emptyList();
    }

    @Override
    public String getEndpointType(String operationType) {
        // Every operation type gets the same endpoint type.
        return "SOAP";
    }

    @Override
    public SessionManager getSessionManager() {
        // Null here means the connection uses no sessions, as CloudApplicationConnection states.
        return null;
    }

    @Override
    public CloudOperation getCloudOperation(CloudInvocationContext context) throws CloudInvocationException {
        // Only the presence of the key counts, not its value. The factory is replaced before
        // super.getCloudOperation so that the operation it builds reads the loopback replies.
        if (context.getCloudConnectionProperties().get(LoopbackEndpointFactory.RESPONSE_DIR) != null) {
            setEndpointFactory(new LoopbackEndpointFactory());
        }
        return super.getCloudOperation(context);
    }
}
