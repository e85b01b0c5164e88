/*
 * Sends one outbound REST call per message with the Jersey 1.x client and turns the HTTP response
 * into a response CloudMessage, or hands the whole call to a Jersey 2 delegate when that feature
 * is on. invoke builds a RESTResource from the context's operation path and from the message's
 * headers, query and template parameters and payload. It then runs pre-handlers that may rewrite
 * the URI and sends a plain, binary or multipart request. createResponseMessage reads the reply by
 * content type and status: multipart and binary bodies become stored attachments, JSON, XML and
 * form bodies become the payload, and size limits raise payload-threshold faults. initialize must
 * run before invoke, because it sets the context, observer list, client and tenant headers that
 * the other methods read.
 */
package oracle.cloud.connector.impl;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.header.ContentDisposition;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.EndpointObserver;
import oracle.cloud.connector.api.EndpointPropertiesHandler;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.PayloadThresholdExceededException;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.filter.bodylength.InvalidContentLengthException;
import oracle.cloud.connector.impl.rest.RESTConstants;
import oracle.cloud.connector.impl.rest.RESTEndpointPropertiesHandler;
import oracle.cloud.connector.impl.rest.RESTEndpointPropertiesSignatureHandler;
import oracle.cloud.connector.impl.rest.RESTResource;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.tip.adapter.api.ActivityStreamUtil;
import oracle.tip.adapter.api.AttachmentManager;
import oracle.tip.adapter.api.AttachmentManagerFactory;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.vfs.VirtualFile;
import oracle.tip.adapter.api.vfs.VirtualFileSystemView;
import oracle.tip.adapter.fw.MeteringUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds per-endpoint state (context, Jersey client, Jersey 2 delegate, lazily resolved logger and
 * the last built RESTResource), so every invoke on one instance shares that state and the resource
 * of one call replaces the resource of the previous call.
 */
public class RESTEndpoint implements Endpoint {
    /**
     * Read once when the class loads and shared by all instances; caps multipart and binary
     * response bodies, while structured bodies use the separate structured limit that is read
     * again on each call.
     */
    private static final int MAX_BODY_SIZE_UNSTRUCTURED = CloudAdapterUtil.getMaximumBodySizeConfiguredForUnstructuredPayload();
    /**
     * Starts null and is filled from the context by the first logDebug or logError call made after
     * the context is set; until then the log helpers fall back to java.util.logging.
     */
    private CloudAdapterLoggingService loggerService;

    protected CloudInvocationContext context = null;
    /**
     * Created only in initialize, so addObserver must not be called before initialize or the add
     * hits a null list.
     */
    List<EndpointObserver> observers = null;

    private Client client = null;
    /**
     * Replaced on every Jersey 1 invoke; getRestResource returns the resource of the most recent
     * call.
     */
    private RESTResource restResource = null;
    private final String className = "RESTEndpoint";
    /**
     * Built only in initialize, and only when propagateTenantHeaders is true there; addHeaders
     * reads it under the same check on each call.
     */
    private Map<String, String> collocatedHeaders = null;

    /**
     * Created and initialized on the first invoke that finds Jersey 2 enabled, then reused with
     * the context it got then.
     */
    private Jersey2Delegate delegate = null;

