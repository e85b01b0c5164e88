/*
 * Serves one HTTP request for an endpoint configured with several resources and verbs. execute
 * builds a resource model, publishes it in the invocation context, and then branches on the
 * request's path info. The branches are an HTML metadata page, a Swagger JSON document, an OpenAPI
 * JSON document, or a real call. For a call it resolves the operation, validates the request,
 * dispatches it through the servlet and writes the reply. processRequest does the dispatch half:
 * it builds the request message, sets up diagnostics, dispatches, and on failure records
 * diagnostics before rethrowing. The constructor captures all shared state in fields, which
 * execute and its helpers read.
 */
package oracle.cloud.connector.impl.rest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.cloud.adapter.rest.MultiResourceValidationException;
import oracle.cloud.adapter.rest.RESTRequestDispatcher;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.HTTPErrorResolver;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.mvrp.RESTResourceModel;
import oracle.cloud.connector.impl.rest.openapi.RESTOpenAPIMetadataBuilder;
import oracle.cloud.connector.impl.rest.openapi.RESTSwaggerMetadataBuilder;
import oracle.cloud.connector.impl.rest.openapi.SwaggerAnalysis;
import oracle.dms.context.ExecutionContext;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.cloud.SuiteUtilInvoker;

import weblogic.servlet.FutureServletResponse;

/**
 * Per-request state is captured at construction; execute and its private helpers work only on
 * these fields and on what they derive from them.
 */
public class RESTTransportServletDelegate {
    private CloudAdapterEndpointContext endpointCtx;
    private CloudInvocationContext cloudInvocationContext;
    /**
     * Raw operation-property map read from the invocation context; the dispatcher uses it to map a
     * path and HTTP method to a configured operation.
     */
    private Map cloudOperationProps;
    private HttpServletRequest request;
    private HttpServletResponseWrapper responseWrapper;
    /**
     * Assigned at the start of execute and also stored in the invocation context under the key
     * "restResourceModel".
     */
    private RESTResourceModel restResourceModel;
    private CloudAdapterLoggingService logger;
    private RESTTransportServlet restTransportServlet;
    /**
     * Null when the five-argument constructor is used; it is only handed on to
     * writeCloudMessageOverHttp.
     */
    private ActivityStreamContext activityStreamContext;

    public RESTTransportServletDelegate(RESTTransportServlet restTransportServlet,
                                        HttpServletRequest request,
                                        HttpServletResponseWrapper responseWrapper,
                                        CloudAdapterEndpointContext endpointCtx,
                                        CloudAdapterLoggingService logger) {
        
        // Same as the full constructor with no activity stream context.
        this(restTransportServlet, request, responseWrapper, null, endpointCtx, logger);
    }

    public RESTTransportServletDelegate(RESTTransportServlet restTransportServlet,
                                        HttpServletRequest request,
                                        HttpServletResponseWrapper responseWrapper,
                                        ActivityStreamContext activityStreamContext,
                                        CloudAdapterEndpointContext endpointCtx,
                                        CloudAdapterLoggingService logger) {
        // endpointCtx must be non-null, since it is dereferenced before any field is assigned.
        this.cloudInvocationContext = endpointCtx.getCloudInvocationContext();
        this.cloudOperationProps = this.cloudInvocationContext.getCloudOperationProperties();
        this.endpointCtx = endpointCtx;
        this.request = request;
        this.responseWrapper = responseWrapper;
        this.logger = logger;
        this.restTransportServlet = restTransportServlet;
        this.activityStreamContext = activityStreamContext;
    }

