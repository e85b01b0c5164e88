package oracle.cloud.connector.impl.rest;

import javax.ws.rs.core.MediaType;
import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;
import oracle.xml.parser.schema.XMLSchema;

/**
 * Base receiver for inbound REST endpoints. It answers {@link ReceiverProtocol#REST}, so the
 * endpoint is served by the REST transport servlet, and it names the root elements of the XML
 * request and response messages.
 * <p/>
 * The inbound counterpart of the outbound REST message handler: a request arrives in its native
 * form (JSON, XML, ...) and is translated to XML with the request element, and an XML response
 * is translated back to the native form with the response element. The schemas are read from
 * the invocation context objects "inputSchema" and "outputSchema".
 */
public abstract class BaseRESTMessageReceiver extends BaseSOAPMessageReceiver {

    @Override
    public ReceiverProtocol getReceiverProtocol() {
        return ReceiverProtocol.REST;
    }

    /**
     * Translates the native request payload of the message to XML rooted at
     * {@link #getRequestElementQName()}; the result replaces the payload.
     *
     * @throws CloudInvocationException if the "inputSchema" context object is missing or the
     *                                  translation fails.
     */
    protected void translateRequestToXML(CloudInvocationContext ciContext, CloudMessage message,
                                         MediaType sourceMediaType) throws CloudInvocationException {
        // Only a missing schema is reported as CloudInvocationException here; the cast requires
        // the context object to be an XMLSchema.
        XMLSchema schema = (XMLSchema) ciContext.getContextObject("inputSchema");
        if (schema == null) {
            throw new CloudInvocationException("Exception while translating request message to XML. XMLSchema is null.");
        }
        // The translated XML replaces the payload of the same message object, so the caller keeps
        // using this message afterwards.
        RESTTranslatorUtil.translateMessageToXML(schema, message, sourceMediaType, getRequestElementQName(), ciContext);
    }

    /**
     * Translates the XML response payload of the message, rooted at
     * {@link #getResponseElementQName()}, to the target media type; the result replaces the
     * payload.
     *
     * @throws CloudInvocationException if the "outputSchema" context object is missing or the
     *                                  translation fails.
     */
    protected void translateResponseFromXML(CloudInvocationContext ciContext, CloudMessage message,
                                            MediaType targetMediaType) throws CloudInvocationException {
        // The response reads "outputSchema", not "inputSchema", so both context objects must be
        // set for a request-response exchange.
        XMLSchema schema = (XMLSchema) ciContext.getContextObject("outputSchema");
        if (schema == null) {
            throw new CloudInvocationException("Exception while translating response message from XML. XMLSchema is null.");
        }
        // The response element name comes from the subclass, not from the schema, so it must match
        // a global element the output schema declares.
        RESTTranslatorUtil.translateMessageFromXML(schema, message, targetMediaType, getResponseElementQName(), ciContext);
    }

    /**
     * The root element of the request message in XML.
     */
    protected abstract QName getRequestElementQName();

    /**
     * The root element of the response message in XML.
     */
    protected abstract QName getResponseElementQName();
}
