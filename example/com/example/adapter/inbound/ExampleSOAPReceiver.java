package com.example.adapter.inbound;

import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;

/**
 * The example adapter's inbound SOAP receiver: it hands each request to the integration through
 * the endpoint that the host's endpoint factory gives it, and returns the integration's answer.
 */
public class ExampleSOAPReceiver extends BaseSOAPMessageReceiver {

    private final CloudEndpointFactory endpointFactory;

    public ExampleSOAPReceiver(CloudEndpointFactory endpointFactory) {
        this.endpointFactory = endpointFactory;
    }

    @Override
    public CloudMessage onMessage(CloudMessage message) throws Exception {
        // An endpoint is requested from the factory for every message. The message is passed on
        // unchanged, with no wrapping or translation, unlike the REST and OData receivers.
        return endpointFactory.createEndpoint().raiseEvent(message);
    }

    @Override
    public void run() {
    }

    @Override
    public void release() {
    }
}
