/*
 * Converts an inbound REST message into the XML cloud messages the integration expects.
 * toBindingCloudMessage moves the payload root under an element named after the target operation,
 * then enriches it with HTTP headers, query and template parameters, attachments and connectivity
 * values. toIntegrationCloudMessage runs that conversion first and wraps the result in a
 * routing-and-body envelope in the integration WSDL's types namespace. Both copy the source
 * message's attachments, message properties and diagnostic context onto the new message, and both
 * read everything operation-specific from the shared invocation context.
 */
package oracle.cloud.connector.impl.rest;

import javax.wsdl.Definition;

import oracle.cloud.adapter.common.api.util.RESTNamespaceAdviser;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceUtil;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IntegrationMessageConductor {
    private CloudInvocationContext cloudInvocationContext;

    public IntegrationMessageConductor(CloudInvocationContext cloudInvocationContext) {
        super();
        this.cloudInvocationContext =
                cloudInvocationContext;
    }

    public CloudMessage toIntegrationCloudMessage(RESTCloudMessage restCloudMessage) throws Exception {
        /*create binding message and wrap it in routing and body elements*/
        CloudMessage bindingCloudMessage = toBindingCloudMessage(restCloudMessage);
        Definition iWSDL = (cloudInvocationContext).getIntegrationWSDL();
        // The envelope namespace is the WSDL target namespace plus "/types", so "urn:svc" becomes
        // "urn:svc/types".
        String proxyTypesNs = iWSDL.getTargetNamespace() + "/types";

        Object messagePayload = bindingCloudMessage.getMessagePayload();

        Element executeRequestElement = null;
        Element messagePayloadElement = null;

        // Only a Document or an Element is used; any other payload, including null, leaves the
        // body element empty.
        if (messagePayload instanceof Document) {
            messagePayloadElement = ((Document) messagePayload).getDocumentElement();
        } else if (messagePayload instanceof Element) {
            messagePayloadElement = (Element) messagePayload;
        }

        XMLDocument document = new XMLDocument();
        executeRequestElement =
                document.createElementNS(proxyTypesNs, cloudInvocationContext.getTargetOperationName());
        Element routing = document.createElementNS(proxyTypesNs, "routing");
        // The routing element carries the operation name requested by the REST call, while the
        // wrapper itself is named after the context's target operation.
        routing.setTextContent(restCloudMessage.getRequestedOperation());
        Element body = document.createElementNS(proxyTypesNs, "body");
        executeRequestElement.appendChild(routing);
        executeRequestElement.appendChild(body);
        if (messagePayloadElement != null) {
            // adoptNode moves the element into the new document and detaches it from its former
            // parent, so the binding message's tree no longer holds it.
            Node adoptedDetail = document.adoptNode(messagePayloadElement);
            body.appendChild(adoptedDetail);
        }
        document.appendChild(executeRequestElement);
        executeRequestElement = document.getDocumentElement();

        CloudMessageFactory cloudMessageFactory = CloudMessageFactory.newInstance();
        CloudMessage newCloudMessage =
            cloudMessageFactory.createCloudMessage(executeRequestElement, bindingCloudMessage.getAttachments());
        // Properties are merged into an existing map with putAll, so binding entries overwrite
        // keys of the same name; when the new message has no map, the binding map is passed to
        // setProperties.
        if (bindingCloudMessage.getMessageProperties() != null) {
            if (newCloudMessage.getMessageProperties() != null) {
                newCloudMessage.getMessageProperties().putAll(bindingCloudMessage.getMessageProperties());
            } else {
                newCloudMessage.setProperties(bindingCloudMessage.getMessageProperties());
            }
        }
        if (bindingCloudMessage.getDiagnosticContext() != null) {
            newCloudMessage.setDiagnosticContext(bindingCloudMessage.getDiagnosticContext());
        }
        return newCloudMessage;
    }

    public CloudMessage toBindingCloudMessage(RESTCloudMessage restCloudMessage) throws Exception {
        String operationName = restCloudMessage.getRequestedOperation();
        // All namespaces for this conversion come from one adviser obtained for the context and
        // resolved per requested operation.
        RESTNamespaceAdviser namespaceAdviser = RESTRuntimeNamespaceAdviser.getInstance(cloudInvocationContext);
        String integrationTypesNS = namespaceAdviser.getIntegrationTypesNamespaceUri(operationName);

        Object messagePayload = restCloudMessage.getMessagePayload();
        Element executeRequestElement = null;
        Element messagePayloadElement = null;

        if (messagePayload instanceof Document) {
            messagePayloadElement = ((Document) messagePayload).getDocumentElement();
        } else if (messagePayload instanceof Element) {
            messagePayloadElement = (Element) messagePayload;
        }

        XMLDocument document = new XMLDocument();
        // With no usable payload the operation element is created empty, and the enrichment steps
        // below still run against it.
        if(messagePayloadElement == null){
            executeRequestElement = document.createElementNS(integrationTypesNS, cloudInvocationContext.getTargetOperationName());
        }
        else {
            // Adopting detaches the payload from the REST message's own document, which is left
            // without that element.
            Node adoptedDetail = document.adoptNode(messagePayloadElement);
            executeRequestElement = document.createElementNS(integrationTypesNS, cloudInvocationContext.getTargetOperationName());
            executeRequestElement.appendChild(adoptedDetail);            
        }
        document.appendChild(executeRequestElement);
        executeRequestElement=document.getDocumentElement();



        /**
         * Add REST headers to the payload using the operation's request header namespace.
         * If HTTPHeadersAdded is false skip this. The headers are taken from restCloudMessage.getHeaders().
         */
        if (hasHeaders(operationName)) {
            RESTMessageHeaderHandler messageHeaderHandler = new RESTMessageHeaderHandler();
            messageHeaderHandler.insertHeaders(executeRequestElement,
                                               namespaceAdviser.getHttpRequestHeaderNamespaceUri(operationName),
                                               restCloudMessage.getHeaders(), cloudInvocationContext);
        }

        /*insert query and template params into payload.*/
        String parametersNamespaceUri = namespaceAdviser.getParametersNamespaceUri(operationName);
        // Query parameters are inserted before template parameters, both under the operation's
        // single parameters namespace, and each step is skipped when its collection is empty.
        RESTMessageParameterHandler messageParameterHandler = new RESTMessageParameterHandler();
        if (hasQueryParams(restCloudMessage)) {
            messageParameterHandler.insertQueryParams(executeRequestElement, parametersNamespaceUri,
                                                      restCloudMessage.getQueryParameters(),
                                                      cloudInvocationContext);
        }
        if (hasTemplateParams(restCloudMessage)) {
            messageParameterHandler.insertTemplateParams(executeRequestElement, parametersNamespaceUri,
                                                         restCloudMessage.getTemplateParameters(),
                                                         cloudInvocationContext);
        }

        /*insert attachments into payload, if present.*/
        RESTMessageAttachmentHandler messageAttachmentHandler = new RESTMessageAttachmentHandler();
        // Unlike headers and parameters, this step has no guard here and always runs.
        messageAttachmentHandler.insertAttachments(executeRequestElement, restCloudMessage, cloudInvocationContext);


        // build our request payload based on passed-in runtime values
        new ConnectivityRequestPayloadBuilder()
               .insertWithin(executeRequestElement)
               .from(restCloudMessage)
               .havingNamespace(integrationTypesNS)
               .using(cloudInvocationContext)
               .now();



        // The new message gets the enriched element plus the REST message's attachments, and the
        // property and diagnostic copy below matches the one in toIntegrationCloudMessage.
        CloudMessageFactory cloudMessageFactory = CloudMessageFactory.newInstance();
        CloudMessage newCloudMessage =
            cloudMessageFactory.createCloudMessage(executeRequestElement, restCloudMessage.getAttachments());
        if (restCloudMessage.getMessageProperties() != null) {
            if (newCloudMessage.getMessageProperties() != null) {
                newCloudMessage.getMessageProperties().putAll(restCloudMessage.getMessageProperties());
            } else {
                newCloudMessage.setProperties(restCloudMessage.getMessageProperties());
            }
        }
        if (restCloudMessage.getDiagnosticContext() != null) {
            newCloudMessage.setDiagnosticContext(restCloudMessage.getDiagnosticContext());
        }
        return newCloudMessage;
    }

    private boolean hasTemplateParams(RESTCloudMessage restCloudMessage) {
        // A size of zero yields false, and the template insert step is skipped.
        return (restCloudMessage.getTemplateParameters().size() > 0) ? true : false;
    }

    private boolean hasQueryParams(RESTCloudMessage restCloudMessage) {
        return (restCloudMessage.getQueryParameters().size() > 0) ? true : false;
    }

    private boolean hasHeaders(String operationName) {
        String addHeadersStr = MultiResourceUtil.getValue("HTTPHeadersAdded", operationName, cloudInvocationContext);
        // Boolean.valueOf treats only a case-insensitive "true" as true, so a missing or any other
        // "HTTPHeadersAdded" value skips header insertion.
        return Boolean.valueOf(addHeadersStr);
    }


}
