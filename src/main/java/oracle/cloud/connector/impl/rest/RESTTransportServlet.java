/*
 * Handles inbound HTTP requests for a REST endpoint of the cloud adapter on WebLogic's
 * FutureServletResponse, where nothing reaches the client until send() is called. service first
 * checks the quiesce state and the caller's subject, then resolves the endpoint context. It
 * answers configured CORS OPTIONS requests directly. It then either hands endpoints with multiple
 * resources and verbs to RESTTransportServletDelegate, or, for a single resource, serves HTML
 * metadata, a Swagger or OpenAPI description, or validates the request and dispatches it through
 * processRequest. Exceptions become responses through handleException. The outer finally cleans
 * the instance-id folder for synchronous operations, clears the DMS context and records elapsed
 * time and success on the ActivityStreamContext.
 */
package oracle.cloud.connector.impl.rest;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.wsdl.Definition;

import oracle.cloud.connector.api.AdapterInspectedRemoteApplicationException;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.HTTPErrorResolver;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceUtil;
import oracle.cloud.connector.impl.rest.openapi.RESTOpenAPIMetadataBuilder;
import oracle.cloud.connector.impl.rest.openapi.RESTSwaggerMetadataBuilder;
import oracle.cloud.connector.impl.rest.openapi.SwaggerAnalysis;
import oracle.cloud.connector.impl.soap.BaseTransportServlet;
import oracle.security.jps.util.SubjectUtil;
import oracle.soa.rest.converters.RESTConverterException;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.api.exception.SystemQuiescedException;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.cloud.CloudAdapterResiliencyManagerImpl;
import oracle.tip.adapter.cloud.SuiteUtilInvoker;

import weblogic.servlet.FutureServletResponse;

/**
 * Relies on BaseTransportServlet for getEndpointContext, getMessageReceiver, handleException,
 * dispatchInboundMessage and the instance-id helpers; its own fields are only constant strings, so
 * one instance can serve concurrent requests through the local variables of service.
 */
public class RESTTransportServlet extends BaseTransportServlet {

    private final String OPTIONS = "OPTIONS";
    private final String ACCESS_ORIGIN = "Access-Control-Allow-Origin";
    private final String ACCESS_METHODS = "Access-Control-Allow-Methods";
    private final String ACCESS_HEADERS = "Access-Control-Allow-Headers";
    private final String CONTENT_TYPE = "Content-Type";
    private final String REQ_MEDIA_TYPE = "RequestMediaType";


    private final String ORIGIN = "Origin";
    private final String IGNORE_DTD = "IgnoreDTD";

