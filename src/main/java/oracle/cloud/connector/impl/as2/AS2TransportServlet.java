/*
 * Receives inbound HTTP requests for an AS2 endpoint and either answers a metadata URI with an
 * HTML description or turns the request body into a binary cloud message, dispatches it to the
 * integration, and writes any reply back. The service method drives the flow in order: quiesce and
 * authorization checks, verb and URL validation, propagation-context and instance-id setup,
 * message creation, dispatch, response writing, and then post-response work handed to a
 * WorkManager. Each exit from service calls send() on the FutureServletResponse, and its finally
 * block clears thread-bound DMS state and reports timing and success to the activity stream.
 */
package oracle.cloud.connector.impl.as2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.wsdl.Definition;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.PostResponseHandler;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.CountingInputStream;
import oracle.cloud.connector.impl.HTTPErrorResolver;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.filter.bodylength.InvalidContentLengthException;
import oracle.cloud.connector.impl.rest.CloudAttachmentManager;
import oracle.cloud.connector.impl.rest.RESTRequestValidator;
import oracle.cloud.connector.impl.soap.BaseTransportServlet;
import oracle.security.jps.util.SubjectUtil;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.api.exception.SystemQuiescedException;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.cloud.CloudAdapterResiliencyManagerImpl;
import oracle.tip.adapter.cloud.SuiteUtilInvoker;

import org.w3c.dom.Node;

import weblogic.servlet.FutureServletResponse;

/**
 * Helpers called without a qualifier, such as getEndpointContext, getMessageReceiver,
 * handleException and the diagnostics and instance-id methods, come from BaseTransportServlet,
 * because this class declares no enclosing scope of its own.
 */
public class AS2TransportServlet extends BaseTransportServlet {

  /**
   * Handles the transport message request.
   *
   * @param request  ServletRequest - Handles the http Post method.
   * @param response ServletResponse -  Handles the transport message response.
   * @throws IOException if any error in streaming the http response
   */
  public void service(HttpServletRequest request, final FutureServletResponse response) throws IOException, ServletException {
    
    CloudAdapterLoggingService logger = null;    
    HttpServletResponseWrapper responseWrapper = null;
    CloudAdapterEndpointContext endpointCtx = null;
    OracleMessageListener listener = null;
    final String operationName = null;
    
    // The start time is kept so the finally block can report the elapsed milliseconds, including
    // on early returns and failures.
    long t = System.currentTimeMillis();
    boolean errorOccured = false;
    CloudMessage cloudRequestMessage = null;
    ActivityStreamContext activityStreamContext = new ActivityStreamContext();
    try {
      // Error responses go through this wrapper, so each sendError override also calls send() on
      // the FutureServletResponse. Without that, an error written through the wrapper would not be
      // dispatched to the client.
      responseWrapper = new HttpServletResponseWrapper(response) {
        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int)
         */
        @Override
        public void sendError(int i) throws IOException {
          super.sendError(i);
          ((FutureServletResponse)getResponse()).send();
        }
  
        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int, java.lang.String)
         */
        @Override
        public void sendError(int i, String string) throws IOException {
          super.sendError(i, string);
          ((FutureServletResponse)getResponse()).send();
        }
      };
      // A quiesced system is rejected before any work is done. The exception goes to the catch
      // block below, which turns it into an error response through handleException.
      if (CloudAdapterResiliencyManagerImpl.getSingletonInstance().isQuiesced()) {
        throw new SystemQuiescedException("System is Quiesced");
      }

      isUserAuthorized(SubjectUtil.getCurrentSubject());

      logger = getMessageReceiver(request).getLogger();
      printRequest(logger, request);
      
      String ct = request.getContentType();
      String encoding = CloudAdapterUtil.getCharSetEncoding(ct);
      String reqMediaType = CloudAdapterUtil.getMediaTypeFromContentType(ct);

      // With no charset parameter in the Content-Type, the encoding falls back to UTF-8. For
      // example, "application/pkcs7-mime" yields no charset, so "utf-8" is used.
      if (encoding == null)
        encoding = "utf-8";

      if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
        logger.logDebug(
            "[*AS2TransportServlet*] entered for [" + request.getServletPath() + "], content-type is " + ct + ", request media-type is " +
            reqMediaType + ", encoding = " + encoding);

