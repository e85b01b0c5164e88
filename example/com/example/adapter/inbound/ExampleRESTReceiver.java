package com.example.adapter.inbound;

import javax.ws.rs.core.MediaType;
import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.RESTFaultHandler;
import oracle.cloud.connector.impl.rest.BaseRESTMessageReceiver;
import oracle.cloud.connector.impl.rest.IntegrationMessageConductor;
import oracle.cloud.connector.impl.rest.RESTConstants;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceUtil;
import oracle.cloud.connector.impl.rest.translator.RESTTranslationException;

import com.example.adapter.rest.ExampleRESTMessageHandler;

/**
 * The example adapter's inbound REST receiver. A JSON request is translated to XML with the
 * invocation context's "inputSchema" (one that cannot be translated is answered with the
 * runtime's fault for it, 400 with an APIInvocationError), wrapped in the operation element the
 * integration expects (with the query and template parameters; for a trigger of several
 * resources, with the routing to the requested operation) and handed to the integration through
 * the endpoint that the host's endpoint factory gives it. The integration's reply is answered as
 * JSON when the context has an "outputSchema", else as XML. Root elements: the operation
 * properties "RequestElementName" and "ResponseElementName", in the namespaces of those schemas.
 */
public class ExampleRESTReceiver extends BaseRESTMessageReceiver {

    private final CloudEndpointFactory endpointFactory;

    public ExampleRESTReceiver(CloudEndpointFactory endpointFactory) {
        this.endpointFactory = endpointFactory;
    }

    @Override
    public CloudMessage onMessage(CloudMessage message) throws Exception {
        CloudInvocationContext context = endpointFactory.getCloudInvocationContext();
        RESTCloudMessage request = (RESTCloudMessage) message;
        Object payload = request.getMessagePayload();
        // Only a non-empty JSON body held as bytes is translated. An empty body, or any other
        // type, reaches the integration as it came.
        if (request.getPayloadMessageType() == MessageType.JSON && payload instanceof byte[]
                && ((byte[]) payload).length > 0) {
            try {
                translateRequestToXML(context, request, MediaType.APPLICATION_JSON_TYPE);
            } catch (CloudInvocationException e) {
                // The runtime's handler records the 400 APIInvocationError on the request, and
                // that request is then returned as the answer instead of calling the integration.
                new RESTFaultHandler().handleTranslationException(context, request,
                    new RESTTranslationException(e.getCause(), RESTConstants.TRANSLATION_TYPE.IN_NATIVE_XML));
                return request;
            }
        }
        // A trigger of several resources is routed to the requested operation. Any other request
        // is wrapped in the single operation element.
        CloudMessage event = MultiResourceUtil.isMultiResourceMessage(request)
                ? new IntegrationMessageConductor(context).toIntegrationCloudMessage(request)
                : RESTUtil.wrapRestRequestWithinOperationNode(request, context);
        CloudMessage reply = endpointFactory.createEndpoint().raiseEvent(event);
        // A null reply is returned as null, with no translation.
        if (reply == null) {
            return null;
        }
        // The reply's payload is treated as XML whatever type the reply declares.
        RESTCloudMessage response = new RESTCloudMessage(CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML));
        response.setMessagePayload(reply.getMessagePayload());
        response.setPayloadMessageType(MessageType.XML);
        // Without an outputSchema the reply stays XML. The host sets it from the WSDL's second
        // schema.
        if (context.getContextObject("outputSchema") != null) {
            translateResponseFromXML(context, response, MediaType.APPLICATION_JSON_TYPE);
        }
        return response;
    }

    @Override
    protected QName getRequestElementQName() {
        // The QName is read from the context on every call, and is null when the schema or the
        // property is missing.
        return ExampleRESTMessageHandler.elementName(endpointFactory.getCloudInvocationContext(), "inputSchema",
            "RequestElementName");
    }

    @Override
    protected QName getResponseElementQName() {
        return ExampleRESTMessageHandler.elementName(endpointFactory.getCloudInvocationContext(), "outputSchema",
            "ResponseElementName");
    }

    @Override
    public void run() {
    }

    @Override
    public void release() {
    }
}
