package com.example.adapter.inbound;

import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.odata.BaseODataMessageReceiver;
import oracle.cloud.connector.impl.odata.ODataUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The example adapter's inbound OData receiver: it wraps each request (key predicate, query and
 * template parameters) in the operation's element, hands it to the integration through the
 * endpoint that the host's endpoint factory gives it, and answers with the integration's reply
 * element, as JSON ({"root": ..., "text": ...}) or, when the response media type is XML, as it is.
 */
public class ExampleODataReceiver extends BaseODataMessageReceiver {

    private final CloudEndpointFactory endpointFactory;

    public ExampleODataReceiver(CloudEndpointFactory endpointFactory) {
        this.endpointFactory = endpointFactory;
    }

    private CloudInvocationContext context() {
        // The context is fetched from the factory on every call rather than kept, so the host can
        // set it after construction.
        return endpointFactory.getCloudInvocationContext();
    }

    @Override
    public CloudMessage onMessage(CloudMessage message) throws Exception {
        CloudInvocationContext context = context();
        // The request is wrapped in the element that getRequestElementQName names.
        CloudMessage request = ODataUtil.wrapRestRequestWithinOperationNode((RESTCloudMessage) message, context);
        Element reply = (Element) endpointFactory.createEndpoint().raiseEvent(request).getMessagePayload();
        RESTCloudMessage response =
            new RESTCloudMessage(CloudMessageFactory.newInstance().createCloudMessage(MessageType.JSON));
        // The servlet sets the response media type from $format before the request gets here.
        if ("application/xml".equals(context.getCloudOperationProperties().get("ResponseMediaType"))) {
            // The reply element is returned as a DOM element, unconverted.
            response.setMessagePayload(reply);
            response.setPayloadMessageType(MessageType.XML);
        } else {
            // A missing root attribute reads as "" in DOM. The JSON is sent as UTF-8 bytes.
            JSONObject json = new JSONObject().put("root", reply.getAttribute("root")).put("text", reply.getTextContent());
            response.setMessagePayload(json.toString().getBytes(StandardCharsets.UTF_8));
            response.setPayloadMessageType(MessageType.JSON);
        }
        return response;
    }

    @Override
    protected QName getRequestElementQName() {
        return new QName(context().getIntegrationWSDL().getTargetNamespace() + "/types", context().getTargetOperationName());
    }

    @Override
    protected QName getResponseElementQName() {
        // The response element is "reply", in the same "/types" namespace as the request.
        return new QName(context().getIntegrationWSDL().getTargetNamespace() + "/types", "reply");
    }

    @Override
    public void run() {
    }

    @Override
    public void release() {
    }
}
