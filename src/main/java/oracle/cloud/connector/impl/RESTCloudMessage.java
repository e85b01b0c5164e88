/*
 * Wraps another CloudMessage and passes payload, header, property and attachment calls straight to
 * it. While constructing, it takes an XML payload apart into REST request pieces. These are
 * connectivity properties, query parameters, template parameters and HTTP headers, and the one
 * remaining body element becomes the wrapped message's new payload. It also holds per-call state
 * that callers set, such as status, error, method, URIs and endpoint flags. It can render the
 * request as a curl command line in which sensitive header values are masked.
 */
package oracle.cloud.connector.impl;

import com.sun.jersey.api.client.ClientResponse;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.rest.RESTConstants;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;
import oracle.tip.adapter.api.DiagnosticContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps a HTTP message containing a REST Http Operation.
 */
public class RESTCloudMessage implements CloudMessage, Serializable  {

    private static final long serialVersionUID = -7215172158507673239L;
    /**
     * Every delegated call goes to this message, and initRestParameters replaces its payload
     * during construction.
     */
    private CloudMessage cloudMessage = null;
    private Map<String, List<String>> queryParams = null;
    private Map<String, String> templateParams = null;
    private HTTPErrorResolver.RESTError error = null;
    /**
     * Starts at 200; populateConnectivityProperties replaces it only when the properties carry a
     * status that ResponseStatus recognises.
     */
    private int status = ClientResponse.Status.OK.getStatusCode(); 
    private String method;
    private String requestUri;
    private String requestRelativeUri;    
    private String requestPath;
    private String targetEndpointURI;
    private boolean skipControllChars;
    private boolean wrapRestResponseWithinOperationNode = true;
    /**
     * Holds the Authorization, Accept, Content-Type and Content-Length headers taken from
     * HTTPHeaders; these are kept here instead of being added to the wrapped message.
     */
    private List<MessageHeader> skippedHeaders = null;
    private RESTCloudConnectivityProperties connectivityProperties;
    /**
     * Holds every header read from HTTPHeaders, including the ones also recorded in
     * skippedHeaders.
     */
    private List<MessageHeader> headersfromMapper = null;  
    private boolean updateEndpoint = false;    
    private DiagnosticContext diagnosticContext;
    
    private String requestedOperation;


    /**
     * Both lists must exist before initRestParameters runs, because populateHeaders appends to
     * them; calling it first would hit null lists.
     */
    public RESTCloudMessage(CloudMessage cloudMessage) throws CloudInvocationException {
        this.cloudMessage = cloudMessage;
        skippedHeaders = new ArrayList<MessageHeader>();
        headersfromMapper = new ArrayList<MessageHeader>();
        this.initRestParameters();
    }

    public int getStatus () {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTargetEndpointURI() {
        return targetEndpointURI;
    }
    
    public void setTargetEndpointURL(String targetEndpointURI) {
        this.targetEndpointURI = targetEndpointURI;
    }

    public boolean getSkipControllChars() {
        return skipControllChars;
    }
    
    public void setSkipControllChars(boolean skipControllChars) {
        this.skipControllChars = skipControllChars;
    }
    
    public HTTPErrorResolver.RESTError getError() {
        return error;
    }
    
    public List<MessageHeader> getHeadersfromMapper() {
        return headersfromMapper;
    }

    public CloudConnectivityProperties getConnectivityProperties() {
        return connectivityProperties;
    }
    
    public void setError(HTTPErrorResolver.RESTError error) {
        this.error = error;
    }
    
    /**
     * The map is a LinkedHashMap, so names come back in the order they first appear in
     * QueryParameters.
     */
    public Map<String, List<String>> getQueryParameters() {
        return queryParams;
    }

    public void setQueryParams(Map<String, List<String>> queryParams) {
        this.queryParams = queryParams;
    }
   
    public void setTemplateParams(Map<String, String> templateParams){
       this.templateParams = templateParams;
    }
    
    public Map<String, String> getTemplateParameters() {
        return templateParams;
    }
    
   
    /**
     * A repeated name adds to the list instead of replacing it, so
     * <limit>5</limit><limit>10</limit> gives limit -> [5, 10]. Each name is passed through
     * RESTTranslatorUtil.denormalizedName after its prefix is stripped.
     */
    private void populateQueryParams(Element templateNode, Map<String, List<String>> paramMap) {

        NodeList nl = templateNode.getChildNodes();

        for (int i=0; i < nl.getLength(); i++) {

            Node n = nl.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element child = (Element) n;
                String name = getSimpleName(child);
                String value = getElementValue(child);
                name = RESTTranslatorUtil.denormalizedName(name);
                List<String> values = paramMap.get(name);
                if (values == null) {
                    values = new LinkedList<String>();
                    paramMap.put(name, values);
                }
                values.add(value);
            }
        }
    }

