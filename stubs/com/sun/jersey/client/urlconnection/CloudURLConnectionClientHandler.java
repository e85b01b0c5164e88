/*
 * Stand-in for the integration host's Jersey 1 connection handler: hands each request to
 * Jersey's own URLConnectionClientHandler, which opens the connection through the given factory.
 */
package com.sun.jersey.client.urlconnection;

import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;

public class CloudURLConnectionClientHandler implements ClientHandler {

    private final URLConnectionClientHandler delegate;

    public CloudURLConnectionClientHandler(HttpURLConnectionFactory connectionFactory) {
        delegate = new URLConnectionClientHandler(connectionFactory);
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
        return delegate.handle(request);
    }
}