    /**
     * Every exit path has to end in response.send(), because the future response is otherwise left
     * pending. The OPTIONS and validation-error returns call it themselves, the success path calls
     * it at the end of the try, and the catch calls it in a finally so that a failure inside
     * handleException still releases the response.
     */
    public void service(HttpServletRequest request, FutureServletResponse response) throws IOException, ServletException {
        CloudAdapterLoggingService logger = null;
        // Status 500 as a string, used as the error code of exceptions raised when building the
        // Swagger or OpenAPI description fails.
        String internalServerError = Integer.toString(500);
        HttpServletResponseWrapper responseWrapper = null;
        CloudAdapterEndpointContext endpointCtx = null;
        OracleMessageListener listener = null;
        String operationName = null;
        //start recording the time here
        long startTime = System.currentTimeMillis();
        // Set only in the catch below. The OPTIONS and validation-error early returns leave it
        // false, so they are recorded as successful invocations.
        boolean errorOccured = false;
        // Created before the try so the finally can record timing even when setup fails before an
        // endpoint is resolved.
        ActivityStreamContext activityStreamContext = new ActivityStreamContext();
        try {
            // Wraps the future response so that sendError, once it has set the error status, sends
            // the underlying response at once instead of leaving it waiting for a later send().
            responseWrapper = new HttpServletResponseWrapper(response) {
                @Override
                public void sendError(int i) throws IOException {
                    super.sendError(i);
                    ((FutureServletResponse)getResponse()).send();
                }

                @Override
                public void sendError(int i, String s) throws IOException {
                    super.sendError(i, s);
                    ((FutureServletResponse)getResponse()).send();
                }
            };

            // Checked before authorization and logging, so a quiesced system rejects the request
            // through the catch and handleException without touching the endpoint.
            if (CloudAdapterResiliencyManagerImpl.getSingletonInstance().isQuiesced()) {
                throw new SystemQuiescedException("System is Quiesced");
            }
            // Runs before the logger is obtained, so an exception thrown here or by the quiesce
            // check reaches the catch with logger still null and is not logged there.
            isUserAuthorized(SubjectUtil.getCurrentSubject());
            logger = getMessageReceiver(request).getLogger();

            printRequest(logger, request);

            String ct = request.getContentType();
            // When the Content-Type has no charset, getCharSetEncoding yields null and the request
            // body is read as utf-8 by the fallback below.
            String encoding = CloudAdapterUtil.getCharSetEncoding(ct);
            String reqMediaType = CloudAdapterUtil.getMediaTypeFromContentType(ct);

            if (encoding == null) {
                encoding = "utf-8";
            }

            if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                logger.logDebug("[*RESTTransportServlet*] entered for [" + request.getServletPath()
                        + "], content-type is " + ct
                        + ", request media-type is " + reqMediaType
                        + ", encoding = " + encoding);
            }

            endpointCtx = getEndpointContext(request);
            CloudInvocationContext cloudInvocationContext
                    = endpointCtx.getCloudInvocationContext();

            listener = endpointCtx.getMessageListener();

            // Raw property map of the operation; the keys read here are "HTTPHeadersAdded" and
            // "HttpVerb", and it also decides the MVRP path.
            Map cloudOperationProps = cloudInvocationContext.getCloudOperationProperties();

            /**
             * Setup and initialize the CorsConfigurator based on the outcome of MVRP check.
             */
            CorsConfigurator corsConfigurator = null;

            // MVRPCorsConfigurator also receives the invocation context. The same
            // multipleVerbsResourcesConfigured check is repeated below to choose the dispatch
            // path, so the two branches stay consistent.
            if (MultiResourceUtil.multipleVerbsResourcesConfigured(cloudOperationProps)){

               //Set the MVRPConfigurator object
                corsConfigurator = new MVRPCorsConfigurator(request, response,
                                                            cloudOperationProps,
                                                            logger,
                                                            cloudInvocationContext);

            } else {
                //Set the CorsConfigurator object.
               corsConfigurator = new CorsConfigurator(request, response,
                                                      cloudOperationProps,
                                                      logger);
            }

             /**
             * Answer a configured CORS OPTIONS request directly with the CORS headers.
             */
            if (corsConfigurator.isConfiguredOptionsRequest()){
                // A configured preflight returns 200 with only the CORS headers, before any
                // validation, dispatch or instance-id header. The outer finally still runs and
                // records the timing.
                corsConfigurator.addHeadersForOptionsRequest();
                response.setStatus(200);
                response.send();
                return;
            }
            if (MultiResourceUtil.multipleVerbsResourcesConfigured(cloudOperationProps)) {

                if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                    logger.logDebug("[*RESTTransportServlet*] Multiple resources and verbs are configured for this endpoint.");
                }


                // The delegate writes through the wrapper rather than the raw response and returns
                // the operation name. The finally passes that name to isOperationSync; on the
                // single-resource path operationName stays null.
                RESTTransportServletDelegate multipleResourcesDelegate =
                                                  new RESTTransportServletDelegate(this,
                                                                                    request,
                                                                                    responseWrapper,
                                                                                    activityStreamContext,
                                                                                    endpointCtx,
                                                                                    logger);

               operationName =   multipleResourcesDelegate.execute();


            } else {


                String requestURI = request.getRequestURI();
                // The configuration resolved from the request URI gives the relative URI that
                // picks one of four outcomes: HTML metadata, Swagger, OpenAPI or a normal service
                // call.
                RESTConfiguration resourceConfig = RESTConfiguration.getInstance(requestURI, cloudInvocationContext);

                String reqRelativeUri = resourceConfig.getRuntimeConfiguration().getRelativeURI();

                if (RESTUtil.isMetadataUri(reqRelativeUri)) {
                    // When HTTPHeadersAdded is "true", the HTML description is generated with the
                    // invocation context; otherwise the no-argument form is used.
                    // String.getBytes() here encodes with the platform default charset.
                    String headersAdded = (String )cloudOperationProps.get("HTTPHeadersAdded");
                    RESTMetadataGenerator metadataGenerator = new RESTMetadataGenerator(resourceConfig);
                    if ("true".equals(headersAdded)) {
                        String description = metadataGenerator.generateHtmlDescription(endpointCtx.getCloudInvocationContext());
                        byte[] bytes = description.getBytes();
                        responseWrapper.getOutputStream().write(bytes);
                    } else {
                        responseWrapper.getOutputStream().write(metadataGenerator.generateHtmlDescription()
                                                                       .getBytes());
                    }
                    responseWrapper.setContentType("text/html");

                } else if (RESTUtil.isSwaggerUri(reqRelativeUri)) {

                    SwaggerAnalysis swaggerAnalysis = null;
                    RESTSwaggerMetadataBuilder builder = null;
                    try {
                        // The builder receives the full request URL, so the generated description
                        // is built against the address the client actually called.
                        builder = new RESTSwaggerMetadataBuilder(resourceConfig, request.getRequestURL().toString(), cloudInvocationContext);
                        // Examples are included only when the query string has withExamples=true;
                        // see isShowExamplesInOpenAPIDescription.
                        String str = builder.showExamples(isShowExamplesInOpenAPIDescription(request)).getSwaggerAsString();
                        responseWrapper.getOutputStream().write(str.getBytes());
                        responseWrapper.setContentType("application/json");

                    } catch (RESTConverterException rce) {
                        // A conversion failure becomes an
                        // AdapterInspectedRemoteApplicationException with error code "500", which
                        // the outer catch hands to handleException.
                        AdapterInspectedRemoteApplicationException airae =
                            new AdapterInspectedRemoteApplicationException(null, rce.getMessage(), false);
                        airae.setErrorCode(internalServerError);
                        throw airae;

                    } finally {
                        // Runs even when conversion failed, so the supported headers still go on
                        // the error response. It is skipped only if the builder constructor itself
                        // threw and builder is still null.
                        if (builder != null) {
                            swaggerAnalysis = builder.getSwaggerAnalysis();
                            Map<String, String> supportedHeaders = swaggerAnalysis.getSupportedHeaders();
                            addResponseHeaders(supportedHeaders, responseWrapper);
                        }
                    }
                } else if (RESTUtil.isOpenAPI(reqRelativeUri)) {
                    RESTOpenAPIMetadataBuilder openAPIMetadataBuilder = null;
                    SwaggerAnalysis swaggerAnalysis = null;
                    RESTSwaggerMetadataBuilder builder = null;
                    try {
                        // The OpenAPI output is derived from Swagger. The Swagger builder is
                        // configured first, then wrapped with a one-element list holding this
                        // resource's configuration, and toOpenAPIAsString converts
                        // builder.getSwagger().
                        builder = new RESTSwaggerMetadataBuilder(resourceConfig, request.getRequestURL().toString(), cloudInvocationContext);
                        builder.showExamples(isShowExamplesInOpenAPIDescription(request));
                        openAPIMetadataBuilder = new RESTOpenAPIMetadataBuilder(cloudInvocationContext, Lists.newArrayList(resourceConfig), builder);
                        openAPIMetadataBuilder.showExamples(isShowExamplesInOpenAPIDescription(request));
                        // Reads the version query parameter, for example ?version=3 gives "3", and
                        // an absent or unparsable query gives "latest".
                        openAPIMetadataBuilder.setVersion(getVersion(request));
                        String openapiAsString = openAPIMetadataBuilder.toOpenAPIAsString(builder.getSwagger());
                        responseWrapper.getOutputStream().write(openapiAsString.getBytes());
                        responseWrapper.setContentType("application/json");
                    } catch (RESTConverterException rce) {
                        AdapterInspectedRemoteApplicationException airae =
                            new AdapterInspectedRemoteApplicationException(null, rce.getMessage(), false);
                        airae.setErrorCode(internalServerError);
                        throw airae;

                    } finally {
                        if (builder != null) {
                            swaggerAnalysis = builder.getSwaggerAnalysis();
                            Map<String, String> supportedHeaders = swaggerAnalysis.getSupportedHeaders();
                            addResponseHeaders(supportedHeaders, responseWrapper);
                        }
                    }

                } else {
                    // service call
                    HTTPErrorResolver.RESTError error =
                        validateRequest(request, reqMediaType, cloudInvocationContext);
                    // A non-null result means validation failed. The activity status defaults to
                    // 400 and becomes 405 only when the error says so; in that case the configured
                    // HttpVerb property value is returned in an Allowed-Method header.
                    if (error != null) {
                        activityStreamContext.setStatusCode(400);
                        if (error.getStatusCode() == 405) {
                            activityStreamContext.setStatusCode(405);
                            responseWrapper.addHeader("Allowed-Method", ((String) cloudInvocationContext.
                                                                                                        getCloudOperationProperties().get("HttpVerb")));
                        }
                        // The error body is written and flushed through the wrapper, and the
                        // future response is then sent before returning, so no instance-id header
                        // is added on this path.
                        error.getResponse(request, responseWrapper, null).flushBuffer();
                        response.send();
                        return;
                    }

                    // Called before the propagation header is restored and the instance id is
                    // established, so those two steps start from an unset execution context for
                    // this request.
                    unsetExecutionContext();

                    // Both flags are passed on to processRequest: the first decides whether
                    // propagation properties are copied onto the request message, the second
                    // whether inbound attachments are deleted after a synchronous call.
                    boolean restorePropagationContextHeader = this.restorePropagationContextHeader(logger, request);
                    boolean isInstanceIdEstablishedByInbound = establishInstanceId(logger);

                    RESTCloudMessage cloudResponseMessage =  (RESTCloudMessage) processRequest(request, logger, reqMediaType, encoding, listener,
                            isInstanceIdEstablishedByInbound, restorePropagationContextHeader);

                    // CORS headers for normal calls are added only after dispatch, and only when
                    // CORS is configured for this endpoint.
                    if (corsConfigurator.isConfigured()) {
                        corsConfigurator.addHeaders();
                    }

                    // When dispatch returns no message, no body is written and the response goes
                    // out with only the headers already set.
                    if (cloudResponseMessage != null) {
                        InboundHttpCloudMessageHelper httpCloudMessageHelper =
                                         new InboundHttpCloudMessageHelper(this,
                                                                           getEndpointContext(request),
                                                                           null);
                        httpCloudMessageHelper.writeCloudMessageOverHttp(responseWrapper,
                                                                         cloudResponseMessage,
                                                                         activityStreamContext,
                                                                         cloudOperationProps,
                                                                         logger);
                    }
                }
            }
            // On the success path the instance-id header is added just before sending; the catch
            // does the same in its finally.
            setInstanceIdResponseHeader(responseWrapper, logger);
            response.send();
        } catch (Exception e) {

            errorOccured = true;
            if (logger != null) {
                logger.logError(
                                "Was unable to process REST Request for " + _serviceRef +
                                " due to: " +
                                e.getMessage(), e);
            }

            try {
                // handleException runs only if nothing has been committed yet. Once a body has
                // been flushed, the error cannot change the status, and the response is only sent.
                if (!response.isCommitted()) {
                    _soaLogger.fine("calling sendError");
                    handleException(request, response, responseWrapper, activityStreamContext, e);
                }
            } finally {
                setInstanceIdResponseHeader(responseWrapper, logger);
                response.send();
            }
        } finally {
            try {
                // VFS cleanup is limited to synchronous operations. It is skipped when the
                // endpoint context was never resolved, for example when quiesced or unauthorized.
                if (endpointCtx != null
                    && CloudAdapterUtil.isOperationSync(endpointCtx, operationName)) {
                   cleanupInstanceIdFolderFromVFS(logger);
                }
            } catch (Exception ex) {
                if (logger != null) {
                    logger.logError("Encountered issues while cleaning up InstanceId " +
                                    "folder from VFS." + ex.getMessage(), ex);
                }
            } finally {
                // Placed in an inner finally so the DMS context is cleared even when the cleanup
                // or its logging throws.
                unsetAllFromDMSContext(logger);
            }
            // startTime is reused to hold the elapsed milliseconds; a start of 1000 and an end of
            // 1250 records 250.
            startTime = System.currentTimeMillis() - startTime;

            activityStreamContext.setEndpointInvocationTime(startTime);
            activityStreamContext.setInvocationSuccessful(errorOccured ? false : true);


           emitTimeElapsedMetric(activityStreamContext, listener);
            _soaLogger.fine("-HttpTransportServlet.service - done");
        }
    }

    /**
     * Uses addHeader, so headers already present get another value rather than being replaced; an
     * empty map adds nothing.
     */
    private void addResponseHeaders(final Map<String, String> headers,
                                    HttpServletResponseWrapper responseWrapper) {
        for (String headerName : headers.keySet()) {
            responseWrapper.addHeader(headerName, headers.get(headerName));
        }
    }


    /**
     * Returns true only when the query string has a withExamples parameter whose first value
     * parses as true, ignoring case. For example ?withExamples=TRUE gives true, while
     * ?withExamples=yes or no query string gives false. Parse failures propagate to the caller.
     */
    boolean isShowExamplesInOpenAPIDescription(HttpServletRequest request) throws IOException {
        boolean showExamples = false;
        if (request.getQueryString() != null) {
            Map<String, List<String>> queryMap = RESTUtil.parseFormData("UTF-8", request.getQueryString());
            if (queryMap.get("withExamples") != null) {
                showExamples =
                        Boolean.parseBoolean(queryMap.get("withExamples").get(0));
            }
        }

        return showExamples;
    }
    /**
     * Unlike the examples flag, parse failures here are swallowed. The first version value wins,
     * so ?version=2&version=3 yields "2", and an empty or missing parameter yields "latest".
     */
    String getVersion(HttpServletRequest request) {
        String defaultVersion = "latest";
        if (request.getQueryString() == null || request.getQueryString().isEmpty()) {
            return defaultVersion;
        } else {
            try {
                Map<String, List<String>> queryMap = RESTUtil.parseFormData("UTF-8", request.getQueryString());
                List<String> version = queryMap.get("version");
                return version != null && version.size() > 0 ? version.get(0) : defaultVersion;
            } catch (Exception e) {
                // fall back to the default version
            }
        }

        return defaultVersion;
    }

    /**
     * A non-empty parent-context header restores the suite correlation properties for this thread
     * and returns true; an empty or missing header returns false and leaves them untouched.
     */
    private boolean restorePropagationContextHeader(CloudAdapterLoggingService logger,
                                                    HttpServletRequest request) {
        boolean status = false;
        String parentContextHeaderValue =
            request.getHeader("X-Oracle-IntegrationSuite-Parent-Ctx");
        if (parentContextHeaderValue != null && parentContextHeaderValue.length() > 0) {
            logger.logDebug("[RESTTransportServlet] propagationHeader added");
            SuiteUtilInvoker.restoreSuiteParentContextCorrelationProperties(parentContextHeaderValue);
            status = true;
        } else {
            logger.logDebug("[RESTTransportServlet] propagationHeader not found");
        }
        return status;
    }

    /**
     * Collects method, request media type, Accept header, URI and query string into a
     * RESTRequestValidator. The caller treats a null result as a valid request.
     */
    private HTTPErrorResolver.RESTError validateRequest(HttpServletRequest request,
                                                        String reqMediaType,
                                                        CloudInvocationContext cloudInvocationContext) {
        RESTRequestValidator validator = new RESTRequestValidator(cloudInvocationContext);
        validator.setHttpMethod(request.getMethod());
        validator.setRequestMediaType(reqMediaType);
        validator.setAcceptMediaType(request.getHeader("Accept"));
        validator.setRequestURL(request.getRequestURI());
        validator.setQueryString(request.getQueryString());
        return validator.validate();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected boolean isChunkedTransfer(HttpServletRequest request) {
        String transferEncoding = request.getHeader("Transfer-Encoding");
        return "chunked".equals(transferEncoding);
    }

    /**
     * Builds the request message, sets up diagnostics, dispatches it either as the default user or
     * through dispatchInboundMessage, and returns the response message, which may be null.
     * Failures are rethrown after a one-time diagnostic capture, and the finally records message
     * length on both success and failure.
     */
    private CloudMessage processRequest(HttpServletRequest httpServletRequest,
                                        CloudAdapterLoggingService logger, String reqMediaType,
                                        String encoding, OracleMessageListener listener,
                                        boolean isInstanceIdEstablishedByInbound,
                                        boolean restorePropagationContextHeader) throws Exception {

        CloudAdapterEndpointContext endpointContext = getEndpointContext(httpServletRequest);
        CloudInvocationContext cloudInvocationContext = endpointContext.getCloudInvocationContext();
        cloudInvocationContext.getCloudOperationProperties();
        CloudMessage cloudRequestMessage = null;
        CloudMessage cloudResponseMessage = null;
        boolean invokedByOICFlow = false;

        try {

            if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {

                logger.logDebug("[RESTTransportServlet] processRequest invoked with media type  as [" + reqMediaType + "]");
            }
            // When the receiver reports the inbound security policy disabled, dispatch runs as the
            // default user instead of the current subject.
            boolean isInboundSecurityPolicyDisabled = getMessageReceiver(httpServletRequest).isInboundSecurityPolicyDisabled();

            // This flag shapes how createRequestMessage builds the message and, in the finally,
            // suppresses the message-length recording.
            invokedByOICFlow = isInvokedByOICFlow(httpServletRequest); 
            logger.logDebug("[RESTTransportServlet] invokedByOICFlow => "+invokedByOICFlow);
            InboundHttpCloudMessageHelper httpCloudMessageHelper =
            new InboundHttpCloudMessageHelper(this,
                                              getEndpointContext(httpServletRequest),
                                              null);

            cloudRequestMessage =
                    httpCloudMessageHelper.createRequestMessage(httpServletRequest,
                                                                reqMediaType,
                                                                encoding,
                                                                isInstanceIdEstablishedByInbound,
                                                                logger,
                                                                invokedByOICFlow);

            // Only when the parent-context header was restored in service are its propagation
            // properties copied onto the outgoing message.
            if (restorePropagationContextHeader) {
                CloudAdapterUtil.setPropagationProperties(cloudRequestMessage);
            }
            // Diagnostics are always initialised, but the request is captured and rendered as curl
            // text only at DEBUG level; the error path below covers other levels.
            initInboundDiagnostics(cloudRequestMessage);
            if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                captureInboundDiagnostics(httpServletRequest,
                                          getEndpointContext(httpServletRequest).getCloudInvocationContext(),
                                          logger, cloudRequestMessage);
                this.setRequestMessageToDiagnosticContext(httpServletRequest,
                                          getEndpointContext(httpServletRequest).getCloudInvocationContext(),
                                          (RESTCloudMessage)cloudRequestMessage);
            }

            if (isInboundSecurityPolicyDisabled) {
                cloudResponseMessage = this.getCloudResponseMessageExecutedAsDefaultUser(httpServletRequest, logger, cloudRequestMessage);
            } else {
                cloudResponseMessage = this.dispatchInboundMessage(httpServletRequest, cloudRequestMessage);
            }
            // Inbound attachments are removed from VFS only for synchronous WSDL operations whose
            // instance id was not established by this inbound call.
            if (isOperationSync(httpServletRequest) && !isInstanceIdEstablishedByInbound) {
                CloudAttachmentManager.deleteInboundAttachmentsFromVFS(cloudRequestMessage, logger);
            }


            return cloudResponseMessage;
        } catch (Exception e) {
            // On failure the diagnostics are logged once per message: only when not already logged
            // and the receiver allows logging. The flag set afterwards stops another logging pass.
            // Errors in this block are logged and do not replace the original exception.
            try {
                CloudInvocationContext cic = getEndpointContext(httpServletRequest).getCloudInvocationContext();
                DiagnosticContext ctx = cloudRequestMessage.getDiagnosticContext();
                if (ctx != null) {
                    if (!ctx.isInboundDiagnosticsLogged()) {
                        if (getMessageReceiver(httpServletRequest).canLog()) {
                            captureInboundDiagnostics(httpServletRequest, cic, logger, cloudRequestMessage);
                            ctx.setInboundRequestPayload(CloudAdapterUtil.truncatePayload(asCurl(httpServletRequest, (RESTCloudMessage)cloudRequestMessage)));
                            if (cloudResponseMessage != null) {
                                ctx.setInboundResponsePayload(CloudAdapterUtil.truncatePayload(((RESTCloudMessage)cloudResponseMessage).getPayload()));
                            }
                            ctx.logInboundDiagnostics(3);
                            ctx.setInboundDiagnosticsLogged(true);
                        }
                    }
                }
            } catch (Exception de) {
                if (logger != null) {
                    logger.logError(e.getLocalizedMessage());
                    logger.logWarning(null, e);
                }
            }

            // The original dispatch exception is rethrown so service's catch can turn it into an
            // error response.
            throw e;
        } finally {
            // Runs on success and failure alike, passing the path info and listener for
            // message-length recording unless the call came through the invokedByOICFlow path.
            if (!invokedByOICFlow) {
                recordMessageLengthIfNotDone(cloudRequestMessage, httpServletRequest.getPathInfo(), listener);
            }
        }
    }

    /**
     * Synchronous-ness is read from the endpoint's integration WSDL, not from the HTTP method.
     */
    private boolean isOperationSync(HttpServletRequest httpServletRequest) throws Exception {
        CloudAdapterEndpointContext endpointCtx = getEndpointContext(httpServletRequest);
        CloudInvocationContext cloudInvocationContext = endpointCtx.getCloudInvocationContext();
        Definition definition = cloudInvocationContext.getIntegrationWSDL();
        return oracle.tip.adapter.cloud.CloudAdapterUtil.isOperationSync(definition);
    }
    
    /**
     * Any exception is swallowed, so building the curl text for diagnostics never fails the
     * request itself.
     */
    public void setRequestMessageToDiagnosticContext(HttpServletRequest httpServletRequest,
    CloudInvocationContext cic, RESTCloudMessage cloudRequestMessage) {
        try {
            DiagnosticContext ctx = cloudRequestMessage.getDiagnosticContext();            
            if (ctx != null) {
                ctx.setInboundRequestPayload(CloudAdapterUtil.truncatePayload(asCurl(httpServletRequest, cloudRequestMessage)));
            }
        } catch (Exception e) { }
    }
    
    /**
     * Produces a curl command line for diagnostics. For example a POST with payload {"a":1}
     * becomes curl -X POST <request URL> followed by the -H header list and -d '{"a":1}'; the -d
     * part appears only when getMessagePayload is non-null.
     */
    public String asCurl(HttpServletRequest httpServletRequest, RESTCloudMessage message) {
        StringBuilder sb = new StringBuilder();
        sb.append("curl -X " + httpServletRequest.getMethod() + " " + httpServletRequest.getRequestURL().toString() + " " + getHeadersAsString(httpServletRequest, "-H"));
        if (message.getMessagePayload() != null) {
            sb.append(" -d '"+message.getPayload()+"'");
        }
        return sb.toString();
    }
}