    /**
     * Returns the resolved operation name. It is null for the metadata, Swagger and OpenAPI
     * branches and when operation lookup fails. It is non-null when the request was dispatched or
     * failed validation.
     */
    public String execute() throws Exception {
        String operationName = null;

        if (logger != null) {
            logger.logDebug("[RESTTransportServletDelegate] Delegate will handle a request for a configuration comprising of mulitple resources and verbs.");
        }

        String requestURI = request.getRequestURI();

        if (logger != null) {
            logger.logDebug("[RESTTransportServletDelegate] requestURI received: " + requestURI);
        }

        // Need to initialize restResourceModel for all types of requests
        this.restResourceModel = new RESTResourceModel(requestURI, cloudInvocationContext);
        // Stored under "restResourceModel" so that code reading the invocation context by that key
        // reaches this model.
        cloudInvocationContext.setContextObject("restResourceModel", restResourceModel);

        String relativeRequestUri = request.getPathInfo();

        // Branches are tried in order against the path info: metadata, then Swagger, then OpenAPI,
        // and anything else is treated as an operation call.
        if (RESTUtil.isMetadataUri(relativeRequestUri)) {
            if (logger != null) {
                logger.logDebug("[RESTTransportServletDelegate] Request received for endpoint metadata. Endpoint metadata in this case will comprise of mulitple resources and verbs.");
            }

            RESTMetadataGenerator restMetadataGenerator = new RESTMetadataGenerator(restResourceModel);
            String html = restMetadataGenerator.generateHtmlResourceModel(cloudInvocationContext);
            // The generated HTML is encoded as UTF-8 and written as raw bytes to the wrapped
            // response.
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            responseWrapper.getOutputStream().write(bytes);
        } else if (RESTUtil.isSwaggerUri(relativeRequestUri)) {
            SwaggerAnalysis swaggerAnalysis = null;
            RESTSwaggerMetadataBuilder swaggerBuilder = null;
            try {
                // A second model is built here and replaces the context object, so the Swagger
                // builder and the context share this instance.
                RESTResourceModel restResourceModel = new RESTResourceModel(requestURI, cloudInvocationContext);
                cloudInvocationContext.setContextObject("restResourceModel", restResourceModel);

                swaggerBuilder = 
 new RESTSwaggerMetadataBuilder(restResourceModel, request.getRequestURL().toString(), cloudInvocationContext);
                String swaggerAsString =
                    swaggerBuilder.showExamples(restTransportServlet.isShowExamplesInOpenAPIDescription(request)).getSwaggerAsString();
                responseWrapper.getOutputStream().write(swaggerAsString.getBytes());
                responseWrapper.setContentType("application/json");
            } finally {
                if (swaggerBuilder != null) {
                    swaggerAnalysis = swaggerBuilder.getSwaggerAnalysis();
                    // Header name to value pairs taken from the builder's analysis; each becomes
                    // one response header.
                    Map<String, String> supportedHeaders =
                        swaggerAnalysis.getSupportedHeaders();

                    // add response header for each header
                    addResponseHeaders(supportedHeaders, responseWrapper);
                }
            }
        }
        else if (RESTUtil.isOpenAPI(relativeRequestUri))
        {
            
            SwaggerAnalysis swaggerAnalysis = null;
            RESTSwaggerMetadataBuilder swaggerBuilder = null;
            try {
                // The return value is dropped; the call runs before this branch builds its
                // resource model.
                cloudInvocationContext.getIntegrationWSDL();
                
                RESTResourceModel restResourceModel =  new RESTResourceModel(requestURI, cloudInvocationContext);
                cloudInvocationContext.setContextObject("restResourceModel", restResourceModel);
                                
                // The Swagger builder comes first because the OpenAPI builder takes it as input
                // and converts its getSwagger() result.
                swaggerBuilder = new RESTSwaggerMetadataBuilder(restResourceModel, request.getRequestURL().toString(), cloudInvocationContext);
                swaggerBuilder.showExamples(restTransportServlet.isShowExamplesInOpenAPIDescription(request));
                RESTOpenAPIMetadataBuilder openAPIMetadataBuilder = new RESTOpenAPIMetadataBuilder(cloudInvocationContext, 
                                                                                                new ArrayList(restResourceModel.getResourceConfigs().values()),
                                                                                                swaggerBuilder);

                openAPIMetadataBuilder.showExamples(restTransportServlet.isShowExamplesInOpenAPIDescription(request));
                // The document version is chosen per request by the servlet.
                openAPIMetadataBuilder.setVersion(restTransportServlet.getVersion(request));
                String swaggerAsString = openAPIMetadataBuilder.toOpenAPIAsString(swaggerBuilder.getSwagger());            
                responseWrapper.getOutputStream().write(swaggerAsString.getBytes());
                responseWrapper.setContentType("application/json");
            } finally {
                if (swaggerBuilder != null) {
                    swaggerAnalysis = swaggerBuilder.getSwaggerAnalysis();
                    Map<String, String> supportedHeaders =
                        swaggerAnalysis.getSupportedHeaders();

                    // add response header for each header
                    addResponseHeaders(supportedHeaders, responseWrapper);
                }
            }
        }
        else {
            // The content type may be null; charset and media type are both derived from it.
            String ct = this.request.getContentType();

            String encoding = CloudAdapterUtil.getCharSetEncoding(ct);
            String reqMediaType = CloudAdapterUtil.getMediaTypeFromContentType(ct);

            // When getCharSetEncoding yields nothing, utf-8 is used, so a body sent without a
            // charset parameter is decoded as utf-8.
            if (encoding == null) {
                encoding = "utf-8";
            }

            if (logger != null) {
                StringBuilder logStmt = new StringBuilder().append("[RESTTransportServletDelegate] processing request : \n").append("Content type : ").append(ct).append("\n").append("Method : ").append(request.getMethod()).append("\n").append("Relative Path : ").append(request.getPathInfo());
                logger.logDebug(logStmt.toString());
            }

            // The dispatcher gets the operation properties and the SDK version read from the
            // invocation context.
            RESTRequestDispatcher requestDispatcher = new RESTRequestDispatcher(cloudOperationProps, logger, CloudAdapterUtil.getSDKVersion(cloudInvocationContext));

            oracle.cloud.connector.impl.HTTPErrorResolver.RESTError error = null;

            String allowedMethods = null;
            try {
                // The operation is resolved from path info and HTTP method; on success
                // operationName is set before validation runs.
                operationName = requestDispatcher.getOperationName(request.getPathInfo(), this.request.getMethod(), true);
                if (logger != null) {
                   logger.logDebug(new StringBuilder().append("[RESTTransportServletDelegate] ")
                                                       .append("A request for configured operation [")
                                                       .append(operationName).append("] ")
                                                       .append("is ")
                                                       .append("received.")
                                                       .toString());
                }
            } catch (MultiResourceValidationException mrve) {
                // On lookup failure operationName stays null. The error carries the exception's
                // code and message, and its allowed methods are kept for a 405 reply.
                if (logger != null) {
                    logger.logError("[RESTTransportServletDelegate] An operation matching the request could not be located. Please review the endpoint configuration.", mrve);
                }
                error = HTTPErrorResolver.RESTError.newInstance(mrve.getErrorCode(), mrve.getErrorMessage());
                allowedMethods = mrve.getAllowedMethods();
            }

            // Validation runs only when lookup succeeded, so the validator always receives a
            // resolved operation name.
            if (error == null) {
                error = validateRequest(this.request, reqMediaType, cloudInvocationContext, operationName);
            }

            if (error != null) {
                if (logger != null) {
                    logger.logError("[RESTTransportServletDelegate] Incoming request is not valid. " + error.getMessage());
                }
                
                // A 405 reply gets an extra header listing the methods reported by the lookup
                // failure.
                if (error.getStatusCode() == 405) {
                    this.responseWrapper.addHeader("Allowed-Method", allowedMethods);
                }

                // The error response is written and flushed, and the method returns without
                // dispatching anything.
                error.getResponse(this.request, this.responseWrapper, null).flushBuffer();

                return operationName;
            }

            if (logger != null) {
              logger.logDebug("[RESTTransportServletDelegate] Incoming request is for operation [" + operationName + "]");
            }

            // Any execution context still active on this thread is deactivated before the request
            // message is built and dispatched.
            ExecutionContext ec = ExecutionContext.get();
            if (ec.isActive()) {
              ExecutionContext.deactivateContext();
            }

            // Must run before processRequest, whose request message receives propagation
            // properties only when this returns true.
            boolean restorePropagationContextHeader = restorePropagationContextHeader(logger, this.request);
            
            // The result is passed into message creation and also decides whether inbound
            // attachments are deleted after a synchronous call.
            boolean isInstanceIdEstablishedByInbound = restTransportServlet.establishInstanceId(logger);

            // processRequest returns a CloudMessage; the cast expects a RESTCloudMessage or null.
            RESTCloudMessage cloudResponseMessage = 
 (RESTCloudMessage)processRequest(this.request, this.logger, reqMediaType, encoding, isInstanceIdEstablishedByInbound, operationName, restorePropagationContextHeader);
            // A second helper for the same operation supplies the operation properties and writes
            // the reply.
            InboundHttpCloudMessageHelper httpCloudMessageHelper = new InboundHttpCloudMessageHelper(restTransportServlet, endpointCtx, operationName);

            Map restCloudOperationProperties = 
 httpCloudMessageHelper.getCloudOperationProperties();
            // The cast requires the wrapped response to be a FutureServletResponse, or a
            // ClassCastException is thrown.
            FutureServletResponse response = (FutureServletResponse)responseWrapper.getResponse();
            
            CorsConfigurator corsConfigurator = new CorsConfigurator(this.request, response, restCloudOperationProperties, logger);
            // CORS headers are added only when configured for this operation, and before the body
            // is written.
            if (corsConfigurator.isConfigured()) {
                corsConfigurator.addHeaders();
            }

            // When dispatch produced no response message, this method writes nothing further.
            if (cloudResponseMessage != null) {
                httpCloudMessageHelper.writeCloudMessageOverHttp(responseWrapper, 
                                                                 cloudResponseMessage, 
                                                                 activityStreamContext,
                                                                 restCloudOperationProperties, logger);
            }
        }
        return operationName;
    }
    
