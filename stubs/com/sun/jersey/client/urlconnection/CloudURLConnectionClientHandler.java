/*
 * Stand-in for the integration host's Jersey 1 connection handler: hands each request to
 * Jersey's own URLConnectionClientHandler, which opens the connection through the given factory.
 */
package com.sun.jersey.client.urlconnection;

import javax.ws.rs.core.Context;

import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.MessageBodyWorkers;

public class CloudURLConnectionClientHandler implements ClientHandler {

    private final URLConnectionClientHandler delegate;

    public CloudURLConnectionClientHandler(HttpURLConnectionFactory connectionFactory) {
        delegate = new URLConnectionClientHandler(connectionFactory);
    }

    /** The client injects its message body workers here; the delegate writes entities with them. */
    @Context
    public void setMessageBodyWorkers(MessageBodyWorkers workers) {
        delegate.setMessageBodyWorkers(workers);
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
        return delegate.handle(request);
    }
}
