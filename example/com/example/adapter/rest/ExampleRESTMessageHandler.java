package com.example.adapter.rest;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.extensions.schema.Schema;
import javax.ws.rs.core.MediaType;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.RESTMessageHandler;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;

import org.xml.sax.InputSource;

/**
 * The example adapter's REST handler. Operation properties: "HttpVerb", "ResourceURI",
 * "RequestMediaType"/"ResponseMediaType", "RequestElementName"/"ResponseElementName" (global
 * elements of the schema in the integration WSDL's types, used when the host gives no
 * inputSchema/outputSchema). JSON requests are translated from XML, JSON responses back to XML.
 */
public class ExampleRESTMessageHandler extends RESTMessageHandler {

    /**
     * Both are set by handleRequestMessage and read through the getters below, so they hold the
     * names of the last request this instance handled.
     */
    private QName requestElement;
    private QName responseElement;

    @Override
    public boolean handleRequestMessage(CloudInvocationContext context, CloudMessage message)
        throws CloudInvocationException {
        Map<String, String> ops = context.getCloudOperationProperties();
        // The target operation is the HTTP verb, and the operation path is the endpoint URI.
        context.setContextObject("targetOperation", ops.get("HttpVerb"));
        context.setContextObject("operationPath", RESTUtil.getEndpointURI(context));
        // Without schemas from the host, the WSDL's first schema serves as both input and output.
        if (context.getContextObject("inputSchema") == null) {
            XMLSchema schema = schemaOf(context.getIntegrationWSDL(), 0);
            context.setContextObject("inputSchema", schema);
            context.setContextObject("outputSchema", schema);
        }
        requestElement = elementName(context, "inputSchema", "RequestElementName");
        responseElement = elementName(context, "outputSchema", "ResponseElementName");
        // The security handler runs before translation, on the message as the integration sent it.
        getMessageSecurityHandler().handleRequestMessage(context, message);
        String type = ops.get("RequestMediaType");
        // XML is translated only when the media type mentions "json", as in application/json. A
        // malformed type makes MediaType.valueOf throw IllegalArgumentException.
        if (type != null && type.contains("json") && message.getPayloadMessageType() == MessageType.XML) {
            translateMessageFromXML(context, message, MediaType.valueOf(type));
        }
        if (type != null) {
            // The Content-Type header follows the operation property even when no translation
            // happened.
            message.addMessageHeader(RESTUtil.buildHeader("Content-Type", type));
        }
        return true;
    }

    @Override
    public boolean handleResponseMessage(CloudInvocationContext context, CloudMessage message)
        throws CloudInvocationException {
        // Only JSON responses are converted to XML; any other payload is left as it is.
        if (message.getPayloadMessageType() == MessageType.JSON) {
            translateMessageToXML(context, message, MediaType.APPLICATION_JSON_TYPE);
        }
        return true;
    }

    /**
     * The runtime writes the fault (the HTTP status and the reply, or the cause) as XML into the
     * text of the exception; that fault becomes the error message for the integration.
     */
    @Override
    public boolean handleErrorMessage(CloudInvocationContext context, CloudMessage message)
        throws CloudInvocationException {
        // A missing exception, a null message or non-XML text all end in a
        // CloudInvocationException.
        Exception fault = (Exception) context.getContextObject("runtimeException");
        try {
            message.setMessagePayload(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(fault.getMessage()))));
        } catch (Exception e) {
            throw new CloudInvocationException(e);
        }
        return true;
    }

    @Override
    protected QName getRequestElementQName() {
        return requestElement;
    }

    @Override
    protected QName getResponseElementQName() {
        return responseElement;
    }

    /**
     * The element named by the operation property nameKey, in the namespace of the schema that the
     * context holds under schemaKey; null without either.
     */
    public static QName elementName(CloudInvocationContext context, String schemaKey, String nameKey) {
        XMLSchema schema = (XMLSchema) context.getContextObject(schemaKey);
        String name = context.getCloudOperationProperties().get(nameKey);
        // The name comes from the operation properties, and the namespace from the schema, not
        // from any *NS property.
        return name == null || schema == null ? null : new QName(schema.getSchemaTargetNS(), name);
    }

    /** Builds the schema number {@code index} (from 0) of the WSDL's types section, or null. */
    public static XMLSchema schemaOf(Definition wsdl, int index) throws CloudInvocationException {
        if (wsdl == null || wsdl.getTypes() == null) {
            return null;
        }
        int n = 0;
        for (Object ext : wsdl.getTypes().getExtensibilityElements()) {
            // Only Schema elements are counted, and the compare happens before the increment. For
            // index 1, the first schema moves n from 0 to 1 and the second one matches.
            if (ext instanceof Schema && n++ == index) {
                try {
                    StringWriter xsd = new StringWriter();
                    // The schema's DOM element is written out as text so that XSDBuilder can parse
                    // it.
                    TransformerFactory.newInstance().newTransformer().transform(
                        new DOMSource(((Schema) ext).getElement()), new StreamResult(xsd));
                    InputSource source = new InputSource(new StringReader(xsd.toString()));
                    // Setting the system ID to the WSDL's base URI lets relative schema imports
                    // and includes resolve against the WSDL's location.
                    source.setSystemId(wsdl.getDocumentBaseURI());
                    return new XSDBuilder().build(source);
                } catch (Exception e) {
                    throw new CloudInvocationException(e);
                }
            }
        }
        // A WSDL with fewer than index + 1 schemas returns null.
        return null;
    }
}