    /**
     * addHeader keeps any existing values under the same name, so each entry adds a value rather
     * than replacing one.
     */
    private void addResponseHeaders(Map<String, String> headers, HttpServletResponseWrapper responseWrapper) {
        for (String headerName : headers.keySet()) {
            responseWrapper.addHeader(headerName, headers.get(headerName));
        }
        
    }

    /**
     * Builds the request message, applies propagation properties and diagnostics, dispatches
     * through the servlet, and returns the servlet's response message. On any exception it records
     * inbound diagnostics once, if payload logging is allowed, and rethrows the original
     * exception.
     */
    private CloudMessage processRequest(HttpServletRequest httpServletRequest, 
                                        CloudAdapterLoggingService logger, 
                                        String reqMediaType, 
                                        String encoding, boolean isInstanceIdEstablishedByInbound, String operationName, boolean restorePropagationContextHeader) throws Exception {

      CloudMessage cloudRequestMessage = null;
      CloudMessage cloudResponseMessage = null;
      InboundHttpCloudMessageHelper httpCloudMessageHelper = null;
      
      try {
          // logger is dereferenced without a null check, so this path requires a non-null logger.
          if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("[RESTTransportServletDelegate] processRequest invoked with media type  as [" + reqMediaType + "]");
          }   
       
              httpCloudMessageHelper = 
                      new InboundHttpCloudMessageHelper(restTransportServlet, endpointCtx, operationName);

              // True only when the flow header is exactly "1".
              boolean invokedByOICFlow = isInvokedByOICFlow(httpServletRequest);
              if(logger != null) {
                logger.logDebug("[RESTTransportServletDelegate] invokedByOICFlow => " + invokedByOICFlow);
              }
              //Create request message
                  cloudRequestMessage = 
 httpCloudMessageHelper.createRequestMessage(httpServletRequest, reqMediaType, encoding, isInstanceIdEstablishedByInbound, logger, invokedByOICFlow);

                  // Propagation properties are copied onto the message only when the
                  // parent-context header was found and restored earlier.
                  if(restorePropagationContextHeader)
                  {
                      CloudAdapterUtil.setPropagationProperties(cloudRequestMessage);
                  }
            
                   //Instantiate DiagnosticContext
                   restTransportServlet.initInboundDiagnostics(cloudRequestMessage);         
                   //if service level is DEBUG capture request headers, request & response attachments
                   if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                     // Request headers and attachments are captured into diagnostics only at DEBUG
                     // level.
                     restTransportServlet.captureInboundDiagnostics(httpServletRequest, 
                                                                    cloudInvocationContext, 
                                                                    logger, 
                                                                    cloudRequestMessage);
                     restTransportServlet.setRequestMessageToDiagnosticContext(httpServletRequest, 
                                                                               cloudInvocationContext, 
                                                                               (RESTCloudMessage)cloudRequestMessage);
                   }

