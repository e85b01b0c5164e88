package com.example.adapter.inbound;

import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.PostResponseHandler;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The example adapter's inbound AS2 receiver: it hands each message to the integration as
 * {@code <as2Message from="AS2-From" to="AS2-To">base64 body</as2Message>} through the endpoint
 * that the host's endpoint factory gives it, and answers 200 with the body of the integration's
 * reply (base64-decoded), AS2-From and AS2-To swapped. After the answer is sent it prints a line.
 */
public class ExampleAS2Receiver extends BaseSOAPMessageReceiver {

    private final CloudEndpointFactory endpointFactory;

    public ExampleAS2Receiver(CloudEndpointFactory endpointFactory) {
        this.endpointFactory = endpointFactory;
    }

    @Override
    public ReceiverProtocol getReceiverProtocol() {
        return ReceiverProtocol.AS2;
    }

    @Override
    public CloudMessage onMessage(CloudMessage message) throws Exception {
        // createElement makes no namespace and no local name, so ExampleListener reports this
        // element by its node name, "as2Message".
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element as2 = doc.createElement("as2Message");
        // A missing header becomes an empty attribute.
        as2.setAttribute("from", header(message, "AS2-From"));
        as2.setAttribute("to", header(message, "AS2-To"));
        // The payload must be a byte array. Base64 lets binary bodies travel as element text.
        as2.setTextContent(Base64.getEncoder().encodeToString((byte[]) message.getMessagePayload()));
        doc.appendChild(as2);
        // The reply is the integration's element. ExampleListener echoes the base64 text, so
        // decoding it returns the original body: sending "hi" gets "hi" back.
        Element reply = (Element) endpointFactory.createEndpoint()
            .raiseEvent(CloudMessageFactory.newInstance().createCloudMessage(doc)).getMessagePayload();

        RESTCloudMessage response =
            new RESTCloudMessage(CloudMessageFactory.newInstance().createCloudMessage(MessageType.BINARY));
        // Text that is not base64 throws IllegalArgumentException and fails the message.
        response.setMessagePayload(Base64.getDecoder().decode(reply.getTextContent().trim()));
        response.setPayloadMessageType(MessageType.BINARY);
        response.addMessageHeader(CloudAdapterUtil.buildHeader("Content-Type", "text/plain"));
        response.addMessageHeader(CloudAdapterUtil.buildHeader("AS2-From", header(message, "AS2-To")));
        response.addMessageHeader(CloudAdapterUtil.buildHeader("AS2-To", header(message, "AS2-From")));
        return response;
    }

    @Override
    public PostResponseHandler getPostResponseHandler() {
        // The servlet also calls it after a metadata page, with no request message.
        return message -> {
            if (message != null) {
                System.out.println("AS2 answer sent to " + header(message, "AS2-From"));
            }
        };
    }

    /**
     * Names match case-insensitively and the first match wins. A missing header gives "", and a
     * null value gives "null".
     */
    private static String header(CloudMessage message, String name) {
        for (MessageHeader h : message.getHeaders()) {
            if (h.getHeaderName().equalsIgnoreCase(name)) {
                return String.valueOf(h.getValue());
            }
        }
        return "";
    }

    /**
     * There is nothing to start or free for an inbound receiver.
     */
    @Override
    public void run() {
    }

    @Override
    public void release() {
    }
}
