/*
 * Converts an inbound HTTP servlet request into a RESTCloudMessage for one REST trigger operation,
 * and writes a RESTCloudMessage back as the HTTP response. createRequestMessage first builds the
 * message from the body shape: multipart, binary stored as an attachment and referenced by key, or
 * plain. It then adds query, template, payload, header and connectivity data, and finally records
 * a payload length. Operation properties, looked up by operation name through a multi-resource
 * facade or taken from the invocation context, control header copying, DTD handling and binary and
 * multipart behaviour in both directions. writeCloudMessageOverHttp extracts the response body by
 * message type, sets headers, status and encoding, then writes the body, with a per-request
 * PayloadLengthTracker keeping the first positive length reported while the request is read.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.uri.UriTemplate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudAdapterLoggingService.Level;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.CloudRuntimeConstants;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.AttachmentImpl;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.cloud.connector.impl.rest.multipart.MultipartConfigurator;
import oracle.cloud.connector.impl.rest.multipart.MultipartContent;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;
import oracle.tip.adapter.api.AttachmentManager;
import oracle.tip.adapter.api.AttachmentManagerFactory;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Each instance is bound to one endpoint context and one operation name fixed at construction, and
 * every operation-property lookup goes through getCloudOperationProperties.
 */
public class InboundHttpCloudMessageHelper {
    private String operationName;
    private CloudAdapterEndpointContext endpointCtx;
    private RESTTransportServlet restTransportServlet;
    private MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade;
    /**
     * Read once in the constructor and used for multipart handling, while setHeadersOnCloudMessage
     * and getCloudOperationProperties re-read the context from endpointCtx on each call.
     */
    private CloudInvocationContext cloudInvocationContext; 
    /**
     * Operation property key; only when its value is exactly "true" are XML request bodies parsed
     * with DTDs ignored.
     */
    private final String IGNORE_DTD="IgnoreDTD";

    public InboundHttpCloudMessageHelper(RESTTransportServlet restTransportServlet, CloudAdapterEndpointContext endpointCtx, String opName) {
        this.endpointCtx=endpointCtx;
        this.operationName=opName;
        this.restTransportServlet=restTransportServlet;
        this.cloudInvocationContext=this.endpointCtx.getCloudInvocationContext(); 
        // The facade wraps the same context so that REST operation properties can be resolved by
        // operation name when one is set.
        this.cloudInvocationContextFacade =
           new MultiResourceCloudInvocationContextFacade(this.cloudInvocationContext);
    }
    