                  //Dispatch message 
                   cloudResponseMessage = 
 restTransportServlet.dispatchInboundMessage(httpServletRequest, cloudRequestMessage);
                   //Delete inbound attachments from VFS
      if(httpCloudMessageHelper.isOperationSync() && !isInstanceIdEstablishedByInbound)
      
      {
         // Inbound attachments are removed only for synchronous operations whose instance id was
         // not established by the inbound side.
         CloudAttachmentManager.deleteInboundAttachmentsFromVFS(cloudRequestMessage, logger);
           }
      return cloudResponseMessage;
      }

      catch (Exception e) {
          // Diagnostic recording sits in its own try so that a failure there is only logged and
          // the original exception e is still rethrown.
          try {
              DiagnosticContext ctx = cloudRequestMessage.getDiagnosticContext();
             if (ctx != null && 
                 !ctx.isInboundDiagnosticsLogged()) {
               // All diagnostic capture in this block is gated on payload logging being allowed.
               if (CloudAdapterUtil.canLogPayload()) {
                       restTransportServlet.captureInboundDiagnostics(httpServletRequest, 
                                                                      cloudInvocationContext, 
                                                                      logger, 
                                                                      cloudRequestMessage);
                       if (httpCloudMessageHelper != null) {
                           // The request is recorded in curl form built from the servlet request
                           // and the request message.
                           ctx.setInboundRequestPayload(httpCloudMessageHelper.asCurl(httpServletRequest, 
                                                                                  (RESTCloudMessage)cloudRequestMessage));
                       }

                       if (cloudResponseMessage != null) {
                           ctx.setInboundResponsePayload(((RESTCloudMessage)cloudRequestMessage).getPayload());
                       }
                       ctx.logInboundDiagnostics(3);
                       ctx.setInboundDiagnosticsLogged(true);
               }                  
             }
          } catch (Exception de) {
              // The original exception e is logged here, not the diagnostic failure de.
              if (logger != null) {
                  logger.logError(e.getLocalizedMessage());
                  logger.logWarning(null, e);
              }
          }


      // The caller always sees the exception raised during processing.
      throw e;
    }
  
  }

    /**
     * Returns true only when the parent-context header is present and non-empty; the correlation
     * properties are restored from its value first. An empty header value counts as absent. logger
     * must be non-null.
     */
    private boolean restorePropagationContextHeader(CloudAdapterLoggingService logger, HttpServletRequest request)
    {
        boolean status = false;
        
        String parentContextHeaderValue = request.getHeader("X-Oracle-IntegrationSuite-Parent-Ctx");
        if ((parentContextHeaderValue != null) && (parentContextHeaderValue.length() > 0)) {
        logger.logDebug("[RESTTransportServlet] propagationHeader added");
        SuiteUtilInvoker.restoreSuiteParentContextCorrelationProperties(parentContextHeaderValue);
        status = true;
        } else {
        logger.logDebug("[RESTTransportServlet] propagationHeader not found");
        }
        
        return status;
    }

    /**
     * A null request, a missing header or any value other than "1" (for example "true") yields
     * false.
     */
    boolean isInvokedByOICFlow(HttpServletRequest request)
    {
        if( request != null) {
            String oicFlowHeader = request.getHeader("X-Oracle-OIC-Flow");
            if(logger != null) {
                logger.logDebug("OIC Flow Header => " + oicFlowHeader);
            }
            return "1".equals(oicFlowHeader);
        }
        return false;
    }
    
    /**
     * Configures the validator with method, request media type, Accept header, request URI and
     * query string. execute treats a null result as a valid request.
     */
    private HTTPErrorResolver.RESTError validateRequest(HttpServletRequest request,
                                                        String reqMediaType,
                                                        CloudInvocationContext cloudInvocationContext,
                                                        String operationName) {
        RESTRequestValidator validator = new RESTRequestValidator(cloudInvocationContext, operationName);
        validator.setHttpMethod(request.getMethod());
        validator.setRequestMediaType(reqMediaType);
        validator.setAcceptMediaType(request.getHeader("Accept"));
        validator.setRequestURL(request.getRequestURI());
        validator.setQueryString(request.getQueryString());

        return validator.validate();
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; a missing or other TEST_MODE
     * value returns null.
     */
    private String getBaseAddress(CloudInvocationContext cloudInvocationContext) {
      String test_mode = (String) cloudInvocationContext.getContextObject("TEST_MODE");
      if (Boolean.valueOf(test_mode)) {
          return "http://devhost.example:7003";
      } else {
         return null ;
      }  
    }
}