	/**
	 * Builds the request from the message, sends it, and always records the status, the diagnostic
	 * payload and closes the attachment streams in the finally block before turning the response
	 * into a message. Transport failures become endpoint invocation faults, retriable when the
	 * root cause is an SSLException or the remote application error says it is retryable. A
	 * response with any HTTP status reaches createResponseMessage, which decides there whether the
	 * body is a payload or an error.
	 */
	@Override
	public CloudMessage invoke(CloudMessage message) throws CloudInvocationException {
        DiagnosticContext diagnosticContext = null;

		long start = System.currentTimeMillis();
        logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke# javax.ws.rs.core.UriBuilder class is from jar : " + RESTUtil.getClassLocation(UriBuilder.class), null);

        // Reuses the diagnostic context kept in the invocation context and clears its error flag
        // so a failure from an earlier call is not carried over; otherwise a new outbound one is
        // stored there, because createResponseMessage and addNativeResponseToDiagnosticContext
        // look it up by the same key.
        if (context.getContextObject("diagnosticContext") != null) {
            diagnosticContext = (DiagnosticContext)context.getContextObject("diagnosticContext");
            diagnosticContext.setErrorOccured(false);
        } else {
            diagnosticContext = new DiagnosticContext(DiagnosticContext.DIRECTION.OUTBOUND);
            context.setContextObject("diagnosticContext", diagnosticContext);
    }

        diagnosticContext.setEndpointType("REST");

		// The Jersey 2 path returns early, so none of the Jersey 1 steps below run for it,
		// including the finally block that records the status and closes attachment streams.
		if (RESTUtil.isJersey2Enabled()) {
			logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke# jersey 2 feature is enabled.", null);
			// The delegate is built and initialized only once; later calls reuse it and skip
			// initialization.
			if (delegate == null) {
				delegate = new Jersey2Delegate();
				logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke# Instantiated Jersey2Delegate.", null);
				delegate.initialize(context);
				logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke# Initialized Jersey2Delegate.", null);
			}
			logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke# Invoking Jersey2Delegate.", null);
			return delegate.invoke(message);
		} else {
			logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke# jersey 2 feature is disabled.", null);
		}

		URL targetURL = null;
        ClientResponse response = null;
        boolean skipControllChars = false;
		// Defaults to 200 and is replaced only when a response exists; this value, not the raw
		// response, becomes the status on the response message.
		int responseStatus = ClientResponse.Status.OK.getStatusCode();
		try {
            logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#Entering...", null);

			// Throws a CloudInvocationException when the context has no operation path; the
			// generic catch below turns it into an endpoint invocation fault.
			verifyAvailableContextObjects();
			String operationName = (String) context.getContextObject("targetOperation");

			targetURL = getTargetURL(message);
			logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#operationName[" + operationName + "], targetURL[" + targetURL + "]", null);

            // When the message has no form-url-encoded ICS header, the enum's default value is
            // parsed instead; Boolean.parseBoolean gives true only for "true" in any case, so any
            // other text means false.
            MessageHeader formUrlEncodedHeader = RESTUtil.getMessageHeader(message, RESTConstants.IcsHeader.x_ics_use_x_www_form_urlencoded.toString());
            boolean formUrlEncoded = Boolean.parseBoolean(formUrlEncodedHeader == null
                    ? RESTConstants.IcsHeader.x_ics_use_x_www_form_urlencoded.defaultValue() : formUrlEncodedHeader.getValue().toString());
            // initialize normally builds the client; this rebuilds it only when it is still null.
            if (client == null) {
                initilizeJerseyClient();
            }

            // A new resource is built on every call, and the flag from postQueryAsContent decides
            // whether query parameters are posted as form content.
            restResource = createNewRestResource(targetURL, client, formUrlEncoded, postQueryAsContent());

            // Fills in the method, headers, query parameters, payload and template parameters
            // before any pre-handler runs, so the handlers see the complete request.
            buildRestResource(restResource, operationName, message);

			//Handle pre processors
			preProcess(restResource, message);
			// Pre-handlers may have rewritten the URI builder, so the URL is taken from it again;
			// the original URL is kept when the builder is missing or its text is not a valid URL.
			targetURL = getTargetUrl(restResource) == null ? targetURL : getTargetUrl(restResource);
                // Read after preProcess because handlers can set the flag; it is copied later onto
                // the response message.
                skipControllChars = getSkipControllChars(restResource);
			CloudAdapterUtil.setTargetURLOnMessage(context, message, targetURL);

			logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#Create Rest Resource for target URL:" + targetURL, null);

            // Only when tracing is on are the resource's final headers turned into a string and
            // added to the diagnostic context.
            if (diagnosticContext != null && diagnosticContext.isTracingEnabled()) {
                CloudAdapterUtil.addHeadersPramsDiagCtx(message, diagnosticContext, CloudAdapterUtil.getHTTPHeadersAsString(restResource.getHeaders(), null));
			}
			//check if session management should be performed
			if(!RESTUtil.isSessionManagementFlow(context)) {
				//Retrieve multipart details
				if(RESTUtil.isRequestMultiPart(context)) {
					logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#invoking multipart operation.", null);
					response = invokeMultiPartOperation(message, restResource, context.getLoggingService(), diagnosticContext);
				} else if(RESTUtil.isRequestBinary(context)) {
					logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#invoking binary operation.", null);
					// invokeBinaryOperation needs the message to carry exactly one attachment,
					// which becomes the whole request body.
					response = invokeBinaryOperation(message, restResource, context.getLoggingService());

                    //set payload
                    CloudAdapterUtil.setPayLoadMessageForBin(diagnosticContext, message);
                } else {
	                logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#invoking single operation.", null);
                    // The diagnostic payload is recorded before sending so that it is available
                    // even if the request fails.
                    CloudAdapterUtil.setPayloadForNonBinNonMulti(diagnosticContext, message, loggerService);
	                response = restResource.request();
			}
		} else {
				logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#invoking session management request.", null);
                CloudAdapterUtil.setPayloadForNonBinNonMulti(diagnosticContext, message, loggerService);
				response = restResource.request();
			}
			logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#operation invoked.", null);
        } catch (ClientHandlerException clientHandlerException) {
            logError("oracle.cloud.connector.impl.RESTEndpoint.invoke#Caught ClientHandlerException.", clientHandlerException);
            RTNetworkUtil.resetSSLSocketFactory(targetURL);
            Throwable rootCause = clientHandlerException.getCause();
            if (rootCause instanceof SSLException) {
                logError("oracle.cloud.connector.impl.RESTEndpoint.invoke#" +
                    "Throwing retriable error as rootCause is SSLException", null);
                throw RESTFaultGenerator.retriableEndpointInvocationException(clientHandlerException, targetURL, context);
            } else {
                throw RESTFaultGenerator.endpointInvocationException(clientHandlerException, targetURL,
                    context);
            }
        } catch (Exception e) {
            // Any other exception, including CloudInvocationExceptions thrown by the helpers, is
            // wrapped again; only a RemoteApplicationException marked retryable becomes a
            // retriable fault.
            logError("oracle.cloud.connector.impl.RESTEndpoint.invoke#throwing new endpoint invocation exception.", e);
            RTNetworkUtil.resetSSLSocketFactory(targetURL);
			if (e instanceof RemoteApplicationException) {
				RemoteApplicationException rae = (RemoteApplicationException)e;
				if (rae.isRetryable()) {
					logError("oracle.cloud.connector.impl.RESTEndpoint.invoke#" +
							"Throwing retriable endpoint invocation exception.");
					throw RESTFaultGenerator.retriableEndpointInvocationException(e,
						targetURL, context);
				}
			}
            throw RESTFaultGenerator.endpointInvocationException(e, targetURL,
                context);
        } finally {
            // Runs on success and on failure, so the native request payload is written to
            // diagnostics even when the call threw.
            CloudAdapterUtil.writeRestInvokeRequestNativePayload(diagnosticContext, context);

            // record the response status every time the endpoint is invoked, regardless of success or failure
			addResponseStatus(message, (response != null) ? response.getStatus() : ClientResponse.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            // A 4xx or 5xx status also resets the SSL socket factory for the target URL, just as a
            // thrown exception does.
            if (response != null) {
				responseStatus = response.getStatus();
				if (isClientError(responseStatus) || isServerError(responseStatus)) {
					RTNetworkUtil.resetSSLSocketFactory(targetURL);
			}
		}
            // Attachment streams are closed after the request in all cases, since the binary and
            // multipart paths open them but do not close them all themselves.
            closeAttachmentInputStreams(message);
        }
        
		logDebug("oracle.cloud.connector.impl.RESTEndpoint.invoke#Creating response message.", null);

        CloudMessage responseMessage = null;

		boolean binaryContent = false;
        if (response != null ) {
		// getContentType returns null when the header cannot be parsed, which leaves binaryContent
		// false for that response.
		ContentType contentType = getContentType((String) response.getHeaders().getFirst("Content-Type"));
			// Any multipart response counts as binary whatever its status; other bodies count as
			// binary only for a successful, non-session-management call configured for a binary
			// response.
			if ((contentType != null) && contentType.getPrimaryType().equals("multipart")) {
                binaryContent = true;
            } else if (!RESTUtil.isSessionManagementFlow(context) && (isSuccessStatus(response.getStatus())) && RESTUtil.isResponseBinary(context)) {
				binaryContent = true;
			}
			if(binaryContent) {
				logDebug("RESTEndpoint received binary response", null);
		}
            if(diagnosticContext.isTracingEnabled()) {
                diagnosticContext.setObject("responseHeaders", ActivityStreamUtil.getResponseHttpHeaders(response.getHeaders()));
            }
		}
        // For non-binary responses that diagnostics can log, the entity is buffered so it can be
        // read twice: once by createResponseMessage and again by
        // addNativeResponseToDiagnosticContext, which resets the stream. A failure while buffering
        // becomes a non-retryable RemoteApplicationException; responseMessage is still null when
        // that exception is built.
        if (!binaryContent && diagnosticContext != null && diagnosticContext.canLog()) {
            try {
                response.bufferEntity();
                responseMessage = createResponseMessage(response, context.getLoggingService());
                addNativeResponseToDiagnosticContext(response);
            } catch (ClientHandlerException e) {
                throw new RemoteApplicationException(responseMessage, e.getLocalizedMessage(), false);
            }
        } else {
            //Create response message
            responseMessage = createResponseMessage(response, context.getLoggingService());
        }

        // The final URL, the status and the skip-control-characters flag are copied onto the
        // response message so that later steps can read them from the message itself.
        CloudAdapterUtil.setTargetURLOnMessage(context, responseMessage, targetURL);

        CloudAdapterUtil.setStatusOnResponseMessage(responseMessage, responseStatus);
        CloudAdapterUtil.setSkipControllCharsOnMessage(context, responseMessage, skipControllChars);
        
		return responseMessage;
	}

    /**
     * Returns false when no resource was built.
     */
    private boolean getSkipControllChars(RESTResource restResource) {
        if(restResource != null) {
            return restResource.getSkipControllChars();
        }
        return false;
    }

	/**
	 * Stores the status as text under the response-status property and creates the properties map
	 * if the message has none; a zero or negative status is ignored. Example: a 404 reply stores
	 * "404", and a call with no response stores "500" because invoke passes INTERNAL_SERVER_ERROR
	 * then.
	 */
	private void addResponseStatus(CloudMessage message, int statusCode) {
		if (message != null && statusCode > 0) {
			Map<String, String> properties = message.getMessageProperties();
			if (properties == null) {
				properties = new HashMap<>();
				message.setProperties(properties);
			}
			properties.put("__message_response_status", String.valueOf(statusCode));
		}
	}

	/**
	 * Returns null instead of throwing when the header is missing or does not parse as a MIME
	 * content type.
	 */
	private ContentType getContentType(String contentType) {
		try {
			return new ContentType(contentType);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns null when there is no resource or URI builder, or when the builder's text is not a
	 * valid URL; the malformed case is only logged at debug level.
	 */
	private URL getTargetUrl(RESTResource resource) {
		if (resource != null && resource.getUriBuilder() != null) {
			try {
				return new URL(resource.getUriBuilder().toString());
			} catch (MalformedURLException e) {
				logDebug("Malformed RESTResource endpoint uri:" + resource.getUriBuilder(), e);
			}
		}
		return null;
	}

	/**
	 * Perform the customization on the restResource.
	 * @param restResource
	 * @param message
	 */
	private void preProcess(RESTResource restResource, CloudMessage message) throws Exception {
		// Every handler's init runs before any handler's handle, so each handle call sees all
		// handlers already initialized; the order comes from getPreHandlers.
		List<EndpointPropertiesHandler<RESTResource>> handlers = getPreHandlers();
		for (EndpointPropertiesHandler<RESTResource> handler : handlers) {
			handler.init(restResource, message);
		}
		for (EndpointPropertiesHandler<RESTResource> handler : handlers) {
			handler.handle(restResource, message);
		}
	}

    /**
     * Overrides the request media type with the Content-Type header
     * taken from the message's header mapper.
     *
     * @param restResource
     * @param message
     */
    private void overrideContentTypeHeader(RESTResource restResource, CloudMessage message) {
        RESTCloudMessage restMessage = null;
        // Only a RESTCloudMessage has a header mapper; for other messages, and for a missing or
        // empty Content-Type value, the media type on the resource is left unchanged.
        if (message instanceof RESTCloudMessage) { //backward-compatibility check
            restMessage = (RESTCloudMessage) message;
            MessageHeader contentType = RESTUtil.getMessageHeader(restMessage.getHeadersfromMapper(),
                RESTConstants.Header.CONTENT_TYPE.getName());
            if (contentType != null && !CommonUtils.isNull((String)contentType.getValue())) {
                logDebug("Overriding Content type to:" + contentType.getValue().toString(), null);
                restResource.type(MediaType.valueOf(contentType.getValue().toString()));
			}
		}
	}

	/**
	 * Protected factory overloads let a subclass supply its own RESTResource; invoke uses the
	 * four-argument form.
	 */
	protected RESTResource createNewRestResource(URL targetURL, Client client, boolean useFormUrlEncoding) {
        return new RESTResource(targetURL.toString(), client, context.getLoggingService(), useFormUrlEncoding);
    }

    /**
     * postQueryAsForm is passed straight to the RESTResource constructor, which decides how query
     * parameters are sent.
     */
    protected RESTResource createNewRestResource(URL targetURL, Client client, boolean useFormUrlEncoding,
                                                 boolean postQueryAsForm) {
        return new RESTResource(targetURL.toString(), client, context.getLoggingService(), useFormUrlEncoding, postQueryAsForm);
    }
    
    protected RESTResource createNewRestResource(URL targetURL, Client client) {
        return new RESTResource(targetURL.toString(), client, context.getLoggingService());
    }

	/**
	 * Order of steps: method, headers, query parameters, payload, then template parameters. The
	 * message payload is skipped when query parameters are to be posted as content, so the body
	 * does not carry both.
	 */
	protected void buildRestResource(RESTResource restResource, String operationName, CloudMessage message) throws CloudInvocationException {
        restResource.setMethod(operationName);
        addHeaders(restResource, message);

            addQueryParameters(restResource, message);
        if (postQueryAsContent() == false) {
            addPayload(restResource, message);
        }

        addTemplateParameters(restResource, message);

    }


    // API Call : RESTEndpoint can handle query parameters as form data as well
    private boolean postQueryAsContent() {
        // True only when the postQueryParamsAsContent operation property is present and equals
        // "true" ignoring case; a missing property or any other text gives false.
        Map cloudOperationProperties = context.getCloudOperationProperties();
        if (cloudOperationProperties.get("postQueryParamsAsContent") == null) {
            return false;
        }
        String qAsContentStatus = (String)cloudOperationProperties.get("postQueryParamsAsContent");
        return Boolean.valueOf(qAsContentStatus);
    }

    /**
     * Turns every query parameter into a form-urlencoded body; each value of a name with many
     * values is added separately, so {a:[1,2]} becomes a=1&a=2. Messages that are not
     * RESTCloudMessage add nothing.
     */
    private void addQueryParametersAsPayload(RESTResource restResource, CloudMessage message) {
        //make sure we always have a RESTCloudMessage
        if(!(message instanceof RESTCloudMessage)) {
            return;
        }

        RESTCloudMessage restCloudMessage = (RESTCloudMessage) message;

        Form formData = new Form();
        Map<String, List<String>> queryParameters = restCloudMessage.getQueryParameters();
        Set<String> keySet = queryParameters.keySet();

        for(String name : keySet) {
            List<String> values = queryParameters.get(name);
            for(String value : values) {
                formData.add(name, value);
            }
        }
        restResource.addContent(formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE);

    }

    /**
     * Applies query parameters first and then template parameters, the same relative order that
     * buildRestResource uses.
     */
    private void addParameters(RESTResource restResource, CloudMessage message) {
        addQueryParameters(restResource, message);
        addTemplateParameters(restResource, message);
    }

    /***************************************************************************
     * Adds the message's query parameters to the resource
     ***************************************************************************/
    private void addQueryParameters(RESTResource restResource, CloudMessage message) {
        //make sure we always have a RESTCloudMessage
        if(!(message instanceof RESTCloudMessage)) {
            // Only a RESTCloudMessage carries query parameters, so other message types add none.
            return;
        }

        RESTCloudMessage restCloudMessage = (RESTCloudMessage) message;

        //add query parameters
        Map<String, List<String>> queryParameters = restCloudMessage.getQueryParameters();
        // Each value becomes its own addQueryParameter call, so ids=[1,2] yields two ids entries
        // on the URI.
        Set<String> keySet = queryParameters.keySet();
		for (String name : keySet) {
			List<String> values = queryParameters.get(name);
			for (String value : values) {
				restResource.addQueryParameter(name, value);
			}
		}
    }

    /***************************************************************************
     * Adds the message's template parameters to the resource as path parameters
     ***************************************************************************/
    private void addTemplateParameters(RESTResource restResource, CloudMessage message) {
        //make sure we always have a RESTCloudMessage
        if(!(message instanceof RESTCloudMessage)) {
            // Template parameters exist only on a RESTCloudMessage; other messages leave the path
            // unchanged.
            return;
        }

        RESTCloudMessage restCloudMessage = (RESTCloudMessage) message;
        //add template parameters
        if(doAddTemplateParams(restCloudMessage)) {
            // Reached only when the connectivity properties do not supply their own endpoint or
            // relative URI, because such a URI already fixes the path.
            Map<String, String> templateParameters = restCloudMessage.getTemplateParameters();
            CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
            // Template parameters are validated against the URI builder only when the message's
            // SDK version supports the VALIDATE_TEMPLATE_PARAMS feature; older versions skip the
            // check.
            if (feature.supported(CloudAdapterSdkFeatureType.VALIDATE_TEMPLATE_PARAMS,
                    CloudAdapterUtil.getSDKVersion(context))) {
                RESTUtil.validateTemplateParams(restResource.getURIBuilder(), templateParameters);
            }
            // Each name is bound to its value as a path parameter on the resource's URI builder.
            Set<String> keySet = templateParameters.keySet();
		for(String name : keySet) {
                String value = templateParameters.get(name);
			restResource.addPathParameter(name, value);
		}
    }
    }

    /**
     * Returns false when the REST connectivity properties carry an endpoint URI or a relative URI,
     * since then the path is not taken from template parameters; for any other kind of
     * connectivity properties it returns true.
     */
    private boolean doAddTemplateParams(RESTCloudMessage restCloudMessage) {
        CloudConnectivityProperties connectivityProperties = restCloudMessage.getConnectivityProperties();
        if(connectivityProperties instanceof RESTCloudConnectivityProperties) {
            RESTCloudConnectivityProperties restCloudConnectivityProperties = (RESTCloudConnectivityProperties) connectivityProperties;
            return (CommonUtils.isNull(restCloudConnectivityProperties.getRestEndpointUri())
                    && CommonUtils.isNull(restCloudConnectivityProperties.getRelativeUri()));
        }
        return true;
    }

    /**
     * Headers are gathered in a fixed order: context and local-invoke headers added to the
     * message, tenant headers straight onto the resource, then the ECID header, then message
     * headers, and priority headers last. A message header whose name is also in the priority map
     * is skipped in the first loop, so only the priority value is sent for that name.
     */
    private void addHeaders(RESTResource restResource, CloudMessage message) throws CloudInvocationException {
        if (isURLOptimizationEnabled()) {
            // Adding the propagation header to the message before the loop below means it is sent
            // together with the other message headers.
            CloudAdapterUtil.addPropagationContextHeader(message, "X-Oracle-IntegrationSuite-Parent-Ctx");
        }
        CloudAdapterUtil.addChildOICFlowHeaderIfRequired(context,message);
        // The local-activity marker header is added only for a local adapter when the IDCS
        // optimization feature flag is on, again through the message so the loop below sends it.
        if(oracle.tip.adapter.cloud.CloudAdapterUtil.isLocalAdapter(context.getCloudConnectionProperties()) && CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.idcs.optimization")) {
            HTTPHeaderBuilder headerBuilder = new HTTPHeaderBuilder();
            headerBuilder.setName("X-Oracle-IntegrationSuite-Local-Activity-Invoke");
            headerBuilder.addValue("true");
            message.addMessageHeader(headerBuilder.build());
        }
        if (propagateTenantHeaders()) {
            // Tenant headers go directly to the resource and skip the message, so the priority
            // check below does not apply to them.
            Iterator<Map.Entry<String, String>> collocatedHeadersIterator = collocatedHeaders.entrySet().iterator();
            while (collocatedHeadersIterator.hasNext()) {
                Map.Entry<String, String> entry =
                    collocatedHeadersIterator.next();
                processHeader(restResource, entry.getKey(), entry.getValue());
                logDebug("Adding collocated tenant header [ " + entry.getKey() + " : " + entry.getValue() + "]", null);
            }
        }

        RESTUtil.addEcidHeaderIfConfigured(message, this.loggerService);
        // Priority headers come from the message and the context and are applied after all other
        // message headers.
        Map<String, MessageHeader> priorityHeaders = RESTUtil.getPriorityHeaders(message, context);

        Iterator<MessageHeader> messageHeaders = message.getHeaders().iterator();
        while (messageHeaders.hasNext()) {
            MessageHeader currentHeader = messageHeaders.next();
            String headerName = currentHeader.getHeaderName();
            if (priorityHeaders.containsKey(headerName)) {
                logDebug("oracle.cloud.connector.impl.RESTEndpoint header: " + headerName
                    + " is being passed from the integration.", null);
                continue;
            }
            Object headerValue = currentHeader.getValue();
            processHeader(restResource, headerName, headerValue);
        }
        for (String priorityHeaderName : priorityHeaders.keySet()) {
            MessageHeader currentHeader = priorityHeaders.get(priorityHeaderName);
            if (currentHeader != null) {
                Object headerValue = currentHeader.getValue();
                logDebug("oracle.cloud.connector.impl.RESTEndpoint header: " + priorityHeaderName
                    + " is being passed from the integration.", null);
                processHeader(restResource, priorityHeaderName, headerValue);
            }
        }
    }


    /**
     * Content-Type and Accept set the resource's media types instead of being added as raw
     * headers, even when their value is null. Any other header is sent only when its value is
     * non-null and its name is not an ICS control header. The name comparisons are exact and
     * case-sensitive.
     */
    private void processHeader(RESTResource restResource,
            String headerName,
            Object headerValue) {
                    if (headerName.equals(RESTConstants.Header.CONTENT_TYPE.getName())) {
            processContentTypeHeader(restResource, headerValue);
            return;
                    }
                    if (headerName.equals(RESTConstants.Header.ACCEPT.getName())) {
            processAcceptHeader(restResource, headerValue);
                        return;
                    }
                    if(headerValue != null && !isICSHeader(headerName)) {
                        restResource.addHeader(headerName, headerValue.toString());
                        return;
                    }
                }

                    /**
                     * Enum.valueOf matches the exact constant name, so only names spelled like an
                     * IcsHeader constant count as ICS headers; any lookup failure means a normal
                     * header.
                     */
                    private boolean isICSHeader(String headerName) {
                        try {
                            RESTConstants.IcsHeader.valueOf(headerName);
                            return true;
                        }  catch (Exception e) {
                            return false;
                        }

    }



    /**
     * MediaType.valueOf throws for a malformed value; the exception travels up to the generic
     * catch in invoke and becomes an invocation fault.
     */
    private void processAcceptHeader(RESTResource restResource, Object headerValue) {
        if (headerValue != null){
            restResource.accepts(MediaType.valueOf(headerValue.toString()));
        }
    }

    /**
     * Same parsing as for Accept; a null value leaves the resource's content type unchanged.
     */
    private void processContentTypeHeader(RESTResource restResource, Object headerValue) {
        if (headerValue != null) {
            restResource.type(MediaType.valueOf(headerValue.toString()));
        }
    }

    /***************************************************************************
     * Method to add payload docs: CloudMessage.getMessagePayload()
     ***************************************************************************/
    private void addPayload(RESTResource restResource, CloudMessage message) throws CloudInvocationException {
        Object restPayload = message.getMessagePayload();

        // A DOM node payload is serialized to a UTF-8 string first, so the resource always
        // receives text rather than a live node; a null payload adds no content.
        if (restPayload instanceof Node) {
            restPayload = CloudAdapterUtil.getDomAsString((Node) restPayload, "UTF-8", false);
        }
        if (restPayload != null) {
            restResource.addContent(restPayload);
        }
    }


    /**
     * The operation path must be an absolute URL; a malformed path becomes a
     * CloudInvocationException that names the path.
     */
    private URL getTargetURL(CloudMessage cloudMessage) throws CloudInvocationException {
        // The plugin has determined the operation path
        String invocationPath = getInvocationPath(cloudMessage);
        URL targetURL = null;
        try {
            targetURL = new URL(invocationPath);
        } catch (MalformedURLException e) {
            throw new CloudInvocationException("RESTEndpoint triggered with malformed invocation path : " + invocationPath);
        }
        return targetURL;
    }


    /**
     * The path comes from the context's operationPath object. When collocated and the message asks
     * for an endpoint update, the host is replaced from the collocated environment; that path
     * casts the message to RESTCloudMessage, so the message must be one.
     */
    private String getInvocationPath(CloudMessage cloudMessage) throws CloudInvocationException {
        // With the plug-in having populated the operation path, replace the host with one from the collocated environment
        String invocationPath = (String)context.getContextObject("operationPath");
        //Dynamic endpoint URL changes
        if(isCollocated() && ((RESTCloudMessage)cloudMessage).isUpdateEndpoint()) {
            try {
                logDebug("oracle.cloud.connector.impl.RESTEndpoint.getInvocationPath#"+
                    "Collocated environment updating invocationPath from <"
                    + invocationPath + ">", null);
                invocationPath = oracle.tip.adapter.cloud.CloudAdapterUtil.getUpdatedEndpoint(invocationPath, context);
                logDebug("to invocationPath <"  + invocationPath + ">", null);
            } catch (MalformedURLException e) {
                throw new CloudInvocationException("RESTEndpoint triggered with malformed invocation path : " + invocationPath);
            }
        }
        return invocationPath;
                }

    /**
     * A missing context flag means not collocated.
     */
    private boolean isCollocated() {
        Boolean value = (context.getContextObject("isCollocated") == null) ? false : (Boolean)context.getContextObject("isCollocated");
        logDebug("oracle.cloud.connector.impl.RESTEndpoint.isCollocated " + value, null);
        return value;
    }
    
    /**
     * A missing context flag means URL optimization is off; when it is on, addHeaders sends the
     * parent-context header and recordPayloadLength skips metering.
     */
    private boolean isURLOptimizationEnabled() {
        Boolean value =
            (context.getContextObject("isURLOptimizationEnabled") == null) ? false
                                                                           :
                (Boolean)context.getContextObject("isURLOptimizationEnabled");
        logDebug("oracle.cloud.connector.impl.RESTEndpoint.isURLOptimizationEnabled " + value, null);
        return value;
    }
    /**
     * Always false on-premises; elsewhere it reads the isChildFlow context flag, where a missing
     * flag means false.
     */
    private boolean isChildOICFlow() {
        //only outside the on-premises context
        if(!CommonUtils.isOnPremContext()) {
        Boolean value =
            (context.getContextObject("isChildFlow") == null) ? false : (Boolean)context.getContextObject("isChildFlow");
        logDebug("oracle.cloud.connector.impl.RESTEndpoint.isChildOICFlow " + value, null);
        return value;
    }
        return false;
        }

    /**
     * Always false on a single-tenant pod; otherwise true only when the propagateTenantHeaders
     * operation property equals "true" ignoring case. initialize and addHeaders both call it, so
     * the map it guards is built and read under the same rule.
     */
    private boolean propagateTenantHeaders() {
        Boolean propagate = false;
        Map operationProperties = this.context.getCloudOperationProperties();
        //Do not enable collocated headers if not running in Multi-Tenancy
        if (CommonUtils.isSingleTenantPoD()) {
            return false;
        }
        if (operationProperties != null) {
            String propagateTenantHeaderValue =
                (String)operationProperties.get("propagateTenantHeaders");
            if (propagateTenantHeaderValue != null &&
                propagateTenantHeaderValue.equalsIgnoreCase(Boolean.TRUE.toString())) {
                propagate = true;
            }
        }
        logDebug("propagateTenantHeaders is set to [ " + propagate + "]", null);
        return propagate;
    }




	/**
	 * Requires initialize to have created the observer list first.
	 */
	@Override
	public void addObserver(EndpointObserver observer) {
		observers.add(observer);
	}

	/**
	 * The context must be stored first, because the endpoint URL lookup, client creation and the
	 * tenant header check all read it. The logical service GUID is the part of the discovered app
	 * id before "_APPID": "abc_APPID" gives "abc", while an id without that marker, or no id,
	 * leaves it null. Discovered values are stored even when null.
	 */
	@Override
	public void initialize(CloudInvocationContext context) throws CloudInvocationException {
		this.context = context;
        observers = new ArrayList<>();
        this.context.setContextObject("endpointURL", RESTUtil.getEndpointURI(context));
        initilizeJerseyClient();
        if(propagateTenantHeaders()) {
            collocatedHeaders = new HashMap<>();
            String tenantId = CommonUtils.discoverProperty("TenantId");
            String appId = CommonUtils.discoverProperty("idcs.serviceinstance.appid");
            String logicalServiceGuid = null;
            if(appId != null && appId.indexOf("_APPID") != -1) {
                logicalServiceGuid = appId.substring(0, appId.indexOf("_APPID"));
            }
            collocatedHeaders.put("X-RESOURCE-IDENTITY-SERVICE-GUID", tenantId);
            collocatedHeaders.put("X-RESOURCE-LOGICAL-SERVICE-GUID", logicalServiceGuid);
            logDebug("Populating header [ X-RESOURCE-IDENTITY-SERVICE-GUID : "+ tenantId +
                     "] during RESTEndpoint initialize." , null);
            logDebug("Populating header [ X-RESOURCE-LOGICAL-SERVICE-GUID : "+ logicalServiceGuid +
                     "] during RESTEndpoint initialize." , null);
        }
	}
	
    /**
     * Builds a new client from the connection properties with the set-method workaround turned on,
     * replacing any client already held.
     */
    private void initilizeJerseyClient() {
        logDebug("Initializing Jersey 1.x Client.", null);
        DefaultClientConfig config = new DefaultClientConfig();
        //Set this property which enables POST, PUT, DELETE with output
        config.getProperties().put(com.sun.jersey.client.urlconnection.URLConnectionClientHandler.PROPERTY_HTTP_URL_CONNECTION_SET_METHOD_WORKAROUND, true);
        client = RESTUtil.getRestClient((Map)context.getCloudConnectionProperties(), config);
    }
    

    /**
     * A list of EndpointPropertiesHandlers that run before URI customizations
     * using URI-relevant information from the current request and service.
     *
     * @return the list of EndpointPropertiesHandlers
     */
    private List<EndpointPropertiesHandler<RESTResource>> getPreHandlers() {
        List<EndpointPropertiesHandler<RESTResource>> preHandlers = new ArrayList<>();
        // The built-in URI handler comes first so later handlers see the base and resource paths
        // already applied.
        preHandlers.add(new RESTEndpointPropertiesHandler(RESTUtil.getBaseURIPath(context), RESTUtil.getResourcePath(context)));
        
        //Add the end users handler
        if(context.getContextObject("rest.plugin.endpoint.properties.handler") != null) {
            // A plugin can supply its own handler through this context object; it is cast without
            // a type check and placed before the signature handler.
            preHandlers.add((EndpointPropertiesHandler) context.getContextObject("rest.plugin.endpoint.properties.handler"));
        }

        // The signature handler is added last, so its init and handle both run after every other
        // handler's.
        preHandlers.add(new RESTEndpointPropertiesSignatureHandler(context));

        return preHandlers;
    }

	/**
	 * Does nothing; the Jersey client and delegate are not released here.
	 */
	@Override
	public void destroy() {
	}

    /**
     * Create response message as per the RestResponse
     * @param response rest response
     * @param loggingService logging service
     * @return Cloud message
     * @throws CloudInvocationException exception
     */
    protected CloudMessage createResponseMessage(ClientResponse response, 
                                                 final CloudAdapterLoggingService loggingService) throws CloudInvocationException {
        // Decides the message shape from the reply's content type and size before any body is
        // read, then copies response headers and, when a body is expected, fills the payload
        // through handleHttpResponse. On every failure path it first writes the native response to
        // diagnostics, and the header Content-Length is recorded in diagnostics in the finally
        // block.
        CloudMessage cloudMessage = null;
        RESTCloudMessage restCloudMessage = null;
        DiagnosticContext diagnosticContext = null;

        if (context.getContextObject("diagnosticContext") != null) {
            diagnosticContext = (DiagnosticContext)context.getContextObject("diagnosticContext");
        }
        String responseContentType=(String)response.getHeaders().getFirst("Content-Type");
        String encoding=CloudAdapterUtil.getCharSetEncoding(responseContentType);
        String contentLengthHeader=(String)response.getHeaders().getFirst("Content-Length");
        String transferEncoding=(String)response.getHeaders().getFirst("Transfer-Encoding");
        long contentLength=-1;
        // A missing, blank or non-numeric Content-Length leaves the length at -1, and a bad value
        // is only logged as a warning.
        if(contentLengthHeader != null && contentLengthHeader.trim().length() > 0) {
            try {
                contentLength=Long.parseLong(contentLengthHeader);
            }catch(Exception e) {
                loggingService.logWarning("Invalid contentLength = ["+contentLengthHeader+"]"+", the adapter will ignore it");
            }
        }
        // Treated as chunked when Transfer-Encoding is exactly "chunked" or the length is unknown;
        // for example a reply with Content-Length 2048 and no Transfer-Encoding is not chunked, so
        // its streams are not wrapped for counting.
        boolean chunked = ("chunked".equals(transferEncoding) || contentLength<0);

        logDebug("RESTEndpoint received chunked ? => "+chunked, null);


        // Read on each call, unlike the unstructured limit, which is fixed when the class loads.
        long maxStructuredThreshold = CloudAdapterUtil.getMaximumBodySizeConfiguredForStructuredPayload();

        // Starts from the header length and only ever grows, so the largest length seen is the one
        // reported.
        ContentLengthAccessor contentLengthAccessor = new ContentLengthAccessor(contentLength);

        // A Content-Type without a charset parameter is read as UTF-8.
        if (encoding == null) {
            encoding = "utf-8";
        }
        try {
            if(isMimetype(responseContentType)) {
                ContentType contentType = new ContentType(responseContentType);   		
                // Multipart is handled here only when the operation is not configured for a binary
                // response; a configured binary response falls to the binary branch below.
                if(!RESTUtil.isResponseBinary(context) && contentType.getPrimaryType().equals("multipart")) {
                    // Rejects early from the header alone: with a positive Content-Length above
                    // the unstructured limit the body is never read. Unknown lengths are checked
                    // later while the parts are counted.
                    if(contentLength>0 && contentLength>MAX_BODY_SIZE_UNSTRUCTURED) {
                       raisePayloadExceededException(contentLength, MAX_BODY_SIZE_UNSTRUCTURED);
                    }
                    //response contains multipart
                    MultipartContent multipartContent=getMultipartContentFromResponse(response, encoding, chunked,loggingService, maxStructuredThreshold);
                    contentLengthAccessor.setLength(multipartContent.getContentLength());
                    //prepare connector request message containing multiple attachments
                    cloudMessage = CloudMessageFactory.newInstance()
                                                      .createCloudMessage(MessageType.XML,
                                                                          (multipartContent == null) ? null
                                                                                                     : multipartContent.getAttachments());
                    restCloudMessage = new RESTCloudMessage(cloudMessage);
                    if(multipartContent != null) {
                        //set payload
                        if(isEndpointConfiguredForHtmlForm()) {
                            restCloudMessage.setMessagePayload(multipartContent.getFormData());
                            ActivityStreamUtil.setNativeResponsePayload(diagnosticContext, ActivityStreamUtil.formDataToString(multipartContent.getFormData()));
                        }else {
                            restCloudMessage.setMessagePayload(multipartContent.getPayload());
                            //adds the payload content type of the multipart response as a header
                            setMultipartPayloadContentHeader(restCloudMessage, multipartContent);
                            ActivityStreamUtil.setNativeResponsePayload(diagnosticContext, new String(multipartContent.getPayload()));
                        }
                        // Attachment metadata is added as JSON only when tracing is on.
                        if(diagnosticContext != null && diagnosticContext.isTracingEnabled()) {
                            diagnosticContext.setObject("responseAttachmentMetadata", CloudAdapterUtil.getAttachmentMetaDataAsJson(multipartContent.getAttachments(), loggingService, diagnosticContext) );
                        }
                    }
                }else if(!RESTUtil.isSessionManagementFlow(context) && (isSuccessStatus(response.getStatus())) && RESTUtil.isResponseBinary(context)) {
                    if(contentLength>0 && contentLength>MAX_BODY_SIZE_UNSTRUCTURED) {
                        raisePayloadExceededException(contentLength, MAX_BODY_SIZE_UNSTRUCTURED);
                    }
                    //response contains binary content
                    Attachment attachment = getBinaryContentAsAttachmentFromResponse(response, encoding, chunked,contentLengthAccessor,loggingService);
                    Map<String, Attachment> attachments =null;
                    attachments = new HashMap<>();
                    attachments.put(attachment.getPartName(), attachment);
                    cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML, attachments);
                    restCloudMessage = new RESTCloudMessage(cloudMessage);
                    Element attachmentKeyFieldElement = restCloudMessage.getMessagePayloadAsDocument().createElementNS("http://xmlns.oracle.com/cloud/ics/binary/v1/types", "streamReference");
                    attachmentKeyFieldElement.appendChild(restCloudMessage.getMessagePayloadAsDocument().createTextNode(attachment.getAttachmentKey()));			
                    restCloudMessage.getMessagePayloadAsDocument().appendChild(attachmentKeyFieldElement);
                    ActivityStreamUtil.setNativeResponsePayload(diagnosticContext, "Message had a Binary Content, therefore not shown in the activity Stream");
                }else {
                    // Plain replies are checked against the structured limit from the header only;
                    // their body is read and typed later by handleHttpResponse.
                    if(contentLength>0 && contentLength>maxStructuredThreshold) {
                        raisePayloadExceededException(contentLength, maxStructuredThreshold);
                    }
                    cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
                    restCloudMessage = new RESTCloudMessage(cloudMessage);
                }
            }else {
                // The same header check applies when the Content-Type is missing or not a valid
                // MIME type.
                if(contentLength>0 && contentLength>maxStructuredThreshold) {
                    raisePayloadExceededException(contentLength, maxStructuredThreshold);
                }
                cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
                restCloudMessage = new RESTCloudMessage(cloudMessage);
            }
            //add http headers
            MultivaluedMap<String, String> headers = response.getHeaders();
            loggingService.logDebug("Response headers " + headers);
            // Only the standard and custom headers configured for the operation are copied onto
            // the message.
            addResponseHttpHeaders(headers, cloudMessage);
            loggingService.logDebug("Response status " + response.getStatus());
            // The body is skipped for 204 and for a successful reply to an operation whose
            // isResponseExpected flag is false. Session management flows, an unset flag and any
            // non-success status always read it, so error bodies are available for the fault.
            // Example: flag false with status 200 skips the body; the same flag with 500 reads it.
            if (response != null &&
                response.getStatus() != Response.Status.NO_CONTENT.getStatusCode() && //Expect no Content for 204, avoid invoking response.getEntity()
                ((RESTUtil.isSessionManagementFlow(context)) || (context.getContextObject("isResponseExpected") == null) || ((Boolean)context.getContextObject("isResponseExpected")) || !isSuccessStatus(response.getStatus()))) {
                //read the response payload
                handleHttpResponse(response, restCloudMessage, contentLengthAccessor,loggingService, maxStructuredThreshold);

                // Records the counted size, which is the header value unless reading found a
                // larger count.
                addResponseSizeToCloudMessage(restCloudMessage, contentLengthAccessor.getLength(), CommonUtils.isOnPremContext());
            }
        } catch(CloudInvocationException cie) {
        	addNativeResponseToDiagnosticContext(response);
        	throw cie;
        } catch(InvalidContentLengthException contentLengthException) {
        	addNativeResponseToDiagnosticContext(response);
        	// A length violation detected while streaming is turned into the same
        	// payload-threshold fault as the header checks, using the length and limit the
        	// exception carries.
        	raisePayloadExceededException(contentLengthException.getLength(), contentLengthException.getThreshold());
        } catch(Exception e) {
        	addNativeResponseToDiagnosticContext(response);
            if (loggingService != null) {
                loggingService.logError("Was unable to process response due to: " + e.getMessage(), e);
            }
            // Remote application errors keep their own type; all other failures become a generic
            // response processing fault.
            if (e instanceof RemoteApplicationException) {
                throw (RemoteApplicationException)e;
            }
            throw RESTFaultGenerator.responseProcessingException(e, context);
        }finally {
            if(diagnosticContext != null) {
                // Stores the header length, -1 when unknown, whatever the outcome.
                diagnosticContext.setResponseContentLength(contentLength);
            }
        }
        return restCloudMessage;
    }
    
    private void addResponseSizeToCloudMessage(CloudMessage message, long responseSize, boolean isOnPremContext) {
        // Nothing is recorded for a zero size or a child flow. On-premises only the tracking size
        // property is set; otherwise the size is metered and stored as the response length
        // property. A message without properties gets a new map, which is then set on it.
        if (responseSize > 0 && context != null && !isChildOICFlow()) {
            logDebug("RESTEndpoint.addResponseSizeToCloudMessage called with [" + responseSize+"]", null);
            Map properties = message.getMessageProperties();
            if (properties == null) {
                properties = new HashMap();
            }
            if(isOnPremContext) {
                properties.put("tracking.nativeMessageSize", String.valueOf(responseSize));
            }else {
            recordPayloadLength(message, responseSize);
                properties.put("_responseLength", String.valueOf(responseSize));
            }
            message.setProperties(properties);
        }
    }

    private void recordPayloadLength(CloudMessage cloudMessage, long responseSize)
    {
        // Metering is skipped when URL optimization is on; otherwise the size is reported against
        // the endpoint URL stored in the context during initialize.
        if (responseSize > 0 && !isURLOptimizationEnabled()) {
            // Get the necessary dimensions for recording the payload byte length
            Map<String, String> dimensions = CloudAdapterUtil.getDimensions(context);
            // Use the MeteringUtil to record the response byte length
            MeteringUtil.setMessageSizeForInvoke(responseSize, (String)context.getContextObject("endpointURL"), dimensions);
        }
    }

        /**
         * Always throws. Example message: a 6000-byte body with a 5000-byte limit gives "Content
         * received of length 6000 bytes exceeds the maximum allowed threshold of 5000 bytes".
         */
        private void raisePayloadExceededException(long contentLength, long threshold) throws CloudInvocationException  {
            throw  RESTFaultGenerator
                    .ResponseHandler
                    .payloadProcessingException(new PayloadThresholdExceededException("Content received of length " + contentLength + " bytes exceeds the maximum allowed threshold of " + threshold + " bytes"), context);

        }
    /**
     * Adds a header named by the enum constant's name and holding the content type of the
     * multipart payload part; nothing is added when that type is missing or empty.
     */
    private void setMultipartPayloadContentHeader(RESTCloudMessage restCloudMessage,
                                                  MultipartContent multipartContent) {
        if (multipartContent != null) {
            String payloadContentType = multipartContent.getPayloadContentType();
            if (!CommonUtils.isNull(payloadContentType)) {
                HTTPHeaderBuilder headerBuilder = new HTTPHeaderBuilder();
                headerBuilder.setName(RESTConstants.IcsHeader.x_ics_multipartResponsePayloadType.name());
                headerBuilder.addValue(payloadContentType);
                MessageHeader payloadContentHeader = headerBuilder.build();
                restCloudMessage.addMessageHeader(payloadContentHeader);
            }
        }
    }

    /**
     * Checks whether the given content type can be parsed as a MIME type.
     * @param responseContentType content type of the response
     * @return true if the content type is a valid MIME type
     */
	
    private boolean isMimetype(String responseContentType) {
        // A missing or empty header is never a MIME type.
        if (CommonUtils.isNull(responseContentType)) {
            return false;
        }
        // The parse result is thrown away; only whether parsing succeeds matters.
        try {
            ContentType contentType = new ContentType(responseContentType);
            return true;
        } catch (Exception e) {
            // It is not standard mime type.
            return false;
        }
    }
    /**
     * Maps a status code to its family; for example 204 is SUCCESSFUL.
     */
    private boolean isSuccessStatus(int statusCode) {
        return Response.Status.Family.SUCCESSFUL == ClientResponse.Status.getFamilyByStatusCode(statusCode);
    }
    
    /**
     * For example 404 belongs to the CLIENT_ERROR family.
     */
    private boolean isClientError(int statusCode) {
		return Response.Status.Family.CLIENT_ERROR == ClientResponse.Status.getFamilyByStatusCode(statusCode);
	}

	/**
	 * For example 503 belongs to the SERVER_ERROR family; invoke uses this and the client-error
	 * check to decide on an SSL socket factory reset.
	 */
	private boolean isServerError(int statusCode) {
		return Response.Status.Family.SERVER_ERROR == ClientResponse.Status.getFamilyByStatusCode(statusCode);
    }

    /**
     * utility method to handle response from jersery connection
     * For 2XX response
     * 1. Set payload
     * 2. Set Payload type
     *
     * @param response rest response
     * @param responseCloudMessage cloud msg for inbound
     * @throws CloudInvocationException exception
     */
    private void handleHttpResponse(ClientResponse response, RESTCloudMessage responseCloudMessage,
                                    ContentLengthAccessor contentLengthAccessor,
                                    CloudAdapterLoggingService loggingService, long maxStructuredThreshold) throws CloudInvocationException {
        // Reparses the same length and chunked state as createResponseMessage, because this method
        // reads the body stream itself and must decide whether to wrap it for counting.
        loggingService.logDebug("RESTEndpoint Response status code is " + response.getStatus());
        String ct= (String)response.getHeaders().getFirst("Content-Type");
        String encoding=CloudAdapterUtil.getCharSetEncoding(ct);
        // Parameters such as charset are stripped; with no Content-Type the configured response
        // media type is used instead, or an empty string.
        String mediaType=getMediaTypeFromContentType(ct);
        String contentLengthHeader=(String)response.getHeaders().getFirst("Content-Length");
        String transferEncoding=(String)response.getHeaders().getFirst("Transfer-Encoding");
        DiagnosticContext diagnosticContext = null;
        if (context.getContextObject("diagnosticContext") != null) {
            diagnosticContext = (DiagnosticContext)context.getContextObject("diagnosticContext");
        }
        long contentLength=-1;
        if(contentLengthHeader != null && contentLengthHeader.trim().length() > 0) {
            try {
                contentLength=Long.parseLong(contentLengthHeader);
            }catch(Exception e) {
                loggingService.logWarning("Invalid contentLength = ["+contentLengthHeader+"]"+", the adapter will ignore it");
            }
        }
        boolean chunked = ("chunked".equals(transferEncoding) || contentLength<0);
        logDebug("RESTEndpoint received chunked ? => "+chunked, null);

        if (encoding == null) {
            encoding = "utf-8";
        }

        // gzip and deflate bodies are unwrapped before any read, so the getEntity calls below see
        // decompressed bytes.
        decodeContentIfRequired(response);

        //get content length from header
        //will be updated if need be
        contentLengthAccessor.setLength(contentLength);
        // Only a successful status is turned into a payload here; any other status falls through
        // to the error-response fault at the end.
        if (isSuccessStatus(response.getStatus())) {
            logDebug("Response media type " + mediaType, null);
            // Binary replies were already stored as attachments in createResponseMessage, so no
            // body is read here.
            if(RESTUtil.isResponseBinary(context)) {
                //handled as part of createResponseMessage
                return;
            }
            // JSON is matched by substring as well as exact type, so for example
            // application/vnd.api+json counts. The whole body is read into memory and its length
            // is checked against the structured limit afterwards.
            if (mediaType.equals("application/json") || supportedMediaTypeJSON(mediaType) ) {
                byte[] value=(byte[])response.getEntity(byte[].class);
                contentLengthAccessor.setLength(value!=null?value.length:0);
                //if we need to validate body length
                if(value != null && value.length>maxStructuredThreshold) {
                    raisePayloadExceededException(value.length, maxStructuredThreshold);
                }
                responseCloudMessage.setMessagePayload(value);
                responseCloudMessage.setPayloadMessageType(MessageType.JSON);
                try {
                    // The pretty-printed JSON goes only to diagnostics; a failure there is logged
                    // and does not affect the payload.
                    ActivityStreamUtil.setNativeResponsePayload(diagnosticContext, CommonUtils.prettyJson(new String(value, encoding)));
                }catch(Exception e)
                {
                    loggingService.logError(e.getLocalizedMessage());
                }
                return;

            } else if (mediaType.equals("application/xml") || mediaType.equals("text/xml") || mediaType.indexOf("xml") != -1) {
                //we do not want body to be greater than max size here
                Element e = null;
                Reader reader = null;
                InputStream in=null;
	            // XML is parsed as a stream. When chunked it passes through a counting wrapper
	            // with the structured limit, and its count becomes the length; otherwise the
	            // header length stands. Any parse or read error becomes a
	            // CloudInvocationException, and both the reader and the stream are closed in all
	            // cases.
	            try{
                    in = wrapInputStream((InputStream)response.getEntity(InputStream.class), chunked, maxStructuredThreshold);
                    reader = new InputStreamReader(in, encoding);
	                InputSource xml = new InputSource(reader);
	                e = CloudAdapterUtil.parseDocument(xml).getDocumentElement();
                    if(in instanceof CountingInputStream) {
                        long length=((CountingInputStream) in).getCount();
                        contentLengthAccessor.setLength(length);
                    }
	            } catch (Exception e1) {
	                throw new CloudInvocationException(e1);
	            } finally {
	                if (reader != null) {
	                    try {
	                        reader.close();
	                    } catch (IOException e1) {
	                        // ignore closing exception
	                    }
	                }
	                if(in != null) {
	                    try {
	                        in.close();
	                    }catch(IOException e1) {

	                    }
	                }
	            }
	            // The payload is the parsed root element, not the raw text.
	            responseCloudMessage.setMessagePayload(e);
	            responseCloudMessage.setPayloadMessageType(MessageType.XML);
	            try {
	                ActivityStreamUtil.setNativeResponsePayload(diagnosticContext, CloudAdapterUtil.getElementAsString(e), MediaType.APPLICATION_XML);
	            }
	            catch(Exception ig)
	            {
	                loggingService.logError(ig.getLocalizedMessage());
	            }

                return;
            } else if (mediaType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {
                // A form-urlencoded body becomes a map payload of type MAP.
                MultivaluedMap form = (MultivaluedMap)response.getEntity(MultivaluedMap.class);
                responseCloudMessage.setMessagePayload(form);
                responseCloudMessage.setPayloadMessageType(MessageType.MAP);
                ActivityStreamUtil.setNativeResponsePayload(diagnosticContext, ActivityStreamUtil.formDataToString(form));
                return;
            } else if (!mediaType.startsWith("multipart")) {
				// Any other non-multipart type is left without a payload and returns normally
				// after a warning; the wording of the warning depends on whether a response media
				// type is configured.
				String configuredResponseMediaType = RESTUtil.getConfiguredResponseMediaType(context);

				if(CommonUtils.isNull(configuredResponseMediaType)) {
					loggingService.logWarning("The service is configured to expect no response content. The http status reserved for such services is 204 but the status returned by the service is [" + response.getStatus() + "]");
				} else {
					loggingService.logWarning("content-type returned [" + ct + "] is not " +
						"supported. The service is configured to expect the content-type [" + configuredResponseMediaType + "]");
				}

				return;
            }

	        //multipart payload was already read in createResponseMessage, set its type from the configured media type
	        Map cloudOperationProps = context.getCloudOperationProperties();
	        // A multipart reply already has its payload from createResponseMessage; the configured
	        // multipart payload type only decides how it is typed. JSON keeps the bytes, XML
	        // parses them into an element, and form-data marks the map as MAP. Any other
	        // configured type falls through to the error-response fault below.
	        String configuredResMediaType=(String)cloudOperationProps.get("multipartResponsePayloadType");
	        if(supportedMediaTypeJSON(configuredResMediaType)) {
	            responseCloudMessage.setPayloadMessageType(MessageType.JSON);
	    		return;
            }else if (configuredResMediaType.indexOf("xml") != -1) {
                //set payload as element
	            byte[] data=(byte[])responseCloudMessage.getMessagePayload();
                InputStream is=new ByteArrayInputStream(data);
                // The length here is the size of the collected payload bytes.
                contentLengthAccessor.setLength(data!=null?data.length:0);
                Element e = null;
                Reader reader = null;
                try {
                    reader = new InputStreamReader(is, encoding);
                    InputSource xml = new InputSource(reader);
                    e = CloudAdapterUtil.parseDocument(xml).getDocumentElement();
                } catch (Exception e1) {
                    throw new CloudInvocationException(e1);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e1) {
                            // ignore closing exception
                        }
                    }
                }
                responseCloudMessage.setMessagePayload(e);
                responseCloudMessage.setPayloadMessageType(MessageType.XML);
                return;
	        } else if(configuredResMediaType.endsWith("form-data")) {
	            //payload already has MutiValuedMap, set as MessageType.MAP
	            responseCloudMessage.setPayloadMessageType(MessageType.MAP);
	            return;
	        }

        }

		// Reached for every non-success status and for multipart types not matched above.
		throw RESTFaultGenerator.errorResponseException(response, encoding, responseCloudMessage, loggingService, context);
    }

	private String getMediaTypeFromContentType(String ct) {

		// Without a Content-Type header the configured response media type decides how the body is
		// read; with none configured, the empty string matches none of the typed branches.
		if (ct == null) {
			logDebug("Content-type header is not available in the response.", null);
			String configuredResponseMediaType = RESTUtil.getConfiguredResponseMediaType(context);

			if(configuredResponseMediaType == null) {
				return "";
			} else {
				logDebug("Using the configured response mediaType [" + configuredResponseMediaType + "] to handle the http response.", null);
				return configuredResponseMediaType;
			}
		}

		// Only the part before the first semicolon is kept: "application/json; charset=UTF-8"
		// gives "application/json". A value without a semicolon is returned as is, untrimmed.
		int i = ct.indexOf(';');
		if (i == -1) {
			return ct;
		}

		String mediaType = ct.substring(0, i);
		return mediaType.trim();
	}

    /**
     * 1. Identify the HTTP response headers configration
     * 2. Create a map of standard and custom headers, these are designated as headerList
     * 3. Iterate through headerList and add as part of response cloud message
     * 
     * @param headers HTTP headers
     * @param responseMessage return response msg
     */
    private void addResponseHttpHeaders(MultivaluedMap<String, String> headers, CloudMessage responseMessage) {
        // The configured header names come from the response schema namespace, split into the
        // "Standard" and "Custom" lists.
        String nameSpace = RESTUtil.getResponseNSForTypes(context);
        Map<String, List<String>> resHeaders = RESTUtil.getListOfHeaders(nameSpace, context);
        List<String> standardHeaders = resHeaders.get("Standard");
        List<String> customHeaders = resHeaders.get("Custom");
        CloudAdapterUtil.addResponseHTTPHeadersToCloudMessage(headers, responseMessage, standardHeaders, customHeaders);
    }


    /**
     * Only the operation path is required; a missing target operation is allowed here.
     */
    private void verifyAvailableContextObjects() throws CloudInvocationException {
        String operationName = (String)context.getContextObject("targetOperation");
        String invocationPath = (String)context.getContextObject("operationPath");

        if (invocationPath == null) {
            throw new CloudInvocationException("RESTEndpoint triggered with null operation path.");
        }
    }

    
    /**
     * Only gzip and deflate, in any case, are decoded; other encodings leave the entity unchanged.
     * The wrapped stream replaces the entity stream, and a failure while creating it becomes a
     * response processing fault.
     */
    public void decodeContentIfRequired(ClientResponse response) throws CloudInvocationException {
        String content_encoding = (String)response.getHeaders().getFirst("Content-Encoding");

        if (content_encoding == null) {
            return;
        }
        InputStream contentStream = null;
        try {
            if (content_encoding.equalsIgnoreCase("gzip")) {
                contentStream = new GZIPInputStream(response.getEntityInputStream());
            } else if (content_encoding.equalsIgnoreCase("deflate")) {
                    contentStream = new InflaterInputStream(response.getEntityInputStream());
            }


        } catch (Exception exp) {
            throw RESTFaultGenerator.responseProcessingException(exp, context);
        }

        if (contentStream != null) {
            response.setEntityInputStream(contentStream);
        }

    }

    /**
     * Sends the one attachment stream as the whole body and returns the raw response. Failures are
     * wrapped the same way as in invoke, and any CloudInvocationException that leaves the method
     * is tagged with the binary-data error code and the target URL.
     */
    private ClientResponse invokeBinaryOperation(CloudMessage message,
                                                 RESTResource restResource,
                                                 CloudAdapterLoggingService loggingService) throws CloudInvocationException {
        ClientResponse response = null;
        try {
        try {
            Attachment attachment = null;
            // Only a message with exactly one attachment is used; zero or several attachments
            // leave it null and lead to the no-content error.
            if (message.getAttachments() != null && message.getAttachments().size() == 1) {
                attachment = (Attachment)message.getAttachments().values().toArray()[0];
            }
            // This exception is caught by the generic handler below and wrapped again as an
            // endpoint invocation fault.
            if (attachment == null) {
                throw new CloudInvocationException("No content found for outbound request payload. RESTResource = " + restResource.toString());
            }

                // The attachment stream is closed as soon as the request returns, whether or not
                // it succeeded.
                try(InputStream is = attachment.getInputStream()) {
                    restResource.addContent(is);
            response = restResource.request();
            }
        } catch (ClientHandlerException clientHandlerException) {
            // As in invoke, an SSL root cause gives a retriable fault and any other cause a
            // non-retriable one.
            logError("oracle.cloud.connector.impl.RESTEndpoint.invokeBinaryOperation#Caught ClientHandlerException.", clientHandlerException);
            Throwable rootCause = clientHandlerException.getCause();
            if (rootCause instanceof SSLException) {
                logError("oracle.cloud.connector.impl.RESTEndpoint.invoke#" +
                    "Throwing retriable error as rootCause is SSLException");
                throw RESTFaultGenerator.retriableEndpointInvocationException(clientHandlerException,
                    getTargetURL(message), context);
            } else {
                throw RESTFaultGenerator.endpointInvocationException(clientHandlerException, getTargetURL(message), context);
            }
        }

        catch (Exception e) {
            // Any other failure while sending is logged with its cause and wrapped as a
            // non-retriable endpoint fault.
            loggingService.logError("[RESTEndpoint] ::: Errored out while handling binary data:: " + e.getMessage(), e);
            throw RESTFaultGenerator.endpointInvocationException(e, getTargetURL(message),
                context);
        }
        } catch (CloudInvocationException e) {
            // The error detail is set on the exception itself before it is rethrown.
            loggingService.logError("[RESTEndpoint] ::: Errored out while handling binary data:: " + e.getMessage());
            CloudAdapterUtil.setErrorDetailForException(e, CloudAdapterErrorCode.ERR_BINARY_DATA_EXCEPTION, getTargetURL(message).toString(), className, "invokeBinaryOperation");
            throw e;
        }
        
        return response;
    }

    /**
     * Builds a FormDataMultiPart from the message payload and its attachments and sends it. Parse,
     * I/O and CloudInvocationException failures are each tagged with their own error code and the
     * target URL.
     */
    private ClientResponse invokeMultiPartOperation(CloudMessage message, RESTResource restResource,
                                                    CloudAdapterLoggingService loggingService,
                                                    DiagnosticContext diagnosticContext) throws CloudInvocationException {
        ClientResponse response = null;
        try {
            // The request media type decides the layout (ending in "mixed" or "form-data") and the
            // configured payload type decides how the payload part is typed.
            String requestMediaType =
                (String)context.getCloudOperationProperties().get("RequestMediaType");
            String configuredMediaType =
                (String)context.getCloudOperationProperties().get("multipartRequestPayloadType");
            Object restPayload = message.getMessagePayload();
            // A DOM payload is turned into a UTF-8 string first so it can be a text field.
            if (restPayload instanceof Node) {
                restPayload =
                        CloudAdapterUtil.getDomAsString((Node)restPayload, "UTF-8", false);
            }
            FormDataMultiPart form = new FormDataMultiPart();
            // For mixed requests the payload becomes one unnamed JSON or XML part with its
            // Content-Disposition removed; a request type ending in neither "mixed" nor
            // "form-data" adds no payload part at all.
            if (requestMediaType.endsWith("mixed")) {
                if (configuredMediaType.indexOf("json") != -1) {
                    if (restPayload != null) {
                        form.field("", restPayload, MediaType.APPLICATION_JSON_TYPE);
                        form.getField("").setFormDataContentDisposition(null);
                    }
                } else if (configuredMediaType.indexOf("xml") != -1) {
                    if (restPayload != null) {
                        form.field("", restPayload, MediaType.APPLICATION_XML_TYPE);
                        form.getField("").setFormDataContentDisposition(null);
                        if(diagnosticContext != null) {
                            diagnosticContext.setRequestMediaType(MediaType.APPLICATION_XML);
                        }
                    }
                }

            }
            
            // Form-data requests treat JSON and XML payloads the same way; a form-data payload
            // type instead needs a MultivaluedMap payload.
            if (requestMediaType.endsWith("form-data")) {
                if (configuredMediaType.indexOf("json") != -1) {
                    if (restPayload != null) {
                        form.field("", restPayload, MediaType.APPLICATION_JSON_TYPE);
                        form.getField("").setFormDataContentDisposition(null);
                    }
                } else if (configuredMediaType.indexOf("xml") != -1) {
                    if (restPayload != null) {
                        form.field("", restPayload, MediaType.APPLICATION_XML_TYPE);
                        form.getField("").setFormDataContentDisposition(null);
                        if(diagnosticContext != null) {
                            diagnosticContext.setRequestMediaType(MediaType.APPLICATION_XML);
                        }
                    }
                }else if(configuredMediaType.endsWith("form-data")) {
                    // One text part per key, using only the first value of each key: {a:[x,y]}
                    // sends a single part named a with value x. A payload that is not a
                    // MultivaluedMap adds nothing.
                    if(restPayload instanceof MultivaluedMap) {
                    Iterator<String> it = ((MultivaluedMap)restPayload).keySet().iterator();
                    while (it.hasNext()) {
                        String theKey = it.next();
                        FormDataContentDisposition cd1 =
                            new FormDataContentDisposition("form-data; name=\"" + theKey + "\"");
                        FormDataBodyPart fdp1 =
                            new FormDataBodyPart(cd1, (String)((MultivaluedMap)restPayload).getFirst(theKey));
                        form.bodyPart(fdp1);
                    }
                }
                }
            }

            // Each non-null attachment becomes one part whose name is the attachment's part name
            // and whose type comes from the attachment's content type.
            Map<String, Attachment> attachmentsMap = message.getAttachments();
            StringBuilder fileFormFieldNames = new StringBuilder();
            if (attachmentsMap != null) {
                for (String fileName : attachmentsMap.keySet()) {
                    Attachment attachment = attachmentsMap.get(fileName);
                    if (attachment != null) {
                        InputStream inputStream = attachment.getInputStream();
                        FormDataBodyPart fdp =
                            new FormDataBodyPart(attachment.getPartName(), inputStream, MediaType.valueOf(attachment.getContentType()));
                        String fileInputHtmlFormFieldName =
                            attachment.getProperty("fileInputHtmlFieldName");
                        //this is because when the payload is schemaless for multipart and file field name is not specified by user
                        if (fileInputHtmlFormFieldName == null || fileInputHtmlFormFieldName.equals("")) {
                            fileInputHtmlFormFieldName = attachment.getPartName();
                        }
                        // Collected only for diagnostics, one line per file in the form "field =
                        // partName".
                        fileFormFieldNames.append("\n ").append(fileInputHtmlFormFieldName!=null?fileInputHtmlFormFieldName:"").append(" = ").append(attachment.getPartName());
                            
                        FormDataContentDisposition disposition = null;
                        ContentDisposition cd = null;
                        // The attachment's own disposition is used when set and different from the
                        // bare "form-data"; otherwise one is built from the field name and part
                        // name. Example: field "file" and part "a.pdf" give form-data;
                        // name="file"; filename="a.pdf";.
                        if(attachment.getContentDisposition() != null && !attachment.getContentDisposition().equals("form-data"))
                        {
                            // For SDK versions with the ordering feature, the subclass writes only
                            // the type, then name, then filename, and drops any other disposition
                            // parameters.
                            if(CloudAdapterUtil.versionCheck(CloudAdapterSdkFeatureType.MULTIPART_CONTENT_DISPOSITION_ORDER,CloudAdapterUtil.getSDKVersion(context)))
                            {
                                disposition = new FormDataContentDisposition(attachment.getContentDisposition()) {

                                    @Override
                                    protected StringBuilder toStringBuffer() {
                                            final StringBuilder st=new StringBuilder();
                                            st.append(this.getType());
                                            addStringParameter(st,"name", this.getName());
                                            addStringParameter(st,"filename", this.getFileName());
        
                                        return st;
                                    }
                                };
                            }
                            else {
                                disposition = new FormDataContentDisposition(attachment.getContentDisposition());
                            }
                        }
                        else {
                            if(CloudAdapterUtil.versionCheck(CloudAdapterSdkFeatureType.MULTIPART_CONTENT_DISPOSITION_ORDER,CloudAdapterUtil.getSDKVersion(context)))
                            {
                                disposition = new FormDataContentDisposition("form-data; " + "name=\"" + fileInputHtmlFormFieldName + "\"; filename=\"" + attachment.getPartName() + "\";") {

                                    @Override
                                    protected StringBuilder toStringBuffer() {
                                            final StringBuilder st=new StringBuilder();
                                            st.append(this.getType());
                                            addStringParameter(st,"name", this.getName());
                                            addStringParameter(st,"filename", this.getFileName());
        
                                        return st;
                                    }
                                };
                            }
                            else {
                                disposition = new FormDataContentDisposition("form-data; " + "name=\"" + fileInputHtmlFormFieldName + "\"; filename=\"" + attachment.getPartName() + "\";");
                }
                        }
                        
                        if(disposition != null)
                            fdp.setContentDisposition(disposition);
                        
                        // Content-ID, Content-Transfer-Encoding and Content-Description are copied
                        // only when the attachment defines them.
                        if(attachment.getContentID() != null)
                            fdp.getHeaders().putSingle("Content-ID", attachment.getContentID());

                        if(attachment.getTransferEncoding() != null)
                            fdp.getHeaders().putSingle("Content-Transfer-Encoding", attachment.getTransferEncoding());

                        if(attachment.getContentDescription() != null)
                            fdp.getHeaders().putSingle("Content-Description", attachment.getContentDescription());
                        
                        form.bodyPart(fdp);
                        
                        }
                    }
                }
            
            // The diagnostic context must be non-null here; invoke always passes one.
            if(diagnosticContext.isTracingEnabled()) {
                ActivityStreamUtil.setDiagnosticForMultiRequest(diagnosticContext, restPayload, CloudAdapterUtil.getAttachmentMetaDataAsJson(attachmentsMap, loggingService, diagnosticContext), ((RESTCloudMessage)message)!=null?((RESTCloudMessage)message).getPayload():null, fileFormFieldNames.toString(), requestMediaType, configuredMediaType);
            }
            // Send failures are handled as in invoke: SSL gives a retriable fault, and anything
            // else a non-retriable one.
            try {
                restResource.addContent(form);
                response = restResource.request();
            } catch (ClientHandlerException clientHandlerException)
            {
                logError("oracle.cloud.connector.impl.RESTEndpoint.invokeMutiPartOperation#Caught ClientHandlerException.", clientHandlerException);
                Throwable rootCause = clientHandlerException.getCause();
                if (rootCause instanceof SSLException)
                {
                    logError("oracle.cloud.connector.impl.RESTEndpoint.invokeMultiPartException#" + "Throwing retriable error as rootCause is SSLException");
                    throw RESTFaultGenerator.retriableEndpointInvocationException(clientHandlerException,getTargetURL(message), context);
                } else
                {
                    throw RESTFaultGenerator.endpointInvocationException(clientHandlerException,getTargetURL(message), context);
                }
            }

            catch (Exception e)
            {
                throw RESTFaultGenerator.endpointInvocationException(e, getTargetURL(message), context);
            }
        } catch (ParseException e) {
            // Raised when a disposition string cannot be parsed.
            loggingService.logError("[RESTEndpoint] ::: ParsingException while handling multipart data:: " +
                e.getMessage());
            CloudInvocationException cic = new CloudInvocationException(e);
            CloudAdapterUtil.setErrorDetailForException(cic, CloudAdapterErrorCode.ERR_PARSING_EXCEPTION, getTargetURL(message).toString(), className, "invokeMultiPartOperation");
            throw cic;
        } catch (IOException e) {
            // Raised when an attachment stream cannot be opened.
            loggingService.logError("[RESTEndpoint] ::: IOException while handling multipart data:: " +
                e.getMessage());
            CloudInvocationException cic = new CloudInvocationException(e);
            CloudAdapterUtil.setErrorDetailForException(cic, CloudAdapterErrorCode.ERR_IO_EXCEPTION, getTargetURL(message).toString(), className, "invokeMultiPartOperation");
            throw cic;
        }
        catch (CloudInvocationException e) {
            loggingService.logError("[RESTEndpoint] ::: Errored out while handling multipart data:: " +
                e.getMessage());
            CloudAdapterUtil.setErrorDetailForException(e, CloudAdapterErrorCode.ERR_MULTIPART_EXCEPTION, getTargetURL(message).toString(), className, "invokeMultiPartOperation");
            throw e;
        }
        return response;
    }

    /**
     * Writes through the adapter logging service only at DEBUG level. Before a context exists it
     * falls back to the java.util.logging logger at FINE, and the message then has no surrounding
     * brackets.
     */
    private void logDebug(String msg, Exception e) {
        if (loggerService == null && context != null) {
            loggerService = context.getLoggingService();
    }
        if(loggerService != null) {
            if(loggerService.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                if(e != null) {
                    loggerService.logDebug("["+msg +"], Cause =[" +e.getMessage() + "]", e);
                }else {
                    loggerService.logDebug("["+msg +"]", e);
    }
        }
        }else {
            Logger logger = Logger.getLogger("oracle.soa.adapter");
            if(e != null) {
                logger.log(java.util.logging.Level.FINE, msg, e);
            }else {
                logger.log(java.util.logging.Level.FINE, msg);
    }
        }
    }


    /**
     * Logs an error with no cause.
     */
    private void logError(String msg) {
        logError(msg, null);
    }
    /**
     * Same lookup as logDebug but with no level check; the fallback logger uses SEVERE.
     */
    private void logError(String msg, Throwable e) {
        if (loggerService == null && context != null) {
            loggerService = context.getLoggingService();
        }
        if (loggerService != null) {
            if (e != null) {
                loggerService.logError("[" + msg + "], Cause =[" + e.getMessage() + "]", e);
            } else {
                loggerService.logError("[" + msg + "]");
            }
        } else {
            Logger logger = Logger.getLogger("oracle.soa.adapter");
            if (e != null) {
                logger.log(Level.SEVERE, msg, e);
            } else {
                logger.log(Level.SEVERE, msg);
            }
        }
    }

	/**
	 * Closes the stream of every attachment; an IOException is logged at debug level so the other
	 * attachments are still closed.
	 */
	private void closeAttachmentInputStreams(CloudMessage message) {
		Map<String, Attachment> attachmentsMap = message.getAttachments();
		if (attachmentsMap != null && !attachmentsMap.isEmpty()) {
			for (String fileName : attachmentsMap.keySet()) {
				Attachment attachment = attachmentsMap.get(fileName);
				try {
					attachment.closeInputStream();
				} catch (IOException e) {
					logDebug(e.getMessage(), e);
				}
			}
		}
	}
    
    /**
     * Retrieve the binary content from the response and store it as an attachment
     * @param response REST response
     * @param encoding eg. UTF-8
     * @param chunked
     * @return the stored attachment
     * @throws CloudInvocationException exception information
     */
    private Attachment getBinaryContentAsAttachmentFromResponse(ClientResponse response, String encoding,boolean chunked, ContentLengthAccessor contentLengthAccessor, CloudAdapterLoggingService logger) throws CloudInvocationException {

        // Stores the whole body as one attachment with a random UUID file name and returns it with
        // its storage key set. The transfer encoding comes from the Content-Transfer-Encoding
        // header, defaulting to "binary". The stream is closed in the finally block once storing
        // is done.
        Attachment attachment = null;
        InputStream in=null;
        try {
            ContentType contentType = new ContentType((String)response.getHeaders().getFirst("Content-Type"));
            if(RESTUtil.isResponseBinary(context))
            {
                in = wrapInputStream(response.getEntityInputStream(),chunked,MAX_BODY_SIZE_UNSTRUCTURED);
                encoding = (String)response.getHeaders().getFirst("Content-Transfer-Encoding");
                if (encoding == null) {
                    encoding = "binary";
                }
                UUID uuid = UUID.randomUUID();
                String fileName = uuid.toString();
                attachment =
                        new AttachmentImpl(null, getMediaTypeFromContentType(contentType.toString()), encoding, fileName, null,
                                           null, in);
                oracle.tip.adapter.api.record.Attachment apiAttachment = CloudAdapterUtil.getApiAttachmentForCloudAttachment(attachment);
                AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
                logDebug("Calling storeAttachment", null);
                String key = attachmentManager.storeAttachment(apiAttachment);
                logDebug("storeAttachment completed", null);
                apiAttachment.setProperty("attachmentKey", key);
                attachment.setAttachmentKey(key);
                attachmentManager = null;
                long total=0;
                VirtualFile virtualFile =null;
                // The byte total comes from the counting stream when wrapped, otherwise from the
                // stored file's length; a lookup failure leaves it 0.
                if(in instanceof CountingInputStream) {
                    total=((CountingInputStream) in).getCount();
                }else {
                    try {
                        virtualFile = VirtualFileSystemView.getInstance().resolve(key);
                        total = virtualFile.length();
                    } catch (Throwable e) {
                    }
                }
                contentLengthAccessor.setLength(total);
                logDebug("Number of bytes read = "+total +" threshold = "+MAX_BODY_SIZE_UNSTRUCTURED, null);
                // An oversized body raises a threshold fault; the stored file is deleted first
                // only when it was looked up above, which happens only in the non-counting path.
                if(total>MAX_BODY_SIZE_UNSTRUCTURED) {
                    if(virtualFile != null) {
                        try {
                            virtualFile.delete();
                        }catch(Exception e) {

                        }
                    }
                  raisePayloadExceededException(total, MAX_BODY_SIZE_UNSTRUCTURED);
                }
            }
        }catch(IOException io) {
            // I/O and other failures are logged with the message and cause and rethrown as a
            // CloudInvocationException.
            if(logger != null) {
                logger.logError("Unable to process binary response due to: " + io.getMessage(), io);
            }
            throw  new CloudInvocationException(io);
        } catch (Exception e) {
            if(logger != null) {
                logger.logError("Unable to process binary response due to: " + e.getMessage(), e);
            }
            throw  new CloudInvocationException(e);
        }finally {
            if(in != null) {
                try {
                    in.close();
                }catch(Exception e) {

                }
            }
            }

        return attachment;
    }

    /**
     * Parses the reply with JavaMail and splits its parts into form fields, payload bytes and
     * stored file attachments, counting bytes against the unstructured limit. Returns null when
     * the body is not multipart. On overflow all attachments stored so far are deleted and a
     * threshold fault is raised.
     */
    private MultipartContent getMultipartContentFromResponse(ClientResponse response, String encoding,boolean chunked,CloudAdapterLoggingService logger,long maxStructuredThreshold) throws CloudInvocationException {
        //Check if response type is multipart
        try {
            InputStream inputStream=null;
            ByteArrayOutputStream outputStream=null;
            ContentType contentType = new ContentType((String)response.getHeaders().getFirst("Content-Type"));
            if (!contentType.getPrimaryType().equals("multipart")) {
                return null;
            }

            //getting the response from REST service
            ResponseDataSource rds = new ResponseDataSource(response);
            MimeMultipart mimeMultiPart = new MimeMultipart(rds);
            outputStream = new ByteArrayOutputStream();

			String payloadContentType = null;
            Map<String, Attachment> attachments = new HashMap<>();
            Map<String, String> formdata = new HashMap<>();
            long totalCount = 0;
            logDebug(" Trying to retrive mimeCount", null);
            long t = System.currentTimeMillis();
			int mimeCount = mimeMultiPart.getCount();
            logDebug(" Found ["+mimeCount + "] parts in ["+(System.currentTimeMillis()-t) + "] msecs", null);
            List<String> attachmentKeys=new ArrayList<String>();
            // The limit is checked before each part, so reading stops at the first part after the
            // running total passes it; for example with a 10 MB limit, parts of 6 MB and 5 MB
            // reach 11 MB, no further part is read, and the overflow is reported after the loop.
            for (int i = 0; i < mimeCount && totalCount<= MAX_BODY_SIZE_UNSTRUCTURED; i++) {
                MimeBodyPart part = (MimeBodyPart)mimeMultiPart.getBodyPart(i);
                // A part without a file name is content, not an attachment.
                if (part.getFileName() == null) {
                    //body part is a non-attachment
                    if (contentType.getSubType().equals("form-data")) {
                        //payload is form-data
                        //get the associated field name of the body part
                        if(part.getHeader("Content-Disposition") !=null)
                        {
                            // In form-data replies a part with a Content-Disposition is a named
                            // field stored by its HTML field name; its character length counts
                            // toward the total only for chunked replies.
                            String paramName = CloudAdapterUtil.getHTMLFieldNameFromBodyPart(part);
                        //get the contents of the body part
                        String paramValue =(String)part.getContent();
                        //add it to multipart content
                        formdata.put(paramName, paramValue);
                        if(chunked) {
                            totalCount+=paramValue!=null?paramValue.length():0;
                        }
                        }
                        else //no field name, so the part is read as the payload
                        {
                            // A form-data part without a disposition is read as payload; its bytes
                            // are appended to the others and its content type overwrites any
                            // earlier one.
                            try(InputStream is = part.getInputStream();
                                InputStream wis=wrapInputStream(is,chunked,maxStructuredThreshold)) {
                                byte[] body = getBodyFromMultipartResponse(wis, encoding, logger);
                                outputStream.write(body);
								payloadContentType = part.getContentType();
                                if(chunked) {
                                    totalCount+=body!=null?body.length:0;
                                }
                            }
                    }
                    } else if (contentType.getSubType().equals("mixed")) {
                        //payload is multipart
                        try(InputStream is = part.getInputStream();
                            InputStream wis=wrapInputStream(is,chunked,maxStructuredThreshold)) {
                            byte[] body = getBodyFromMultipartResponse(wis, encoding, logger);
                            outputStream.write(body);
							payloadContentType = part.getContentType();
                            if(chunked) {
                                totalCount+=body!=null?body.length:0;
                            }
                        }
                    }
                } else {
                    // File parts are wrapped with the unstructured limit, not the structured one
                    // used for payload parts.
                    inputStream = wrapInputStream(part.getInputStream(), chunked, MAX_BODY_SIZE_UNSTRUCTURED);
                    //attachment part
                    Attachment attachment = new AttachmentImpl(part.getContentID(), getMediaTypeFromContentType(part.getContentType()),
                                                               part.getEncoding(), part.getFileName(), part.getDisposition(),part.getDescription(),inputStream);
                    //get the associated field name of the body part
                    if(part.getHeader("Content-Disposition") !=null)
                    {
                    // The HTML field name is stored on the attachment only when the part has a
                    // Content-Disposition header.
                    String fieldName = CloudAdapterUtil.getHTMLFieldNameFromBodyPart(part);
                    //add it to attachment properties
                    attachment.setProperty("fileInputHtmlFieldName", fieldName);
                    }
                    
                     //add it to multipart content
                    attachments.put(attachment.getPartName(), attachment);

                    oracle.tip.adapter.api.record.Attachment apiAttachment =
                        CloudAdapterUtil.getApiAttachmentForCloudAttachment(attachment);
                    //get the attachment manager
                    AttachmentManager attachmentManager =
                    AttachmentManagerFactory.getAttachmentManager();
                    // Each key is kept so the stored files can be deleted if the total later goes
                    // over the limit.
                    String key=attachmentManager.storeAttachment(apiAttachment);
                    attachmentKeys.add(key);
                    // A file part always adds to the total: the counted bytes when wrapped,
                    // otherwise the stored file length, and nothing when the lookup fails.
                    if(inputStream instanceof CountingInputStream) {
                        totalCount+=((CountingInputStream) inputStream).getCount();
                    }else {
                            try {
                            VirtualFile virtualFile = VirtualFileSystemView.getInstance().resolve(key);
                                totalCount += virtualFile.length();
                        } catch (Exception e) {
                                
                            }
                        }
                        apiAttachment.setProperty("attachmentKey", key);
                        attachment.setAttachmentKey(key);
						attachmentManager = null;
                }
            }
            logDebug("Number of bytes read = [" + totalCount + "] threshold = [" + MAX_BODY_SIZE_UNSTRUCTURED + "]", null);
            if (totalCount > MAX_BODY_SIZE_UNSTRUCTURED) {
                if (attachmentKeys.size() > 0) {
                    for (String key : attachmentKeys) {
                        try {
                            VirtualFile virtualFile =
                                VirtualFileSystemView.getInstance().resolve(key);
                            virtualFile.delete();
                        } catch (Exception e) {
                            
                        }
                    }
                }
                raisePayloadExceededException(totalCount, MAX_BODY_SIZE_UNSTRUCTURED);
            }
            // The payload is all non-field content bytes in part order; the length is the counted
            // total, which can stay 0 for a non-chunked reply without file parts.
            byte[] payload = outputStream.toByteArray();
            MultipartContent content = new MultipartContent(payload, formdata, attachments);
			content.setPayloadContentType(payloadContentType);
            content.setContentLength(totalCount);
            return content;
        }catch(CloudInvocationException cie) {
            throw cie;
        }catch(MessagingException me) {
            if(logger != null) {
                logger.logError("Unable to process multipart response due to: " + me.getMessage(), me);
            }
            throw RESTFaultGenerator.ResponseHandler.payloadProcessingException(new Exception("Target REST endpoint did not send a valid multipart payload in response. Please make sure that the target service is working as expected", me), context);
        } catch(Exception e) {
            if(logger != null) {
                logger.logError("Unable to process multipart response due to: " + e.getMessage(), e);
            }
            if (e instanceof RemoteApplicationException) {
                throw (RemoteApplicationException)e;
            }
            throw RESTFaultGenerator.responseProcessingException(e, context);
        }
    }

    /**
     * Method to get the body from a multipart response part for payload dispatch
     * @param inputStream stream of the body part
     * @param encoding
     * @param logger 
     * @return the body bytes, or null if unavailable
     */
    private byte[] getBodyFromMultipartResponse(InputStream inputStream, String encoding, CloudAdapterLoggingService logger) {
        // Reads the whole part into memory. A null stream gives null, and an IOException is logged
        // and also gives null.
        if(inputStream == null) return null;
		try {
			return inputStream.readAllBytes();
		} catch (IOException e) {
            logger.logError("Unable to get multipart response body " + e.getMessage(), e);
		}
		return null;
	}
    
    /**
     * True only when the configured multipart response type ends with "form-data", e.g.
     * "multipart/form-data"; a missing value gives false.
     */
    private boolean isEndpointConfiguredForHtmlForm() {
        Map cloudOperationProps = context.getCloudOperationProperties();
        String configuredResMediaType = (String)cloudOperationProps.get("multipartResponsePayloadType");
        if(configuredResMediaType != null && configuredResMediaType.endsWith("form-data"))
        {
            return true;    
        }       
        return false;
    }

    /**
     * Carries the result of one multipart parse; contentLength is the counted byte total rather
     * than the Content-Length header.
     */
    private class MultipartContent {
        Map<String, Attachment> attachments;
        byte[] payload;
        long contentLength;
        String payloadContentType;
        Map<String, String> formData;

        Map<String, Attachment> getAttachments() {
            return attachments;
        }
        void setAttachments(Map<String, Attachment> m_attachments) {
            attachments = m_attachments;
        }
        byte[] getPayload() {
            return payload;
        }
        void setPayload(byte[] m_payload) {
            payload = m_payload;
        }
        Map<String, String> getFormData() {
            return formData;
        }
        void setFormData(Map<String, String> m_formData) {
            formData = m_formData;
        }

        public String getPayloadContentType() {
			return payloadContentType;
        }
        public void setPayloadContentType(String payloadContentType) {
			this.payloadContentType = payloadContentType;
        }
        public void setContentLength(long contentLength) {
            this.contentLength=contentLength;
        }
        public long getContentLength() {
            return contentLength;
        }

        MultipartContent(byte[] m_payload, Map<String, String> m_formData,
                Map<String, Attachment> m_attachments) {
            this.payload = m_payload;
			this.formData = m_formData;
            this.attachments = m_attachments;
		}

        MultipartContent(byte[] m_payload, String payloadContentType, Map<String, String> m_formData,
                         Map<String, Attachment> m_attachments) {
            this.payload = m_payload;
			this.payloadContentType=payloadContentType;
            this.formData = m_formData;
            this.attachments = m_attachments;
		}
	}


    /**
     * Keeps the largest length reported so far: starting from -1, setLength(300) gives 300, and a
     * later setLength(100) leaves 300. This lets later reads raise the header value but never
     * lower it.
     */
    protected static class ContentLengthAccessor {
        private long _contentLength = 0;
        ContentLengthAccessor(long contentLength) {
            _contentLength = contentLength;
        }
        void setLength(long contentLength) {
            if(contentLength >_contentLength) {
                this._contentLength = contentLength;
            }
        }
        long getLength() {
            return _contentLength;
        }
    }

    /**
     * With Jersey 2 enabled the delegate's resource is returned, so the delegate must already
     * exist from an earlier invoke; otherwise this returns the resource of the last Jersey 1 call.
     */
    public RESTResource getRestResource() {
		if (RESTUtil.isJersey2Enabled()) {
			return delegate.getRestResource();
		}
		return this.restResource;
    }
    


    private void addNativeResponseToDiagnosticContext(final ClientResponse response) {
    	try{
	        // Does nothing without a response or a diagnostic context.
	        DiagnosticContext ctx = (DiagnosticContext)context.getContextObject("diagnosticContext");

	        if(response == null || ctx == null)
	        	return;

        	// Rewinds the entity stream to re-read the body, which needs an entity already
        	// buffered by invoke; any failure here or later is logged and never thrown.
        	response.getEntityInputStream().reset();
            String ct= (String)response.getHeaders().getFirst("Content-Type");
            String encoding=CloudAdapterUtil.getCharSetEncoding(ct);

            String mediaType=getMediaTypeFromContentType(ct);
            ContentType contentType = new ContentType(ct);

            if (encoding == null) {
                encoding = "utf-8";
            }

            long maxStructuredThreshold = CloudAdapterUtil.getMaximumBodySizeConfiguredForStructuredPayload();

            // Decoding is applied again before the body is re-read.
            decodeContentIfRequired(response);

            if(contentType.getPrimaryType().equals("multipart")) {

                // Re-parses multipart bodies with counting always on, then shows either the form
                // fields as "[key : value]" lines or the payload text, truncated.
                MultipartContent multipartContent = getMultipartContentFromResponse(response, encoding, true, context.getLoggingService(), maxStructuredThreshold);
                if(multipartContent!=null && isEndpointConfiguredForHtmlForm()) {
                    Map<String, String> formData = multipartContent.getFormData();
                    StringBuilder sb = new StringBuilder();
                    if(formData != null && formData.size()>0) {
                        for(String key : formData.keySet()) {
                            sb.append("[" + key + " : " + formData.get(key) + "]\n");
                        }
                        ctx.setNativeResponsePayload(CloudAdapterUtil.truncatePayload(sb.toString()));
                    }
                }else if(multipartContent!=null) {
                    ctx.setNativeResponsePayload(CloudAdapterUtil.truncatePayload(new String(multipartContent.getPayload())));
                }
            }

            // JSON and XML bodies are read as text and truncated before they are stored.
            if (mediaType.equals("application/json") || mediaType.indexOf("json")!=-1 || mediaType.equals("application/xml") || mediaType.equals("text/xml") || mediaType.indexOf("xml") != -1) {
                ctx.setNativeResponsePayload(CloudAdapterUtil.truncatePayload((String) response.getEntity(String.class)));
            }
            // Form bodies are shown as "[key : values]" lines; an empty form stores nothing.
            if (mediaType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {
                MultivaluedMap form = (MultivaluedMap)response.getEntity(MultivaluedMap.class);
                StringBuilder sb = new StringBuilder();
                if(form != null && form.size()>0) {
                    for(Object key : form.keySet()) {
                        sb.append("[" + key + " : " + form.get(key) + "]\n");
                    }
                    ctx.setNativeResponsePayload(CloudAdapterUtil.truncatePayload(sb.toString()));
                }
            }
    	}catch(Exception e) {
    		CloudAdapterLoggingService logger = context.getLoggingService();
    		logger.logError(e.getLocalizedMessage());
            logger.logWarning(null,e);
    	}
    }

    /**
     * Method to check if we need to use CountingInputStream or the original inputstream
     * @param in input stream
     * @param chunked chunked
     * @param threshold threshold
     * @return the counting stream for chunked responses, otherwise the original stream
     */
    private InputStream wrapInputStream(InputStream in,boolean chunked,long threshold) {
        CloudAdapterLoggingService logger = context.getLoggingService();
        // Only chunked or length-unknown bodies get a counting wrapper with the given limit;
        // bodies with a Content-Length are returned unwrapped, so callers take their size from the
        // header or the stored file.
        if(chunked) {
            logDebug("Creating CountingInputStream with threshold = ["+threshold +"] for chunked response", null);
            return new CountingInputStream(in, threshold);
        }
        return in;
    }

    /**
     * Substring match, so "application/json", "text/javascript" and "application/problem+json" all
     * count as JSON.
     */
    private boolean supportedMediaTypeJSON(String mediaType) {
        if(mediaType.indexOf("json") == -1 && mediaType.indexOf("javascript") == -1){
            return false;
    }
        return true;
    }

}