      endpointCtx = getEndpointContext(request);
      final CloudInvocationContext cloudInvocationContext = endpointCtx.getCloudInvocationContext();

      listener = endpointCtx.getMessageListener();
      Map cloudOperationProps = cloudInvocationContext.getCloudOperationProperties();
      String requestURI = request.getRequestURI();
      // The relative URI is derived from the request URI and the invocation context. It decides
      // between the metadata page and normal message processing.
      AS2Configuration resourceConfig = new AS2Configuration(requestURI, cloudInvocationContext);
      String reqRelativeUri = resourceConfig.getRelativeURI();
      if (isMetadataUri(reqRelativeUri)) {
        AS2MetadataGenerator metadataGenerator = new AS2MetadataGenerator(resourceConfig);
        responseWrapper.getOutputStream().write(metadataGenerator.generateHtmlDescription().getBytes());
        responseWrapper.setContentType("text/html");
      } else {
        // A non-null RESTError means the verb or URL did not match the operation. The status
        // starts at 400 and becomes 405 only when the validator reports a wrong method, in which
        // case the configured HttpVerb is sent back in an Allowed-Method header.
        HTTPErrorResolver.RESTError error = validateRequest(request, cloudInvocationContext);
        if (error != null) {
          activityStreamContext.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);          
          if (error.getStatusCode() == HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
              activityStreamContext.setStatusCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
              responseWrapper.addHeader("Allowed-Method", (String)cloudInvocationContext.getCloudOperationProperties().get("HttpVerb"));
          }
          // The error body is flushed, the future response is sent, and the method returns early.
          // The outer finally still runs, so cleanup and metrics happen with errorOccured left
          // false.
          error.getResponse(request, responseWrapper, null).flushBuffer();
          response.send();
          return;
        }

        unsetExecutionContext();
        // The order matters: the propagation header is restored and the instance id established
        // before the request message is built. createRequestMessage uses the first result, and
        // processRequest uses the second to decide whether attachments are deleted.
        boolean restorePropagationContextHeader = restorePropagationContextHeader(logger, request);
        boolean isInstanceIdEstablishedByInbound = establishInstanceId(logger);