    /**
     * Builds the request message in a fixed order: pick the message shape from the Content-Type,
     * then attach query params, template params, payload, headers, operation name and connectivity
     * data. setHttpRequestPayload runs after the shape is chosen because, for multipart XML, it
     * reparses the payload bytes the multipart branch already set.
     */
    public CloudMessage createRequestMessage(HttpServletRequest httpServletRequest, 
                                             String reqMediaType,
                                             String encoding,
                                             boolean isInstanceIdEstablishedByInbound,
                                             CloudAdapterLoggingService logger,
                                             boolean invokedByOICFlow) throws Exception {
	    CloudMessage cloudRequestMessage = null;
        RESTCloudMessage restCloudMessage = null;
        // Shared by every step that reads the body; the multipart and binary branches set it
        // first, so the later setHttpRequestPayload call cannot overwrite their positive value.
        PayloadLengthTracker payloadLengthTracker=new PayloadLengthTracker();
        String requestContentType = httpServletRequest.getContentType();
        // A request with no Content-Type falls through to an empty JSON message; its payload and
        // message type are decided later by setHttpRequestPayload.
        if(!CommonUtils.isNull(requestContentType)) {
            if (RESTUtil.isMultipartContentType(requestContentType)) {
            	//the request has multipart content in the body
                MultipartConfigurator multipartConfigurator = new MultipartConfigurator();
                // Returns null when the multipart request carries no parts, which the else branch
                // below handles.
                MultipartContent multipartContent =  multipartConfigurator.getMultipartContentFromRequest(httpServletRequest, encoding, isInstanceIdEstablishedByInbound, logger, cloudInvocationContext);
                if (multipartContent != null) {
                    int multipartEffectiveLength = multipartContent.getEffectiveLength();
                    // The query string counts toward the tracked size, e.g. a multipart effective
                    // length of 500 with query "id=7" (4 characters) gives 504.
                    multipartEffectiveLength+= getQueryParameterLength(httpServletRequest);
                    payloadLengthTracker.setLength(multipartEffectiveLength);
                    Map<String, Attachment> attachments = multipartContent.getAttachments();
	    			cloudRequestMessage = CloudMessageFactory.newInstance().
				    createCloudMessage(MessageType.JSON, attachments);
                    restCloudMessage = new RESTCloudMessage(cloudRequestMessage);
                    // For endpoints configured as an HTML form the message payload is the parsed
                    // form data; otherwise it is the multipart body payload.
                    if (multipartConfigurator.isEndpointConfiguredForHtmlForm(this.getCloudOperationProperties())) {
                        restCloudMessage.setMessagePayload(multipartContent.getFormData());
                    } else {
                        restCloudMessage.setMessagePayload(multipartContent.getPayload());
                    }
                } else { //even if there are multipart headers in the request, the request could be totally blank
                    cloudRequestMessage=CloudMessageFactory.newInstance().
                        createCloudMessage(MessageType.JSON, null);
                    restCloudMessage=new RESTCloudMessage(cloudRequestMessage);
                }
            } else if (RESTUtil.isRequestBinary(this.getCloudOperationProperties())) {
                //check if the flow is set up as a binary trigger. If not then pick the content type
                Attachment attachment=getBinaryContentAsAttachmentFromRequest(httpServletRequest, 
                                                                              encoding, 
                                                                              logger,
                                                                              payloadLengthTracker);
                // The binary body is kept as an attachment under its part name; the XML payload
                // built below carries only the attachment key.
                Map<String, Attachment> attachments = new HashMap<String, Attachment>();
                attachments.put(attachment.getPartName(), attachment);
                cloudRequestMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML, attachments);
                restCloudMessage = new RESTCloudMessage(cloudRequestMessage);
                
                // The payload document gets a single streamReference element in the binary types
                // namespace, whose text is the key returned by the attachment store, so downstream
                // steps resolve the bytes through that key.
                Element attachmentKeyFieldElement = restCloudMessage.getMessagePayloadAsDocument().createElementNS("http://xmlns.oracle.com/cloud/ics/binary/v1/types", "streamReference");
                attachmentKeyFieldElement.appendChild(restCloudMessage.getMessagePayloadAsDocument().createTextNode(attachment.getAttachmentKey()));
                restCloudMessage.getMessagePayloadAsDocument().appendChild(attachmentKeyFieldElement);                
            }
            
            else { 
                // Any other content type starts as an empty JSON message; setHttpRequestPayload
                // later sets the real payload and may change the message type to XML or MAP.
                cloudRequestMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.JSON);
                restCloudMessage = new RESTCloudMessage(cloudRequestMessage);
            }
        } else {
            cloudRequestMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.JSON);
            restCloudMessage = new RESTCloudMessage(cloudRequestMessage);
        }
        String queryString=httpServletRequest.getQueryString();
        String relativeURI=httpServletRequest.getPathInfo();
        if(logger.isLevel(Level.DEBUG))                       
            logger.logDebug("[InboundHttpCloudMessageHelper] createRequestMessage invoked for ["
                + httpServletRequest.getRequestURL() + "], relative-uri [" 
                + relativeURI + "] with query parameters [" + queryString + "]");
        // Without a query string no query params are set on the message; otherwise the string is
        // parsed as UTF-8 form data into a list of values per name.
        if(queryString != null) {
            Map<String, java.util.List<String>> queryMap =
                RESTUtil.parseFormData("UTF-8", queryString);
            if(logger.isLevel(Level.DEBUG))
                logger.logDebug("[InboundHttpCloudMessageHelper] createRequestMessage setting query map [" + queryMap + "]");
            restCloudMessage.setQueryParams(queryMap);
        }
        // Template params come from matching the path info against the operation's ResourceURI; a
        // null or empty path info leaves them unset.
        setTemplateParamsOnCloudMessage(httpServletRequest, restCloudMessage, relativeURI, logger);
        //setup the message payload
        setHttpRequestPayload(httpServletRequest, logger, 
                              restCloudMessage, reqMediaType, 
                              encoding,payloadLengthTracker);
        //set the headers from the request
        setHeadersOnCloudMessage(httpServletRequest, restCloudMessage);
        // Set after payload and headers but before the connectivity properties; the operation name
        // is the one given at construction, not derived from the request.
        restCloudMessage.setRequestedOperation(operationName);        
        
        //set the connectivity properties from the request
        setConnectivityProperties(httpServletRequest, restCloudMessage);
        //set the message length on the cloud message
        if(!invokedByOICFlow)
          CloudAdapterUtil.setMessageLengthProperty(restCloudMessage, payloadLengthTracker.getLength()<=0? 1: payloadLengthTracker.getLength());
        else {
          // Calls from an OIC flow skip recording the length; other callers record the tracker
          // value, or 1 when it never became positive, e.g. a body-less GET with no query string.
          if(logger.isLevel(Level.DEBUG))
            logger.logDebug("[InboundHttpCloudMessageHelper] will not record message length for  ["
              + httpServletRequest.getRequestURL() + "]");
        }
        return restCloudMessage;
    }
    
    /**
     * Copies the HTTP method, context path, path info and full request URL onto the message,
     * creating an empty properties map first when the message has none.
     */
    private void setConnectivityProperties(HttpServletRequest httpServletRequest, RESTCloudMessage restCloudMessage) {
       Map<String, String> messageProperties = restCloudMessage.getMessageProperties();
       if (messageProperties == null) {
           messageProperties = new HashMap<String, String>();
           restCloudMessage.setProperties(messageProperties);
       }
       restCloudMessage.setMethod(httpServletRequest.getMethod());
       // The servlet context path is stored as the request path, and the path info (the part after
       // the servlet mapping) as the relative URI.
       restCloudMessage.setRequestPath(httpServletRequest.getContextPath());
       restCloudMessage.setRequestRelativeUri(httpServletRequest.getPathInfo());
       restCloudMessage.setRequestUri(httpServletRequest.getRequestURL().toString());
    }

    private RESTCloudMessage readAttachementAddToMessagePayload(HttpServletRequest httpServletRequest,
                                                                String encoding,
                                                                CloudAdapterLoggingService logger, PayloadLengthTracker payloadLengthTracker) throws CloudInvocationException {
        Attachment attachment=getBinaryContentAsAttachmentFromRequest(httpServletRequest, 
        																  encoding, 
        																  logger,
        																  payloadLengthTracker);
        Map<String, Attachment> attachments = new HashMap<String, Attachment>();
        attachments.put(attachment.getPartName(), attachment);
        CloudMessage cloudRequestMessage = CloudMessageFactory.newInstance().
            createCloudMessage(MessageType.XML, attachments);
        RESTCloudMessage restCloudMessage = new RESTCloudMessage(cloudRequestMessage);
        Element attachmentKeyFieldElement = restCloudMessage.getMessagePayloadAsDocument().
            createElementNS("http://xmlns.oracle.com/cloud/ics/binary/v1/types",
                             "streamReference");
        attachmentKeyFieldElement.appendChild(restCloudMessage.getMessagePayloadAsDocument().
                                                      createTextNode(attachment.getAttachmentKey()));
        restCloudMessage.getMessagePayloadAsDocument().
            appendChild(attachmentKeyFieldElement);
        return restCloudMessage;
    }
    
    
    /**
     * Stores the whole request body through the AttachmentManager and returns a cloud Attachment
     * holding the store key; when the operation is not a binary request, nothing is read and null
     * is returned.
     */
    private Attachment getBinaryContentAsAttachmentFromRequest(HttpServletRequest httpServletRequest, String encoding, CloudAdapterLoggingService logger, PayloadLengthTracker payloadLengthTracker)
                                                               throws CloudInvocationException {
            Attachment attachment = null;
        ContentType contentType;
        InputStream in = null;
        try {
            // The Content-Type header is parsed with the JavaMail ContentType class so its media
            // type can be passed to the attachment; a parse failure is wrapped below as a
            // CloudInvocationException.
            contentType =new ContentType(httpServletRequest.getHeader("Content-Type"));
            if (RESTUtil.isRequestBinary(this.getCloudOperationProperties())){
                in = httpServletRequest.getInputStream();
                // The recorded length is whatever available() reports on the servlet input stream
                // at this point, and it is set only while the tracker holds no positive value.
                if(in != null && payloadLengthTracker != null)
                  payloadLengthTracker.setLength(in.available());
                // The encoding argument is overridden by the Content-Transfer-Encoding header, and
                // defaults to "binary" when that header is absent.
                encoding=httpServletRequest.getHeader("Content-Transfer-Encoding");
                if(encoding == null) {
                    encoding="binary";
                }
                // A random UUID serves as the attachment file name, so two requests never share a
                // name.
                UUID uuid = UUID.randomUUID();
                String fileName = uuid.toString();
                attachment =
new AttachmentImpl(null, CloudAdapterUtil.getMediaTypeFromContentType(contentType.toString()), 
                                            encoding, fileName, null, null, in);
                oracle.tip.adapter.api.record.Attachment apiAttachment =
                    CloudAdapterUtil.getApiAttachmentForCloudAttachment(attachment);
                AttachmentManager attachmentManager =
                    AttachmentManagerFactory.getAttachmentManager();
                logger.logDebug("Calling storeAttachment", null);
                // The stream is consumed during storeAttachment; it is closed in the finally block
                // only after this call returns.
                String key = attachmentManager.storeAttachment(apiAttachment);
                logger.logDebug("storeAttachment completed", null);
                // The key is written both as an "attachmentKey" property on the stored API
                // attachment and onto the returned cloud attachment, which createRequestMessage
                // puts in the payload.
                apiAttachment.setProperty("attachmentKey", key);
                attachment.setAttachmentKey(key);
                attachmentManager=null;
            }
         } catch (Exception e) {
            if (logger != null){ 
                logger.logError("Unable to process binary request due to: " + e.getMessage(),
                         e);
            }
            // Every failure, including parse and storage errors, is logged when a logger exists
            // and rethrown as a CloudInvocationException wrapping the cause.
            throw new CloudInvocationException(e);
        } finally {
            // Closing happens whether or not storage succeeded; a close failure is only logged so
            // it does not hide the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    if (logger != null)
                logger.logError("Unable to close the binary stream due to: " +
                                e.getMessage(), e);
                }
            }
        }

        return attachment;
    }

    /**
     * Request headers are copied only when the operation property HTTPHeadersAdded is exactly
     * "true"; the servlet then copies the standard and custom headers declared for the operation's
     * request namespace.
     */
    private void setHeadersOnCloudMessage(HttpServletRequest httpServletRequest, RESTCloudMessage restCloudMessage) throws Exception {
        CloudInvocationContext context = endpointCtx.getCloudInvocationContext();
        Map cloudOperationProps = this.getCloudOperationProperties();
        String nameSpace = RESTUtil.getRequestNSForTypes(context, operationName);
        // The map returned for the request namespace is keyed "Standard" and "Custom"; either list
        // may be missing and is passed through as is.
        Map<String, List<String>> reqHeaders = RESTUtil.getListOfHeaders(nameSpace, context);
        List<String> standardHeaders = reqHeaders.get("Standard");
        List<String> customHeaders = reqHeaders.get("Custom");

        String headersAdded = (String) cloudOperationProps.get("HTTPHeadersAdded");
        if ("true".equals(headersAdded)) {
            this.restTransportServlet.addRequestHTTPHeadersToCloudMessage(httpServletRequest, restCloudMessage, standardHeaders, customHeaders);
        }
    }

    /**
     * Sets the message payload and type from the request body according to reqMediaType, and
     * reports a length to the tracker. The length is Content-Length (0 when unknown) plus the
     * query string length, plus the bytes actually read when the body is chunked.
     */
    private void setHttpRequestPayload(HttpServletRequest httpServletRequest, 
    								CloudAdapterLoggingService logger, 
                                   RESTCloudMessage requestCloudMessage,
                                   String reqMediaType,
                                   String encoding,
                                    PayloadLengthTracker payloadLengthTracker)
    throws Exception {
        long contentLength=httpServletRequest.getContentLength();
        boolean chunked=isChunkedTransfer(httpServletRequest);
        // E.g. Content-Length 120 with query "a=1&b=2" gives 127; a chunked request reports -1, so
        // only the query length (7) is counted before the body is read.
        long effectiveLength=contentLength<=0? 0: contentLength;
        effectiveLength+=getQueryParameterLength(httpServletRequest);
          
        
        if(logger.isLevel(Level.DEBUG))                       
            logger.logDebug("[InboundHttpCloudMessageHelper] setHttpRequestPayload called for content length ["
                          + contentLength + "], mediaType = [" + reqMediaType + "]");
        // No body: a JSON media type gets an empty byte payload typed JSON, while any other type
        // keeps the payload already on the message, such as a multipart payload. Only the query
        // length is reported.
        if (contentLength <= 0 && !chunked) {
            if (reqMediaType != null && reqMediaType.indexOf("json") != -1) {
                byte[] value = "".getBytes();
                requestCloudMessage.setMessagePayload(value);
                requestCloudMessage.setPayloadMessageType(MessageType.JSON);
            }
            payloadLengthTracker.setLength(effectiveLength);
            return;
        }
        Map cloudOperationProps = this.getCloudOperationProperties();
        // Binary requests already stored their body as an attachment in createRequestMessage, so
        // nothing more is read here.
        if (RESTUtil.isRequestBinary(cloudOperationProps) == true) {
            return;
        }


        // Any media type containing "json" or "javascript" is read fully as bytes and used as the
        // JSON payload.
        if (reqMediaType.equals("application/json") ||
            reqMediaType.indexOf("json") != -1 || reqMediaType.indexOf("javascript") != -1) {
            byte[] value = RESTUtil.getBodyAsBytes(httpServletRequest);
            // Only for chunked requests does the number of bytes read replace the missing
            // Content-Length, e.g. query length 7 plus a 300-byte body gives 307.
            effectiveLength=chunked? (value!=null? value.length: 0)+effectiveLength : effectiveLength;
            if(logger.isLevel(Level.DEBUG)) {
                logger.logDebug("[InboundHttpCloudMessageHelper] setHttpRequestPayload found json data ["
                 + new String(value) + "]");
            }
            requestCloudMessage.setMessagePayload(value);
            requestCloudMessage.setPayloadMessageType(MessageType.JSON);
            payloadLengthTracker.setLength(effectiveLength);
            return;
        } else if (reqMediaType.equals("application/xml") || reqMediaType.equals("text/xml") ||
            reqMediaType.indexOf("xml") != -1) {
            // Any media type containing "xml" is parsed into a DOM, and its document element
            // becomes the XML payload.
            InputStream is = httpServletRequest.getInputStream();
            Element e = null;
            Reader reader = null;
            try {      
                String ignoreDTD=(String)cloudOperationProps.get(IGNORE_DTD);
                // The body is decoded with the given encoding rather than any charset named in the
                // XML declaration, and the reader is closed in finally whatever happens.
                reader = new InputStreamReader(is, encoding);
                InputSource xml = new InputSource(reader);                
                e = CloudAdapterUtil.parseDocument(xml, "true".equals(ignoreDTD)).getDocumentElement();
                // For chunked bodies the length comes from CloudAdapterUtil.getLength on the
                // request and stream, computed after parsing.
                effectiveLength=chunked? CloudAdapterUtil.getLength(httpServletRequest, is)+effectiveLength : effectiveLength;
                if(logger.isLevel(Level.DEBUG)) {
                    if(e != null) 
                        logger.logDebug("[InboundHttpCloudMessageHelper] setHttpRequestPayload found xml data ["
                                    + CloudAdapterUtil.getDomAsString(e, "UTF-8", true) + "]");
                    else
                        logger.logDebug("[InboundHttpCloudMessageHelper] setHttpRequestPayload xml element is null");
                }
            } catch (Exception e1) {
                // Parse or decoding failures surface as a CloudInvocationException, leaving the
                // message payload unchanged.
                throw new CloudInvocationException(e1);
            } finally {                
                if (reader!=null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        // ignorable
                    }
                }
            }
            payloadLengthTracker.setLength(effectiveLength);
            requestCloudMessage.setMessagePayload(e);
            requestCloudMessage.setPayloadMessageType(MessageType.XML);
            return;
    
        } else if (reqMediaType.equals("application/x-www-form-urlencoded")) {
            // URL-encoded form bodies are read as text, decoded with the given encoding, and
            // stored as a multivalued map typed MAP.
            String httpRequestBody=RESTTransportServlet.getBody(httpServletRequest);
            // For chunked form bodies the added length is the character count of the body string,
            // not its byte count.
            effectiveLength=chunked?(httpRequestBody!=null ? httpRequestBody.length() : 0) + effectiveLength : effectiveLength;
            MultivaluedMap<String, String> formData = RESTUtil.parseURLEncodedData(encoding, httpRequestBody);
            requestCloudMessage.setMessagePayload(formData);
            requestCloudMessage.setPayloadMessageType(MessageType.MAP);
            if(logger.isLevel(Level.DEBUG)) {
                logger.logDebug("[InboundHttpCloudMessageHelper] setHttpRequestPayload found form url data ["
                                   + formData + "]");
            }
            payloadLengthTracker.setLength(effectiveLength);
            return;
        } else if (reqMediaType.startsWith("multipart")) {
            String ignoreDTD=(String)cloudOperationProps.get(IGNORE_DTD);
            String configuredReqMediaType= (String)cloudOperationProps.get("multipartRequestPayloadType");
            // A configured type containing "json" keeps the multipart payload bytes as they are
            // and just marks them JSON.
            if(configuredReqMediaType.indexOf("json") != -1) {
                requestCloudMessage.setPayloadMessageType(MessageType.JSON);
                return;
            } else if (configuredReqMediaType.indexOf("xml") != -1) {
                // For XML the multipart payload set earlier is expected to be a byte array; it is
                // decoded with the given encoding and replaced by its parsed document element.
                InputStream is = new ByteArrayInputStream((byte[])
                                                          requestCloudMessage.getMessagePayload());
                Element e = null;                
                Reader reader = null;
                try {
                    reader=new InputStreamReader(is, encoding);
                    InputSource xml = new InputSource(reader);                
                    e =
CloudAdapterUtil.parseDocument(xml, "true".equals(ignoreDTD)).
                       getDocumentElement();
                } catch (Exception e1) {
                    throw new CloudInvocationException(e1);
                } finally {
                    if(reader != null) {
                       try {
                        reader.close();
                       } catch(IOException e1) {
                        //may be nothing more to do here
                       }
                    }
                }
                requestCloudMessage.setMessagePayload(e);
                requestCloudMessage.setPayloadMessageType(MessageType.XML);
                return;
            }
            else if(configuredReqMediaType.endsWith("form-data")) {
            // in this case just set the message type
            requestCloudMessage.setPayloadMessageType(MessageType.MAP);
            // A configured type ending in "form-data" keeps the form data already set as payload
            // and marks it MAP.
            return; }
        }
        // Reached for media types matching none of the branches above, including multipart with
        // any other configured payload type.
        throw new CloudInvocationException("Unsupported media type in the request " + reqMediaType);
    }

    /**
     * Length in characters of the raw query string, or 0 when the request has none, e.g. "q=abc"
     * gives 5.
     */
    private int getQueryParameterLength(HttpServletRequest servletRequest){
        String queryString=servletRequest.getQueryString();
        return queryString != null ? queryString.length() : 0;
        
    }
        
    /**
     * With no operation name (null or empty per CommonUtils.isNull) the context's own operation
     * properties are used; otherwise the facade returns the properties for that named REST
     * operation.
     */
    public Map getCloudOperationProperties() {
        CloudInvocationContext cloudInvocationContext = endpointCtx.getCloudInvocationContext();
        if (CommonUtils.isNull(this.operationName)) {
            return cloudInvocationContext.getCloudOperationProperties();
        } else {            
            return this.cloudInvocationContextFacade.getRESTOperationProperties(this.operationName);
        }            
        
    }

    /**
     * Fills template parameters by matching the relative URI against the operation's ResourceURI
     * template, e.g. template "/orders/{id}" and path "/orders/42" give {id=42}.
     */
    private void setTemplateParamsOnCloudMessage(HttpServletRequest httpServletRequest,
                                                 RESTCloudMessage restCloudMessage,
                                                 String relativeURI,
                                                 CloudAdapterLoggingService logger)
    throws Exception {
        // Requests that hit the servlet root have no path info, so there is nothing to match.
        if (CommonUtils.isNull(relativeURI)) {
            return;
        }
        Map cloudOperationProps = this.getCloudOperationProperties();
        String resourceURI =
            (String)cloudOperationProps.get("ResourceURI");
        if(logger.isLevel(Level.DEBUG))
            logger.logDebug("[InboundHttpCloudMessageHelper] setTemplateParamsOnCloudMessage resourceURI [" + resourceURI + "]");
        // Without a ResourceURI property no template params are set on the message.
        if (!RESTUtil.isNull(resourceURI)) {
            if(logger.isLevel(Level.DEBUG))
                logger.logDebug("[InboundHttpCloudMessageHelper] setTemplateParamsOnCloudMessage creating template params");
            UriTemplate uriTemplate = new UriTemplate(resourceURI);
            Map<String, String> templateParams = new HashMap<String, String>();
            uriTemplate.match(relativeURI, templateParams);
            restCloudMessage.setTemplateParams(templateParams);
            if(logger.isLevel(Level.DEBUG))            
                logger.logDebug("[InboundHttpCloudMessageHelper] setTemplateParamsOnCloudMessage setting template parameters ["
                              + templateParams + "]");
        }
    }
    
    /**
     * Treats the payload as a fault when its text, decoded with the platform default charset,
     * contains "errorDetails".
     */
    private boolean isFaultResponseMessage(byte[] responsePayload) {
        try {
            // A null array makes this constructor throw a NullPointerException, which the catch
            // turns into false.
            String payload = new String(responsePayload);
            if(CommonUtils.isNull(payload))
                return false;
            else
                return payload.contains("errorDetails");
        } catch (Exception ignorable) {
            //ignore the exception here
            return false;
        }
    }

    /**
     * Matches only the exact, case-sensitive header value "chunked"; any other or missing
     * Transfer-Encoding counts as not chunked.
     */
    private boolean isChunkedTransfer(HttpServletRequest request) {
        String transferEncoding=request.getHeader("Transfer-Encoding");
        return "chunked".equals(transferEncoding);
    }
    public boolean isOperationSync() throws Exception{
        return CloudAdapterUtil.isOperationSync(this.endpointCtx, operationName);        
    }

    /**
     * Renders the request as a curl command line: method, full URL, each header as a -H entry with
     * sensitive values masked, and the payload wrapped in single quotes when one is set.
     */
    public String asCurl(HttpServletRequest httpServletRequest, RESTCloudMessage message) {
        StringBuilder sb=new StringBuilder();
        sb.append("curl -X " + httpServletRequest.getMethod() + " " + httpServletRequest.getRequestURL().toString() + " " + 
                    getHeadersAsString(httpServletRequest, "-H"));
        if(message.getMessagePayload() != null) {
                sb.append(" -d '" + message.getPayload() + "'");
        }
        return sb.toString();
    }

    
    /**
     * Produces one "name : value" line per request header, prefixed with the delimiter and a space
     * when a delimiter is given; an empty string when the container exposes no header names.
     */
    protected static String getHeadersAsString(HttpServletRequest httpServletRequest, String delimiter) {
        StringBuffer sb=new StringBuffer();
        Enumeration<String> requestHeaders=httpServletRequest.getHeaderNames();
        if(requestHeaders != null) {
        String headerName;
        while(requestHeaders.hasMoreElements()){
                headerName=requestHeaders.nextElement();
            String headerVal=null;
            // mask sensitive header values
            if(headerName.equalsIgnoreCase("Authorization") || headerName.equalsIgnoreCase("password") 
                    || CloudAdapterUtil.isSensitiveRequestHeader(headerName)){
                    // Authorization, password (any case) and headers CloudAdapterUtil classes as
                    // sensitive are replaced by a fixed mask instead of their real value.
                    headerVal="**********";
            } else {
                    headerVal=httpServletRequest.getHeader(headerName);
            }
            if (delimiter != null) {
                sb.append(delimiter + " " + headerName+" : "+headerVal +"\n");
            } else {
                sb.append(headerName + " : "+headerVal +"\n");
            }
        }
        }
        return sb.toString();
        
    }

    /**
     * Same as the five-argument form with no activity stream context, so no status code is
     * recorded for auditing.
     */
    public void writeCloudMessageOverHttp(HttpServletResponseWrapper responseWrapper, 
                                          RESTCloudMessage cloudResponseMessage, 
                                          Map cloudOperationProps,
                                          CloudAdapterLoggingService logger) throws IOException, MessagingException {
        this.writeCloudMessageOverHttp(responseWrapper, cloudResponseMessage, null, cloudOperationProps, logger);
    }
    
    /**
     * Writes the response in a fixed order: extract the body bytes or multipart, add headers, set
     * status and UTF-8 encoding, then write to the output stream. Headers and status must be set
     * before the output stream is written, because a committed servlet response ignores later
     * changes.
     */
    public void writeCloudMessageOverHttp(HttpServletResponseWrapper responseWrapper, 
                                          RESTCloudMessage cloudResponseMessage, 
                                          ActivityStreamContext activityStreamContext,
                                          Map cloudOperationProps, 
                                          CloudAdapterLoggingService logger) throws IOException, MessagingException {
        //write the response message over the http response
        Object restPayload = cloudResponseMessage.getMessagePayload();
        MessageType messageType = cloudResponseMessage.getPayloadMessageType();
        byte[] responsePayload = null;
        MimeMultipart mimeMultipart = null;

        //extract the response payload
        try {
            // Multipart responses are built only for success statuses; on an error status the
            // payload is taken by message type like any other response.
            if (RESTUtil.isResponseMultiPart(cloudOperationProps) && RESTUtil.isSuccessStatus(cloudResponseMessage.getStatus())) {
                MultipartConfigurator multipartConfigurator = new MultipartConfigurator();
                mimeMultipart = multipartConfigurator.getMultipartResponse(cloudResponseMessage, cloudOperationProps, logger, this.cloudInvocationContext);
            } else if (messageType == MessageType.JSON) {
                // JSON payloads are expected to be byte arrays, XML payloads DOM nodes and MAP
                // payloads maps; a mismatch raises the ClassCastException handled below.
                responsePayload = (byte[])restPayload;
            } else if (messageType == MessageType.XML) {
                responsePayload = CloudAdapterUtil.getDomAsBytes((Node)restPayload, null);
            } else if (messageType == MessageType.MAP) {
                // Form data is serialised with UTF-8 and encoded to UTF-8 bytes.
                String formData = RESTUtil.formDataToString((Map)restPayload, "UTF-8");
                responsePayload = formData.getBytes("UTF-8");
            }
        } catch (ClassCastException e) {
            // The error is logged with the offending message type and then rethrown unchanged to
            // the caller.
            logger.logError(RESTResourceBundle.getString("rest.response.payload.message.type") + messageType, e);
            throw e;
        }
        

        //set the response headers
        setHttpResponseHeaders(cloudResponseMessage, responseWrapper, cloudOperationProps, logger);

        //set the status code
        responseWrapper.setStatus(cloudResponseMessage.getStatus());
        if (activityStreamContext != null) {
            activityStreamContext.setStatusCode(cloudResponseMessage.getStatus());
        }

        // Set before getOutputStream is used; it applies to the response's character encoding.
        responseWrapper.setCharacterEncoding("UTF-8");
        // Same condition as during extraction, so mimeMultipart was built exactly when this branch
        // runs; a null multipart writes an empty body.
        if (RESTUtil.isResponseMultiPart(cloudOperationProps) && RESTUtil.isSuccessStatus(cloudResponseMessage.getStatus())) {
            if (mimeMultipart != null) {
                String contentType = mimeMultipart.getContentType();
                if (contentType != null) {
                    // CR, LF and tab characters are removed because a multipart content type can
                    // be folded over several lines, which is not valid in a single header value.
                    contentType = contentType.replaceAll("(\\r|\\n|\\t)", "");
                    responseWrapper.addHeader("Content-Type", contentType);
                }
                mimeMultipart.writeTo(responseWrapper.getOutputStream());
                // Attachment streams are closed only after the whole multipart has been written.
                CloudAttachmentManager.closeAttachmentInputStreams(cloudResponseMessage, logger);
            } else {
                responseWrapper.getOutputStream().write(new byte[0]);
            }
        } else if(RESTUtil.isResponseBinary(this.getCloudOperationProperties())) {
            //extract and write the binary data
                if(this.isFaultResponseMessage(responsePayload)) {
                    // A binary trigger whose body contains "errorDetails" sends that error body as
                    // is instead of attachment content.
                    logger.logWarning("Fault response received in a trigger that was supposed to return binary content -.");
                    responseWrapper.getOutputStream().write(responsePayload);
                } else {
                    // Only the first attachment in the map's iteration order is streamed; any
                    // others are not written.
                    Attachment attachment = (Attachment)cloudResponseMessage.getAttachments().values().toArray()[0];
                    int readSize;

                    // Copies the attachment in 20 KB chunks (20 * 1024 = 20480 bytes) so a large
                    // binary never has to sit in memory whole.
                    byte[] buffer = new byte[20 * 1024];

                    if (attachment != null) {
                        OutputStream outputStream = responseWrapper.getOutputStream();
                        // try-with-resources closes the attachment stream even when a write to the
                        // client fails.
                        try (InputStream is = attachment.getInputStream()) {
                            while ((readSize = is.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, readSize);
                            }
                        }
                    }
                }
            } else if (responsePayload != null) {
                // Non-multipart, non-binary responses write the extracted bytes; a message type
                // other than JSON, XML or MAP leaves no bytes, and then no body is written.
                responseWrapper.getOutputStream().write(responsePayload);
            }      
        
    }

    private void setHttpResponseHeaders(RESTCloudMessage cloudResponseMessage, 
                                        HttpServletResponseWrapper responseWrapper, 
                                        Map cloudOperationProps, 
                                        CloudAdapterLoggingService logger) {
        //set the standard and custom http headers
        //this header processing needs to happen in 3 stages.
        //stage 1:  process the headers from the cloud message
        //stage 2:  process the headers from the mappers
        //stage 3:  if the content-type header is not set in stage 1 and stage 2
        //          then take that from the operation's response media type
        
        //stage 1: process headers
        String contentTypeHeader=null;        
        // Every header with a non-null value is added; headers whose value is null are skipped
        // without error.
        Iterator<MessageHeader> messageHeaders = cloudResponseMessage.getHeaders().iterator();
        while (messageHeaders.hasNext()) {
            MessageHeader currentHeader = messageHeaders.next();

            String headerName = currentHeader.getHeaderName();
            Object headerValue = currentHeader.getValue();
            if (headerValue != null) {
                String value = headerValue.toString();
                responseWrapper.addHeader(headerName, value);
                // This match is case-sensitive, so a header named "content-type" is still added
                // but does not stop stages 2 and 3 from adding another.
                if(headerName.equals("Content-Type"))
                    contentTypeHeader=value;                    
                }
            }  
        if(CommonUtils.isNull(contentTypeHeader)) {
            //stage 2: processing of headers from the mapper
            Iterator<MessageHeader> mapperHeaders=cloudResponseMessage.getHeadersfromMapper().iterator();
            // Only the first mapper header is examined, and it is used only when it is a
            // Content-Type header (compared case-insensitively).
            if(mapperHeaders.hasNext()) {
                MessageHeader currentHeader=mapperHeaders.next();
                String headerName=currentHeader.getHeaderName();
                if("Content-Type".equalsIgnoreCase(headerName)) {
                    Object headerValue = currentHeader.getValue();
                    if (headerValue != null) {                        
                        contentTypeHeader =headerValue.toString();                        
                        responseWrapper.addHeader(headerName, contentTypeHeader);
                    }
                }                
         }
            // ResponseMediaType from the operation properties is the last fallback; when it is
            // absent too, no Content-Type is added here.
            if(CommonUtils.isNull(contentTypeHeader)) {
                // stage 3: Set the content type to the operation's
                // response media type
                String responseMediaType =
                    (String)cloudOperationProps.get("ResponseMediaType");
                if (!CommonUtils.isNull(responseMediaType))
                    responseWrapper.addHeader("Content-Type", responseMediaType);
            }
        }
        try {
            long instanceId = CloudAdapterUtil.getInstanceId(logger);
            // The instance id header is added only for a positive id; a failure to obtain it logs
            // a warning and leaves the response otherwise unaffected.
            if (instanceId > 0)
                responseWrapper.addHeader(CloudRuntimeConstants.OICResponseHeaders.x_oracle_ics_instanceId.toString(),
                                              String.valueOf(instanceId));
            } catch (Exception warning) {
            logger.logWarning("Cannot set the instanceId correctly." +
                              warning.getMessage());
        }
        }
    
    
    //helper class that holds the length of the payload that needs to be set on CloudMessage
    //of Instance Tracker
    private static class PayloadLengthTracker{
        /**
         * Starts at -1, meaning no length reported yet.
         */
        private long length;
        PayloadLengthTracker() {
            length=-1;
        }
        
        public long getLength(){
            return this.length;
        }
        
        /**
         * Any value replaces a zero or negative one, e.g. setLength(0) then setLength(127) keeps
         * 127, while a later setLength(500) is ignored once 127 is held.
         */
        public void setLength(long length) {
            //only the first positive length is kept
            if(this.length <= 0 )
                this.length=length;
        }
        
        
    }

}