    /**
     * Unlike query parameters, names are not denormalized, and a repeated name overwrites the
     * earlier one, so the last value wins.
     */
    private void populateTemplateParams(Element templateNode, Map<String, String> paramMap) {

        NodeList nl = templateNode.getChildNodes();

        for (int i=0; i < nl.getLength(); i++) {

            Node n = nl.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element child = (Element) n;
                String name = getSimpleName(child);
                String value = getElementValue(child);
                paramMap.put(name, value);
            }
        }
    }

    /**
     * Looks only at StandardHTTPHeaders and CustomHTTPHeaders groups, matched without regard to
     * case, and ignores every other child. Each element inside a group becomes a header through
     * RESTUtil.buildHeader and is recorded in headersfromMapper. The four named headers go to
     * skippedHeaders, and every other header is added to the wrapped message.
     */
    private void populateHeaders(Element headersNode) {

        NodeList nl = headersNode.getChildNodes();

        for (int i=0; i < nl.getLength(); i++) {

            Node stdCustHeader = nl.item(i);
            if (stdCustHeader.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element headerElem = (Element) stdCustHeader;
                String name = getSimpleName(headerElem);
                if ("StandardHTTPHeaders".equalsIgnoreCase(name) || "CustomHTTPHeaders".equalsIgnoreCase(name)) {
                    NodeList headerList = headerElem.getChildNodes();
                    for (int j=0; j < headerList.getLength(); j++) {
                        Node header = headerList.item(j);
                        if (header.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            Element hdr = (Element) header;
                            String headerName =  getSimpleName(hdr);
                            String value = getElementValue(hdr); 
                            MessageHeader msgHeader = RESTUtil.buildHeader(headerName, value);
                            headersfromMapper.add(msgHeader);
                            // Authorization, Accept, Content-Type and Content-Length are not passed on
                            if (RESTConstants.Header.AUTHORIZATION.getName().equals(msgHeader.getHeaderName())) {
                                skippedHeaders.add(msgHeader);
                            } else if (RESTConstants.Header.ACCEPT.getName().equals(msgHeader.getHeaderName())) {
                                skippedHeaders.add(msgHeader);                            
                            } else if (RESTConstants.Header.CONTENT_TYPE.getName().equals(msgHeader.getHeaderName())) {
                                skippedHeaders.add(msgHeader);                                                            
                            } else if (RESTConstants.Header.CONTENT_LENGTH.getName().equals(msgHeader.getHeaderName())) {
                                skippedHeaders.add(msgHeader);                                                                                        
                            } else {
                                // Any header not in the four excluded names is added to the
                                // wrapped message and so goes out with the request.
                                this.addMessageHeader(msgHeader);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Drops the "prefix:" part of the tag. For example, ns1:QueryParameters with prefix ns1 gives
     * substring(4) = QueryParameters, and a tag with no prefix is returned unchanged.
     */
    private String getSimpleName(Element el) {

        String prefix = el.getPrefix();
        String name = el.getTagName();
        if (prefix != null) {
            name = name.substring(prefix.length() + 1);
        }
        return  name;
    }


    /**
     * Returns only the first TEXT_NODE child. If the text is split across several nodes, only the
     * first piece is returned. An element with no text child, including one whose content is only
     * a CDATA section or child elements, yields "".
     */
    private String getElementValue(Element child) {
        if (child.hasChildNodes()) {
            NodeList nl = child.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE)
                    return n.getNodeValue();
            }
        }
        return "";
    }

    /**
     * The two maps are created before any early return, so the parameter getters are non-null even
     * for non-XML or empty payloads. An XML payload must be a Document or an Element; anything
     * else fails the cast.
     */
    private void initRestParameters() throws CloudInvocationException {
        
        queryParams = new LinkedHashMap<String, List<String>>();
        templateParams = new HashMap<String, String>();
        
        if (cloudMessage.getPayloadMessageType() != MessageType.XML) {
            return;
        }

        Object payload = cloudMessage.getMessagePayload();
        Element element = payload instanceof Document ? ((Document) payload).getDocumentElement() : (Element) payload;

        if (element == null) {
            return;
        }

        NodeList nl = element.getChildNodes();

        // The wrapper element itself is dropped as well; the payload becomes a freshly created
        // document.
        if (nl.getLength() == 0) { // no child nodes: use an empty document as payload
            
            cloudMessage.setMessagePayload(CloudAdapterUtil.createNewDocument());
            return;
        }

        // Clearing the payload first means it stays null if no body element is found, and if
        // several unrecognised elements are present, the last one wins. For example, children
        // ConnectivityProperties, QueryParameters and order leave order as the payload.
        cloudMessage.setMessagePayload(null);

            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    Element child = (Element) n;
                    String simpleName = getSimpleName(child);
                    // These four names are compared with exact case, unlike the header group names
                    // in populateHeaders.
                    if ("ConnectivityProperties".equals(simpleName)) {
                        populateConnectivityProperties(child);
                    } else if (simpleName.equals("QueryParameters")) {
                        populateQueryParams(child, queryParams);
                    } else if (simpleName.equals("TemplateParameters")) {
                        populateTemplateParams(child, templateParams);
                    } else if (simpleName.equals("HTTPHeaders")) {
                        populateHeaders(child);
                    } else {
                        cloudMessage.setMessagePayload(n);
                    }
                }
            }
    }
    
    /**
     * Parses the status read from the properties. A recognised code such as "404" becomes the
     * status. A missing or non-numeric value makes parseInt throw: the value is printed to
     * standard output and the status keeps its earlier value, 200 by default.
     */
    private void populateConnectivityProperties(Element child) {
        connectivityProperties = new RESTCloudConnectivityProperties(child);
        String httpStatus = connectivityProperties.getHttpStatus();
        try { 
            int status = Integer.parseInt(httpStatus);
            if (ResponseStatus.fromStatusCode(status) != null) {
                this.setStatus(status);
            }
         } catch (Exception e) {
             System.out.println(httpStatus);
             System.out.println("--> not a valid http status code.");
             //ignore it
         }
    }
        
    

    /**
     * From here on, payload, header, property and attachment methods pass straight through to the
     * wrapped message without extra logic.
     */
    public void setMessagePayload(Object payload) {
        cloudMessage.setMessagePayload(payload);
    }

    public MessageType getPayloadMessageType() {
        return cloudMessage.getPayloadMessageType();
    }

    public Object getMessagePayload() {
        return cloudMessage.getMessagePayload();
    }

    public List<MessageHeader> getHeaders() {
        return cloudMessage.getHeaders();
    }

    public void setPayloadMessageType(MessageType payloadType) {
        cloudMessage.setPayloadMessageType(payloadType);
    }

    public void addMessageHeader(MessageHeader header) {
        cloudMessage.addMessageHeader(header);
    }

    public MessageHeader removeMessageHeader(String name) {
        return cloudMessage.removeMessageHeader(name);
    }

    public Map<String, String> getMessageProperties() {
        return cloudMessage.getMessageProperties();
    }

    public void setProperties(Map<String, String> properties) {
        cloudMessage.setProperties(properties);
    }

    public void addAllHeaders(List<MessageHeader> messageHeaders) {
        cloudMessage.addAllHeaders(messageHeaders);
    }


    public Document getMessagePayloadAsDocument() throws CloudInvocationException {
        return cloudMessage.getMessagePayloadAsDocument();
    }

    public boolean isWrapRestResponseWithinOperationNode() {
        return wrapRestResponseWithinOperationNode;
    }

    public void setWrapRestResponseWithinOperationNode(boolean wrapRestResponseWithinOperationNode) {
        this.wrapRestResponseWithinOperationNode = wrapRestResponseWithinOperationNode;
    }

    public Map<String, Attachment> getAttachments() {
        return cloudMessage.getAttachments();
    }

    public void setAttachments(Map<String, Attachment> attachments) {
        cloudMessage.setAttachments(attachments);
    }

    /**
     * Callers can use this list to see which incoming headers were deliberately left off the
     * wrapped message.
     */
    public List<MessageHeader> getSkippedHeaders() {
        return skippedHeaders;
    }
    
    public boolean isUpdateEndpoint() {
        return updateEndpoint;
    }
    
    public void setUpdateEndpoint(boolean updateEndpoint) {
        this.updateEndpoint = updateEndpoint;
    }
    
    /**
     * Renders each APPLICATION or PROTOCOL header as  -H "name:value", using the local part of the
     * qualified name, and omits headers with other targets. Authorization, password (any case) and
     * names that CloudAdapterUtil.isSensitiveRequestHeader accepts are masked with asterisks. For
     * example, Accept=application/json becomes  -H "Accept:application/json". Unmasked values must
     * be Strings for the cast to succeed.
     */
    public static String getHeadersAsString(List<MessageHeader> messageHeaderList) {
        StringBuilder sb = new StringBuilder();
        for (MessageHeader messageHeader : messageHeaderList) {
            if(messageHeader.getTarget().equals(MessageHeader.TARGET.APPLICATION)){
                String key = messageHeader.getQualifiedName().getLocalPart();
                if (key.equalsIgnoreCase("Authorization") ||
                    key.equalsIgnoreCase("password") ||                     
                    CloudAdapterUtil.isSensitiveRequestHeader(key)) {
                    sb.append(" -H \"").append(key).append(":").append("**********").append("\"");
                }else{                    
                    sb.append(" -H \"").append(key).append(":").append((String)messageHeader.getValue()).append("\"");
                }
            }else if(messageHeader.getTarget().equals(MessageHeader.TARGET.PROTOCOL)){
                String key = messageHeader.getQualifiedName().getLocalPart();
                if (key.equalsIgnoreCase("Authorization") ||
                    key.equalsIgnoreCase("password") ||                     
                    CloudAdapterUtil.isSensitiveRequestHeader(key)) {
                    sb.append(" -H \"").append(key).append(":").append("**********").append("\"");
                }else{                    
                    sb.append(" -H \"").append(key).append(":").append((String)messageHeader.getValue()).append("\"");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * The method and URI come from the resource passed in, not from this message's method or
     * requestUri fields. The -d part is added only when a payload exists, which also keeps
     * getPayload from seeing a null non-XML payload.
     */
    public String asCurl(RESTEndpoint resource) {
        StringBuilder sb = new StringBuilder();
        sb.append("curl -X " + resource.getRestResource().getMethod() + 
                  " " + resource.getRestResource().getURIBuilder() + 
                  RESTCloudMessage.getHeadersAsString(this.getHeaders()));
        if (this.getMessagePayload() != null) {
            sb.append(" -d '" + getPayload() + "'");
        }
            
        return sb.toString();
    }
    
    /**
     * An XML payload is pretty-printed as a document, and any failure returns "". Any other
     * payload type must be a byte array, which is decoded as UTF-8.
     */
    public String getPayload() {
        if (this.getPayloadMessageType().equals(MessageType.XML)) {
            try {
                return CloudAdapterUtil.printXML(this.getMessagePayloadAsDocument());
            } catch (Exception e) {
                return "";
            }
            
        } else {
            try {
                return new String((byte[])this.getMessagePayload(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }            
        }
    }

    /**
     * The diagnostic context is stored on this wrapper only and is not passed to the wrapped
     * message.
     */
    @Override
    public DiagnosticContext getDiagnosticContext() {
        return diagnosticContext;
    }

    @Override
    public void setDiagnosticContext(DiagnosticContext context) {
        this.diagnosticContext = context;
        
    }

    
    /**
     * @return the requestedOperation
     */
    public String getRequestedOperation() {
        return requestedOperation;
    }

    /**
     * @param requestedOperation the requestedOperation to set
     */
    public void setRequestedOperation(String requestedOperation) {
        this.requestedOperation = requestedOperation;
    }

    /**
     * method, requestUri, requestRelativeUri and requestPath are only stored and returned here;
     * this class sets none of them itself and asCurl does not read them.
     */
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getRequestRelativeUri() {
        return requestRelativeUri;
    }

    public void setRequestRelativeUri(String requestRelativeUri) {
        this.requestRelativeUri = requestRelativeUri;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }
}