        cloudRequestMessage = createRequestMessage(request, reqMediaType, restorePropagationContextHeader, logger);
        RESTCloudMessage cloudResponseMessage = 
             (RESTCloudMessage)processRequest(request, cloudRequestMessage, logger, reqMediaType, encoding, listener, isInstanceIdEstablishedByInbound);
        // processRequest may return null, and then no body, status or headers from a reply are
        // written.
        if (cloudResponseMessage != null)
          writeCloudMessageOverHttp(responseWrapper, cloudResponseMessage, activityStreamContext, cloudOperationProps, logger);
      }
      setInstanceIdResponseHeader(responseWrapper, logger);
      response.send();
      // Post-response handling runs only after send(), so any PostResponseHandler work happens
      // after the client already has its response.
      postResponseProcessing(cloudRequestMessage, endpointCtx);
    } catch (Exception e) {
      errorOccured = true;
      if (logger != null)
        logger.logError("Was unable to process AS2 Request for " + _serviceRef +" due to: " + e.getMessage(), e);
      try {
        // handleException is used only while nothing has been committed yet. Once headers or body
        // have gone out, an error status can no longer be written, and the finally block just
        // sends what exists.
        if (!response.isCommitted())
        {
          _soaLogger.fine("calling sendError");
          handleException(request, response, responseWrapper, activityStreamContext, e);
        }
      } finally {
        setInstanceIdResponseHeader(responseWrapper, logger);
        response.send();
      }
    } finally {
      try {
        // VFS instance-id cleanup runs only for synchronous operations. Its failures are logged
        // rather than rethrown, so they do not replace the original outcome, and the nested
        // finally always clears the DMS context.
        if ((endpointCtx != null) && (CloudAdapterUtil.isOperationSync(endpointCtx, operationName)))
          cleanupInstanceIdFolderFromVFS(logger);
      } catch (Exception ex) {
        if (logger != null)
          logger.logError("Encountered issues while cleaning up InstanceId folder from VFS." + ex.getMessage(), ex);
      } finally {
        unsetAllFromDMSContext(logger);
      }
      // The elapsed time and the success flag are recorded on every path, including the
      // validation-error return and the exception path.
      t = System.currentTimeMillis() - t;
      activityStreamContext.setEndpointInvocationTime(t);
      activityStreamContext.setInvocationSuccessful(!errorOccured);
      emitTimeElapsedMetric(activityStreamContext, listener);
      _soaLogger.fine("-HttpTransportServlet.service - done");
    }
  }

 
  /**
   * checks for the parent context propagation header, if found restores the
   * propagation context correlation properties
   * @param request
   */
  private boolean restorePropagationContextHeader(CloudAdapterLoggingService logger, HttpServletRequest request) {

    // Returns true only when the parent-context header is present and non-empty. Only then are its
    // correlation properties restored, and only then does createRequestMessage copy the
    // propagation properties onto the message.
    boolean status = false;
    String parentContextHeaderValue = 
      request.getHeader("X-Oracle-IntegrationSuite-Parent-Ctx");
    
    if (parentContextHeaderValue != null && parentContextHeaderValue.length() > 0) {      
      logger.logDebug("[AS2TransportServlet] propagationHeader added");                  
      SuiteUtilInvoker.restoreSuiteParentContextCorrelationProperties(parentContextHeaderValue);
      status = true;
    } else {
      logger.logDebug("[AS2TransportServlet] propagationHeader not found");      
    }  
    
    return status;
  }    
  
  /**
   * Checks the request method and request URI against the operation described by the invocation
   * context. Returns null when both are accepted.
   */
  private HTTPErrorResolver.RESTError validateRequest(HttpServletRequest request, CloudInvocationContext cloudInvocationContext) {
    RESTRequestValidator as2validator = new RESTRequestValidator(cloudInvocationContext);
    as2validator.setHttpMethod(request.getMethod());
    as2validator.setRequestURL(request.getRequestURI());
    return as2validator.validate();
  }

  /**
   * 
   * @param httpServletRequest
   * @param cloudRequestMessage
   * @param logger
   * @param reqMediaType 
   * @param encoding 
   * @return
   * @throws Exception
   */
  private CloudMessage processRequest(HttpServletRequest httpServletRequest, final CloudMessage cloudRequestMessage, CloudAdapterLoggingService logger, String reqMediaType, String encoding, final OracleMessageListener listener, boolean isInstanceIdEstablishedByInbound)
      throws Exception {

    // Declared outside the try so the catch block can add the response payload to diagnostics if
    // dispatch produced one before a later step failed.
    CloudMessage cloudResponseMessage = null;
    boolean invokedByOICFlow = false;
    try {
      if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
        logger.logDebug("[AS2TransportServlet] processRequest invoked with media type  as [" + reqMediaType + "]");

      boolean isInboundSecurityPolicyDisabled = getMessageReceiver(httpServletRequest).isInboundSecurityPolicyDisabled();
      invokedByOICFlow = isInvokedByOICFlow(httpServletRequest);
      // Full inbound diagnostics and the curl-form request payload are captured here only at DEBUG
      // level. Otherwise they are captured in the catch block, and only when a failure occurs.
      initInboundDiagnostics(cloudRequestMessage);

      if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
        captureInboundDiagnostics(httpServletRequest, getEndpointContext(httpServletRequest).getCloudInvocationContext(), logger, cloudRequestMessage);
        setRequestMessageToDiagnosticContext(httpServletRequest,getEndpointContext(httpServletRequest).getCloudInvocationContext(), (RESTCloudMessage)cloudRequestMessage);        
      }

      // When the inbound security policy is disabled, the message is dispatched as the default
      // user. Otherwise it is dispatched under the caller's current identity.
      if (isInboundSecurityPolicyDisabled) {
        cloudResponseMessage = getCloudResponseMessageExecutedAsDefaultUser(httpServletRequest, logger, cloudRequestMessage);
      } else {
        cloudResponseMessage = dispatchInboundMessage(httpServletRequest, cloudRequestMessage);
      }
      // Inbound attachments are removed from VFS only for synchronous operations whose instance id
      // was not established by this inbound call.
      if (isOperationSync(httpServletRequest) && !isInstanceIdEstablishedByInbound)
        CloudAttachmentManager.deleteInboundAttachmentsFromVFS(cloudRequestMessage, logger);
      return cloudResponseMessage;
    } catch (Exception e) {
      try {
        CloudInvocationContext cic = getEndpointContext(httpServletRequest).getCloudInvocationContext();                
        DiagnosticContext ctx = cloudRequestMessage.getDiagnosticContext();
        // Diagnostics are logged once per message: only when a diagnostic context exists, nothing
        // was logged yet and the receiver allows logging, after which the logged flag is set.
        if (ctx != null && !ctx.isInboundDiagnosticsLogged() &&  getMessageReceiver(httpServletRequest).canLog()) {
           captureInboundDiagnostics(httpServletRequest, cic, logger, cloudRequestMessage);
           ctx.setInboundRequestPayload(CloudAdapterUtil.truncatePayload(asCurl(httpServletRequest, (RESTCloudMessage)cloudRequestMessage)));
          if (cloudResponseMessage != null) {
            ctx.setInboundResponsePayload(CloudAdapterUtil.truncatePayload(((RESTCloudMessage)cloudResponseMessage).getPayload()));
          }
          ctx.logInboundDiagnostics(3);
          ctx.setInboundDiagnosticsLogged(true);
        }
      } catch (Exception de) {
        if (logger != null) {
          logger.logError(e.getLocalizedMessage());
          logger.logWarning(null, e);
        }
      }
      // The original exception is always rethrown, even when capturing diagnostics fails, so
      // service still sees the real cause.
      throw e;
    } finally {
      // The message length is recorded in finally, so it happens on success and failure alike, but
      // only when the request did not come from an OIC flow.
      if (!invokedByOICFlow) {
        recordMessageLengthIfNotDone(cloudRequestMessage, httpServletRequest.getPathInfo(), listener);
      }
    }
  }

  /**
   * Synchronous or not is decided from the integration WSDL of the endpoint's invocation context,
   * not from the request itself.
   */
  private boolean isOperationSync(HttpServletRequest httpServletRequest) throws Exception {
    CloudAdapterEndpointContext endpointCtx = getEndpointContext(httpServletRequest);
    CloudInvocationContext cloudInvocationContext = endpointCtx.getCloudInvocationContext();
    Definition definition = cloudInvocationContext.getIntegrationWSDL();
    return oracle.tip.adapter.cloud.CloudAdapterUtil.isOperationSync(definition);
  }
  /**
   * Sets the request, rendered as a curl command, as inbound request payload
   * of the diagnostic context.
   * @param httpServletRequest
   * @param cic
   * @param cloudRequestMessage
   */
  public void setRequestMessageToDiagnosticContext(HttpServletRequest httpServletRequest, CloudInvocationContext cic, RESTCloudMessage cloudRequestMessage) {
    // Any exception is ignored here, so building the diagnostic payload can never fail the request
    // that is being served.
    try {        
      DiagnosticContext ctx = cloudRequestMessage.getDiagnosticContext();
      if (ctx != null) {
        ctx.setInboundRequestPayload(CloudAdapterUtil.truncatePayload(asCurl(httpServletRequest, cloudRequestMessage)));       
      }
    } catch (Exception e) {
    }        
  }


  /**
   * Renders the request as a curl command line for diagnostics.
   * @param httpServletRequest
   * @param message
   * @return
   */
  public String asCurl(HttpServletRequest httpServletRequest, RESTCloudMessage message) {
    StringBuilder sb = new StringBuilder();
    // Produces one line of the form curl -X METHOD URL followed by the headers, each rendered with
    // -H.
    sb.append("curl -X " + httpServletRequest.getMethod() + " " + httpServletRequest.getRequestURL().toString() + " " + getHeadersAsString(httpServletRequest, "-H"));
    // The -d part is added only when a payload object is present, and the payload text is wrapped
    // in single quotes.
    if (message.getMessagePayload() != null) {
      sb.append(" -d '" + message.getPayload() + "'");      
    }
    return sb.toString();
  }

  /**
   *
   * @param responseWrapper
   * @param cloudResponseMessage
   * @param activityStreamContext
   * @throws IOException
   */
  public void writeCloudMessageOverHttp(final HttpServletResponseWrapper responseWrapper,
                                        RESTCloudMessage cloudResponseMessage, ActivityStreamContext activityStreamContext, Map cloudOperationProps, CloudAdapterLoggingService logger) throws IOException {
    
    Object restPayload = cloudResponseMessage.getMessagePayload();
    MessageType messageType = cloudResponseMessage.getPayloadMessageType();
    byte[] responsePayload = null;
    // Only XML, BINARY and JSON are converted. For any other type responsePayload stays null and
    // no body is written below.
    if (messageType == MessageType.XML) {
      responsePayload = CloudAdapterUtil.getDomAsBytes((Node)restPayload, null);
    } else if (messageType == MessageType.BINARY || messageType == MessageType.JSON) {
      responsePayload = (byte[])restPayload;
    }
    // Headers and status are set before the body is written, because writing to the output stream
    // can commit the response, and after that headers and status are fixed.
    setHttpResponseHeaders(cloudResponseMessage, responseWrapper, cloudOperationProps);
    responseWrapper.setStatus(cloudResponseMessage.getStatus());

    // The activity stream records the status returned by the integration, not a status chosen by
    // the servlet.
    if (activityStreamContext != null)
      activityStreamContext.setStatusCode(cloudResponseMessage.getStatus());
    if (responsePayload != null)
      responseWrapper.getOutputStream().write(responsePayload);
    
  }

  public CloudMessage createRequestMessage(HttpServletRequest httpServletRequest, String reqMediaType, boolean restorePropagationContextHeader, CloudAdapterLoggingService logger)
      throws Exception {

    CloudMessage cloudRequestMessage = null;
    RESTCloudMessage restCloudMessage = null;    
    String requestContentType = httpServletRequest.getContentType();
    // When CommonUtils.isNull reports the content type as missing, nothing is read and null is
    // returned. service then passes that null on to processRequest.
    if (!CommonUtils.isNull(requestContentType)) {
      boolean invokedByOICFlow = false;

      if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
        logger.logDebug("[AS2TransportServlet] createRequestMessage invoked with media type  as [" + reqMediaType + "]");

      invokedByOICFlow = isInvokedByOICFlow(httpServletRequest);
      logger.logDebug("[AS2TransportServlet] invokedByOICFlow => " + invokedByOICFlow);
      
      // getContentLength returns -1 when the length is unknown, so such requests pass this check.
      // The size is then limited only by the counting stream set up in getBodyAsBytes.
      long contentLength = httpServletRequest.getContentLength();
      int maxLength = CloudAdapterUtil.getMaximumBodySizeConfiguredForStructuredPayload();
      
      cloudRequestMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.BINARY, null);
      restCloudMessage = new RESTCloudMessage(cloudRequestMessage);
      byte[] value = null;
      try {
        // Declared lengths over the limit are rejected before any body is read. For example, a
        // maximum of 1000 and a Content-Length of 1500 throws InvalidContentLengthException, which
        // is logged and rethrown to service.
        if (contentLength > maxLength) {
          throw new InvalidContentLengthException(maxLength, contentLength);
        }
        value = getBodyAsBytes(httpServletRequest, new Integer(maxLength));
      } catch (InvalidContentLengthException e) {
        logger.logError("[InboundHttpCloudMessageHelper] AS2 Body Exceed Max Length (bytes): " + maxLength);
        logger.logError("Content too Large : " + contentLength + ", Max : " + maxLength + ",  Rejecting request on : " + httpServletRequest.getRequestURL());
        throw e;
      }

      if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
        logger.logDebug("[AS2TransportServlet] createRequestMessage added payload [" + new String(value, "UTF-8") + "]");

      Enumeration headerNames = httpServletRequest.getHeaderNames();
      if (headerNames != null) {
        while (headerNames.hasMoreElements()) {
          String headerName = (String)headerNames.nextElement();
          String headerVal = httpServletRequest.getHeader(headerName);
          // A header name without a value is copied with an empty string, so each request header
          // name ends up on the message.
          if (headerVal == null)
            headerVal = "";
          restCloudMessage.addMessageHeader(CloudAdapterUtil.buildHeader(headerName, headerVal));
        }   
      }
      restCloudMessage.setMessagePayload(value);   
      // The payload type is always BINARY, whatever the Content-Type says, so AS2 bodies are
      // passed on as unparsed bytes.
      restCloudMessage.setPayloadMessageType(MessageType.BINARY);
      if (restorePropagationContextHeader) {
        CloudAdapterUtil.setPropagationProperties(restCloudMessage);
      }
    }
    return restCloudMessage;
  }


    public static byte[] getBodyAsBytes(HttpServletRequest request, Integer maxLength) throws IOException {
        /*
          * this utility method treat bodytext as bytes
         */
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The body is copied in chunks of up to 1024 bytes into an in-memory buffer. The whole
        // body is therefore held in memory before it is returned.
        byte[] b = new byte[1024];
        InputStream inputStream = null;

        try {
            inputStream = request.getInputStream();

            // A non-null maxLength wraps the request stream in a CountingInputStream with that
            // limit. A null maxLength reads the raw stream.
            if (maxLength != null) {
                inputStream = new CountingInputStream(inputStream, maxLength.intValue());
            }

            if (inputStream != null) {
                int bytesRead = -1;

                // The loop ends as soon as read returns zero or -1. An empty body therefore yields
                // a zero-length array, not null.
                while ((bytesRead = inputStream.read(b)) > 0) {
                    bos.write(b, 0, bytesRead);
                }
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            // The stream is closed in finally, on success and on error. A failure while closing is
            // rethrown to the caller.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    throw ex;
                }
            }
        }

        return bos.toByteArray();
    }

  /**
   * Set Response Headers to given response wrapper
   *
   * @param cloudResponseMessage
   * @param responseWrapper
   */
  private void setHttpResponseHeaders(RESTCloudMessage cloudResponseMessage,
      HttpServletResponseWrapper responseWrapper, Map cloudOperationProps) {
    String contentTypeHeader = null;
    Iterator<MessageHeader> messageHeaders = cloudResponseMessage.getHeaders().iterator();
    while (messageHeaders.hasNext()) {
      MessageHeader currentHeader = messageHeaders.next();
      String headerName = currentHeader.getHeaderName();
      Object headerValue = currentHeader.getValue();
      // Headers with a null value are skipped. The check for a Content-Type header is an exact,
      // case-sensitive name match, so a header named "content-type" is added but is not counted as
      // one.
      if (headerValue != null) {
        String value = headerValue.toString();
        responseWrapper.addHeader(headerName, value);
        if (headerName.equals("Content-Type")) {
          contentTypeHeader = value;
        }
      }
    }
    
    /*
     * if content-type was not provided, fill it i.e. from adapter endpoint  
     */
    if (CommonUtils.isNull(contentTypeHeader)) {
      String responseMediaType = (String) cloudOperationProps.get("ResponseMediaType");
      if (!CommonUtils.isNull(responseMediaType)) {
        responseWrapper.addHeader("Content-Type", responseMediaType);        
      }
    }
  }  

  private void postResponseProcessing(CloudMessage cloudRequestMessage, CloudAdapterEndpointContext endpointCtx) throws Exception {
    final CloudAdapterLoggingService logger = endpointCtx.getLogger();
    logger.logInfo("Entering postResponseProcessing method ");
    final SOAPMessageReceiver messageReceiver =  endpointCtx.getSOAPMessageReceiver();
    // Nothing is scheduled when the receiver has no PostResponseHandler. Otherwise the handler
    // runs on a WorkManager thread, so the request thread does not wait for it.
    final PostResponseHandler prh = messageReceiver.getPostResponseHandler();
    if (prh != null) {
        logger.logInfo("PostResponseHandler exist for "+messageReceiver);
        WorkManager wm = endpointCtx.getWorkManager();
        // Exceptions thrown by the handler are caught and logged inside run(), so they never reach
        // service. An exception from startWork itself does propagate to the caller.
        wm.startWork(new Work() {
            @Override
            public void release() {
            }

            @Override
            public void run() {
                try {
                    logger.logInfo("Starting Worker for PostResponseHandler ...");
                    prh.postProcessing(cloudRequestMessage);
                    logger.logInfo("Work completed for PostResponseHandler ");
                } catch (Exception e) {
                    logger.logError(e.getMessage(), e);
                }
            }
        });
    }
    logger.logInfo("Exiting postResponseProcessing method ");
  }

  private boolean isMetadataUri(final String rel) {
    // Matching ignores case and accepts one optional trailing slash. "/Metadata/" matches, while
    // "/metadata/x" and "metadata" do not.
    return (("/metadata".equalsIgnoreCase(rel)) || ("/metadata/".equalsIgnoreCase(rel)));
  }
  
}
