/*
 * Sends one REST request through a Jersey 2 client and turns the HTTP response into a CloudMessage
 * for the adapter runtime. initialize must run first: it stores the invocation context, builds the
 * shared client and, when tenant propagation is on, builds the tenant headers. invoke then builds
 * a RESTResourceJersey2 from the message (method, headers, query, payload and template
 * parameters), lets endpoint-property handlers adjust it, and sends it as a plain, binary or
 * multipart request. The response is classified by content type and configuration and checked
 * against the structured or unstructured size limit. It is then stored as attachments or parsed
 * into a JSON, XML or map payload. Along the way it is mirrored into the DiagnosticContext kept in
 * the invocation context under "diagnosticContext".
 */
package oracle.cloud.connector.impl;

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
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.EndpointObserver;
import oracle.cloud.connector.api.EndpointPropertiesHandler;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.PayloadThresholdExceededException;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.filter.bodylength.InvalidContentLengthException;
import oracle.cloud.connector.impl.rest.RESTConstants;
import oracle.cloud.connector.impl.rest.RESTEndpointPropertiesHandler;
import oracle.cloud.connector.impl.rest.RESTEndpointPropertiesSignatureHandler;
import oracle.cloud.connector.impl.rest.RESTResource;
import oracle.cloud.connector.impl.rest.RESTResourceJersey2;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.rest.RESTUtilJersey2;
import oracle.tip.adapter.api.ActivityStreamUtil;
import oracle.tip.adapter.api.AttachmentManager;
import oracle.tip.adapter.api.AttachmentManagerFactory;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.vfs.VirtualFile;
import oracle.tip.adapter.api.vfs.VirtualFileSystemView;
import oracle.tip.adapter.fw.MeteringUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The context and client set by initialize are reused by every invoke, while restResource is
 * replaced on each call.
 */
public class Jersey2Delegate {
	/**
	 * Limit in bytes for binary and file content, such as binary responses and multipart totals;
	 * read once when the class loads.
	 */
	private static final int MAX_BODY_SIZE_UNSTRUCTURED = CloudAdapterUtil
			.getMaximumBodySizeConfiguredForUnstructuredPayload();
	/**
	 * Limit in bytes for parsed bodies such as JSON and XML, and for non-file multipart parts.
	 */
	private static final int MAX_BODY_SIZE_STRUCTURED = CloudAdapterUtil
			.getMaximumBodySizeConfiguredForStructuredPayload();

	/**
	 * Filled lazily from the context by logDebug and logError; null until the first log call after
	 * initialize.
	 */
	private CloudAdapterLoggingService loggerService;
	/**
	 * Set by initialize; almost every other method reads it, so calling invoke before initialize
	 * fails.
	 */
	protected CloudInvocationContext context = null;
	List<EndpointObserver> observers = null;
	/**
	 * Built in initialize, and built again by invoke only if still null; shared by all requests of
	 * this delegate.
	 */
	private Client jersey2Client = null;
	/**
	 * Resource of the most recent invoke; each call replaces it, and getRestResource returns it.
	 */
	private RESTResourceJersey2 restResource = null;
	private final String className = "Jersey2Delegate";

	/**
	 * Tenant headers built once in initialize; stays null when tenant propagation was off at that
	 * time.
	 */
	private Map<String, String> collocatedHeaders = null;

	/**
	 * Runs one request-response exchange in two phases. The first try block builds and sends the
	 * request; its catch blocks turn any failure into an endpoint invocation fault, which is
	 * retriable when the root cause is an SSLException or a retryable RemoteApplicationException.
	 * Its finally block runs on success and failure alike, so the status property and the closing
	 * of attachment streams happen either way. The second phase converts the response and always
	 * closes it.
	 */
	public CloudMessage invoke(CloudMessage message) throws CloudInvocationException {
		URL targetURL = null;
		// Stays 200 unless a response arrives; then it takes the real status, which is placed on
		// the response message.
		int responseStatus = 200;
		Response response = null;
		boolean skipControllChars = false;
		DiagnosticContext diagnosticContext = null;
		// Start time handed to createResponseMessageJersey2.
		long t = System.currentTimeMillis();
		long length = 0;
		try {

			logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke# Jersey2 feature is enabled.", null);
			logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#Entering...", null);

			// Reuses a diagnostic context left by an earlier step and clears its error flag, or
			// creates an outbound one and stores it, so that later helpers reading
			// "diagnosticContext" find the same object.
			if (context.getContextObject("diagnosticContext") != null) {
				diagnosticContext = (DiagnosticContext) context.getContextObject("diagnosticContext");
				diagnosticContext.setErrorOccured(false);
			} else {
				diagnosticContext = new DiagnosticContext(DiagnosticContext.DIRECTION.OUTBOUND);
				context.setContextObject("diagnosticContext", diagnosticContext);
			}
			diagnosticContext.setEndpointType("REST");

			// Fails fast when "operationPath" is missing, before the URL is built from it.
			verifyAvailableContextObjects();
			String operationName = (String) context.getContextObject("targetOperation");
			targetURL = getTargetURL(message);

			logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#operationName[" + operationName
					+ "], targetURL[" + targetURL + "]", null);

			MessageHeader formUrlEncodedHeader = RESTUtil.getMessageHeader(message,
					RESTConstants.IcsHeader.x_ics_use_x_www_form_urlencoded.toString());
			// The internal header, when present, decides whether the resource sends
			// form-url-encoded content; otherwise the enum default applies. Boolean.parseBoolean
			// treats anything but "true", in any case, as false.
			boolean formUrlEncoded = Boolean
					.parseBoolean(formUrlEncodedHeader == null ? RESTConstants.IcsHeader.x_ics_use_x_www_form_urlencoded.defaultValue()
							: formUrlEncodedHeader.getValue().toString());
			// Covers a client that was never built; initialize normally builds it.
			if (jersey2Client == null) {
				initilizeJersey2Client();
			}

			restResource = createNewRestResourceUsingJersey2(targetURL, jersey2Client, formUrlEncoded);
			buildRestResourceJersey2(restResource, operationName, message);

			// Handlers may rewrite the URI, headers or signature, so they run after the resource
			// is fully built and before the request is sent.
			preProcess(restResource, message);

			// Prefers the URI the handlers left on the resource; if none is set or it is not a
			// valid URL, the earlier target is kept.
			targetURL = getTargetUrlJersey2(restResource) == null ? targetURL : getTargetUrlJersey2(restResource);

			skipControllChars = getSkipControllChars(restResource);

			CloudAdapterUtil.setTargetURLOnMessage(context, message, targetURL);
			// With tracing on, the outbound headers are copied into the diagnostic context as one
			// string.
			if (diagnosticContext != null && diagnosticContext.isTracingEnabled()) {
				CloudAdapterUtil.addHeadersPramsDiagCtx(message, diagnosticContext,
						CloudAdapterUtil.getHTTPHeadersAsString(restResource.getHeaders(), null));
			}

			logDebug(
					"oracle.cloud.connector.impl.Jersey2Delegate.invoke#Create Rest Resource for target URL:"
							+ targetURL,
					null);
			// Session management requests skip the multipart and binary checks and are always sent
			// as a single request.
			if (!RESTUtil.isSessionManagementFlow(context)) {
				if (RESTUtil.isRequestMultiPart(context)) {
					logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#invoking multipart operation.", null);
					response = invokeMultiPartOperationUsingJersey2(message, restResource,
							context.getLoggingService(), diagnosticContext);
				} else if (RESTUtil.isRequestBinary(context)) {
					logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#invoking binary operation.", null);
					CloudAdapterUtil.setPayLoadMessageForBin(diagnosticContext, message);
					response = invokeBinaryOperationUsingJersey2(message, restResource, context.getLoggingService());
				} else {
					logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#invoking single operation.", null);
					CloudAdapterUtil.setPayloadForNonBinNonMulti(diagnosticContext, message, loggerService);
					// invoke endpoint
					response = restResource.requestJersey2();
				}
			} else {
				logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#invoking session management request.",
						null);
				CloudAdapterUtil.setPayloadForNonBinNonMulti(diagnosticContext, message, loggerService);
				response = restResource.requestJersey2();
			}
			logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#operation invoked.", null);
		} catch (ProcessingException pe) {
			logError("oracle.cloud.connector.impl.Jersey2Delegate.invoke#Caught ProcessingException.", pe);
			Throwable rootCause = pe.getCause();
			RTNetworkUtil.resetSSLSocketFactory(targetURL);
			// Throw a retriable exception if the root cause is an SSLException.
			if (rootCause instanceof SSLException) {
				logError(
						"oracle.cloud.connector.impl.Jersey2Delegate.invoke#Throwing retriable error as rootCause is SSLException");
				throw RESTFaultGenerator.retriableEndpointInvocationException(pe, targetURL, context);
			}
			throw RESTFaultGenerator.endpointInvocationException(pe, targetURL, context);
		} catch (Exception e) {
			logError("oracle.cloud.connector.impl.Jersey2Delegate.invoke#Throwing endpoint invocation exception.", e);
			RTNetworkUtil.resetSSLSocketFactory(targetURL);
			if (e instanceof RemoteApplicationException) {
				RemoteApplicationException rae = (RemoteApplicationException) e;
				if (rae.isRetryable()) {
					logError(
							"oracle.cloud.connector.impl.Jersey2Delegate.invoke#Throwing retriable endpoint invocation exception.");
					throw RESTFaultGenerator.retriableEndpointInvocationException(e, targetURL, context);
				}
			}
			throw RESTFaultGenerator.endpointInvocationException(e, targetURL, context);
		} finally {
			// AFTER INVOKING THE ENDPOINT CAPTURE THE REQUEST STREAMS AND
			// CAPTURE THE NATIVE PAYLOAD
			CloudAdapterUtil.writeRestInvokeRequestNativePayload(diagnosticContext, context);
			// A missing response is recorded as 500 on the request message, so callers still see a
			// status.
			addResponseStatus(message, ((response != null) ? response.getStatus() : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()));
			if (response != null) {
				responseStatus = response.getStatus();
				// A non-2xx status also resets the SSL socket factory for the target.
				if (!isSuccessStatusJersey2(responseStatus)) {
					RTNetworkUtil.resetSSLSocketFactory(targetURL);
				}
			}
			// finally close the inbound attachment streams.
			closeAttachmentInputStreams(message);
		}

		logDebug("oracle.cloud.connector.impl.Jersey2Delegate.invoke#Creating response message.", null);

		CloudMessage responseMessage = null;

		boolean binaryContent = false;
		try {
			if (response != null) {
				// getContentType returns null for a missing or unparsable header, which counts as
				// non-multipart here.
				ContentType contentType = this
						.getContentType((String) response.getHeaders().getFirst("Content-Type"));
				// Multipart responses, and successful responses configured as binary outside
				// session management, are flagged binary. Their entity is then read once as a
				// stream rather than buffered in memory.
				if (contentType != null && contentType.getPrimaryType().equals("multipart")) {
					binaryContent = true;
				} else if (!RESTUtil.isSessionManagementFlow(context) && isSuccessStatusJersey2(response.getStatus())
						&& RESTUtil.isResponseBinary(context)) {
					binaryContent = true;
				}
				if (binaryContent) {
					logDebug("Jersey2Delegate received binary response", null);
				}
				// Response headers are recorded only while tracing is on.
				if (diagnosticContext.isTracingEnabled()) {
					diagnosticContext.setObject("responseHeaders",
							ActivityStreamUtil.getResponseHttpHeaders(response.getStringHeaders()));
				}
			}
			// The entity is buffered only for non-binary responses when the
			// diagnostic context can log.
			if (!binaryContent && diagnosticContext != null && diagnosticContext.canLog()) {
				// bufferEntity lets the entity be read twice: once to build the message, and
				// again, after a reset, by addNativeResponseToDiagnosticContextJersey2.
				try {
					response.bufferEntity();
					responseMessage = createResponseMessageJersey2(response, context.getLoggingService(), t);
					addNativeResponseToDiagnosticContextJersey2(response);

				} catch (CloudInvocationException e) {
					// A failure while building the message becomes a non-retryable
					// RemoteApplicationException with its localized text; responseMessage is still
					// null at this point.
					throw new RemoteApplicationException(responseMessage, e.getLocalizedMessage(), false);
				}
			} else {
				responseMessage = createResponseMessageJersey2(response, context.getLoggingService(), t);
			}
		} finally {
			if (response != null) {
				// Closing here releases the connection even when conversion fails.
				response.close();
			}
		}

		// The response message gets the final target URL, the HTTP status and the resource's
		// skip-control-characters flag.
		CloudAdapterUtil.setTargetURLOnMessage(context, responseMessage, targetURL);
		CloudAdapterUtil.setStatusOnResponseMessage(responseMessage, responseStatus);
		CloudAdapterUtil.setSkipControllCharsOnMessage(context, responseMessage, skipControllChars);
		return responseMessage;
	}

	/**
	 * Returns false when no resource was built.
	 */
	private boolean getSkipControllChars(RESTResourceJersey2 restResource) {
		if (restResource != null) {
			return restResource.getSkipControllChars();
		}
		return false;
	}

	/**
	 * Writes the status under "__message_response_status" and creates the property map when the
	 * message has none. Codes of zero or less are ignored.
	 */
	private void addResponseStatus(CloudMessage message, int statusCode) {
		if (message != null && statusCode > 0) {
			Map<String, String> properties = message.getMessageProperties();

			if (properties == null) {
				properties = new HashMap<String, String>();
				message.setProperties(properties);
			}
			properties.put("__message_response_status", String.valueOf(statusCode));
		}
	}

	/**
	 * Package-private access to the last built resource; null before the first invoke.
	 */
	RESTResource getRestResource() {
		return restResource;
	}

	/**
	 * Every handler's init runs before any handler's handle, so each handle step runs after all
	 * init steps. Any exception propagates to invoke and becomes an endpoint fault.
	 */
	private void preProcess(RESTResource restResource, CloudMessage message) throws Exception {
		List<EndpointPropertiesHandler<RESTResource>> handlers = getPreHandlers();

		for (EndpointPropertiesHandler<RESTResource> handler : handlers) {
			handler.init(restResource, message);
		}

		for (EndpointPropertiesHandler<RESTResource> handler : handlers) {
			handler.handle(restResource, message);
		}
	}

	/**
	 * The order is fixed. The handler built from the base URI path and resource path runs first,
	 * the optional plugin handler stored under "rest.plugin.endpoint.properties.handler" runs
	 * second, and the signature handler runs last, after the others have changed the resource.
	 */
	private List<EndpointPropertiesHandler<RESTResource>> getPreHandlers() {
		List<EndpointPropertiesHandler<RESTResource>> preHandlers = new ArrayList<EndpointPropertiesHandler<RESTResource>>();
		preHandlers.add(new RESTEndpointPropertiesHandler(RESTUtil.getBaseURIPath(context),
				RESTUtil.getResourcePath(context)));

		if (context.getContextObject("rest.plugin.endpoint.properties.handler") != null) {
			preHandlers.add((EndpointPropertiesHandler) context
					.getContextObject("rest.plugin.endpoint.properties.handler"));
		}
		preHandlers.add(new RESTEndpointPropertiesSignatureHandler(context));
		return preHandlers;
	}

	/**
	 * Rebuilds a URL from the resource's URI builder. Returns null, with a debug log, when the
	 * builder is absent or its string is not a valid URL.
	 */
	private URL getTargetUrlJersey2(RESTResourceJersey2 restResource) {
		if (restResource != null && restResource.getUriBuilderJersey2() != null) {
			try {
				return new URL(restResource.getUriBuilderJersey2().toString());
			} catch (MalformedURLException e) {
				logDebug("Malformed RESTResource endpoint uri:" + restResource.getUriBuilderJersey2(), e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Protected, so it can be overridden to supply another resource. The resource gets the
	 * context's logging service and the form-encoding flag computed in invoke.
	 */
	protected RESTResourceJersey2 createNewRestResourceUsingJersey2(URL targetURL, Client client,
			boolean useFormUrlEncoding) {
		return new RESTResourceJersey2(targetURL.toString(), client, context.getLoggingService(), useFormUrlEncoding);
	}

	/**
	 * Builds the given rest resource.
	 * 
	 * @param operationName
	 *            The http method type (GET, POST, etc).
	 * @param message
	 *            The incoming message.
	 * 
	 * @throws CloudInvocationException
	 *             if an error occurs.
	 */
	protected void buildRestResourceJersey2(RESTResourceJersey2 restResource, String operationName, CloudMessage message)
			throws CloudInvocationException {
		logDebug("Building RestResource for Jersey2", null);
		restResource.setMethod(operationName);
		addHeadersJersey2(restResource, message);
		// When "postQueryParamsAsContent" is true, the query parameters become a form-url-encoded
		// body and the message payload is not added. Otherwise the parameters go on the URL and
		// the payload is the body. Template parameters are added in both cases.
		if (postQueryAsContent()) {
			addQueryParametersAsPayloadJersey2(restResource, message);
		} else {
			addQueryParametersJersey2(restResource, message);
			addPayloadJersey2(restResource, message);
		}
		addTemplateParametersJersey2(restResource, message);
	}

	/**
	 * Reads "postQueryParamsAsContent": a missing value gives false, and "true" in any case gives
	 * true. The operation properties map must not be null.
	 */
	private boolean postQueryAsContent() {
		Map cloudOperationProperties = context.getCloudOperationProperties();
		String qAsContentStatus = (String) cloudOperationProperties.get("postQueryParamsAsContent");
		return Boolean.valueOf(qAsContentStatus);
	}

	/**
	 * Flattens every query parameter value into a form body: {"a": ["1", "2"]} becomes a=1&a=2
	 * sent as application/x-www-form-urlencoded. A message that is not a RESTCloudMessage adds
	 * nothing.
	 */
	private void addQueryParametersAsPayloadJersey2(RESTResourceJersey2 restResource, CloudMessage message) {
		if (!(message instanceof RESTCloudMessage)) {
			return;
		}
		RESTCloudMessage restCloudMessage = (RESTCloudMessage) message;
		MultivaluedMap<String, String> formData = new MultivaluedStringMap();
		Map<String, List<String>> queryParameters = restCloudMessage.getQueryParameters();
		Set<String> keySet = queryParameters.keySet();
		for (String name : keySet) {
			List<String> values = queryParameters.get(name);
			for (String value : values) {
				formData.add(name, value);
			}
		}
		restResource.addContent(formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
	}

	/**
	 * Adds each value as a separate query parameter, so repeated names are kept.
	 */
	private void addQueryParametersJersey2(RESTResourceJersey2 restResource, CloudMessage message) {
		if (!(message instanceof RESTCloudMessage)) {
			return;
		}
		RESTCloudMessage restCloudMessage = (RESTCloudMessage) message;
		Map<String, List<String>> queryParameters = restCloudMessage.getQueryParameters();
		Set<String> keySet = queryParameters.keySet();
		for (String name : keySet) {
			List<String> values = queryParameters.get(name);
			for (String value : values) {
				restResource.addQueryParameter(name, value);
			}
		}
	}

	/**
	 * Each template entry fills the path placeholder with the same name on the resource.
	 */
	private void addTemplateParametersJersey2(RESTResourceJersey2 restResource, CloudMessage message) {
		if (!(message instanceof RESTCloudMessage)) {
			return;
		}
		RESTCloudMessage restCloudMessage = (RESTCloudMessage) message;
		Map<String, String> templateParameters = restCloudMessage.getTemplateParameters();
		Set<String> keySet = templateParameters.keySet();
		for (String name : keySet) {
			String value = templateParameters.get(name);
			restResource.addPathParameter(name, value);
		}
	}

	/**
	 * Builds the outgoing headers in a fixed order. Framework headers are first added to the
	 * message, tenant headers go straight onto the resource, then come message headers not in the
	 * priority map, and priority headers come last. A name that appears in the priority map is
	 * therefore sent with the priority map's value.
	 */
	private void addHeadersJersey2(RESTResourceJersey2 restResource, CloudMessage message)
			throws CloudInvocationException {

		// With URL optimization on, the parent propagation context is added as a message header,
		// so the loop below forwards it.
		if (isURLOptimizationEnabled()) {
			CloudAdapterUtil.addPropagationContextHeader(message, "X-Oracle-IntegrationSuite-Parent-Ctx");
		}
		CloudAdapterUtil.addChildOICFlowHeaderIfRequired(context, message);
		// Local adapters with the IDCS optimization feature mark the call with a local-activity
		// header, also added through the message.
		if (oracle.tip.adapter.cloud.CloudAdapterUtil.isLocalAdapter(context.getCloudConnectionProperties())
				&& CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.idcs.optimization")) {
			HTTPHeaderBuilder headerBuilder = new HTTPHeaderBuilder();
			headerBuilder.setName("X-Oracle-IntegrationSuite-Local-Activity-Invoke");
			headerBuilder.addValue("true");
			message.addMessageHeader(headerBuilder.build());
		}
		// Entries with a null value, such as a logical service GUID that could not be derived, are
		// dropped by processHeaderJersey2. collocatedHeaders is built in initialize when this same
		// check was true there.
		if (propagateTenantHeaders()) {
			Iterator<Map.Entry<String, String>> collocatedHeadersIterator = collocatedHeaders.entrySet().iterator();
			while (collocatedHeadersIterator.hasNext()) {
				Map.Entry<String, String> entry = collocatedHeadersIterator.next();
				processHeaderJersey2(restResource, entry.getKey(), entry.getValue());
				logDebug("Adding collocated tenant header [ " + entry.getKey() + " : " + entry.getValue() + "]", null);
			}
		}

		// Called before the message headers are read, so any header it adds to the message is
		// included.
		RESTUtil.addEcidHeaderIfConfigured(message, loggerService);
		// Get PriorityHeaders
		Map<String, MessageHeader> priorityHeaders = RESTUtil.getPriorityHeaders(message, context);

		// Add Headers earlier added in HeaderHandler
		Iterator<MessageHeader> messageHeaders = message.getHeaders().iterator();

		while (messageHeaders.hasNext()) {
			MessageHeader currentHeader = messageHeaders.next();
			String headerName = currentHeader.getHeaderName();
			// Priority headers are skipped here and sent by the loop below.
			if (priorityHeaders.containsKey(headerName)) {
				logDebug("oracle.cloud.connector.impl.RESTEndpoint header: " + headerName
						+ " is being passed from the integration.", null);
			} else {
				Object headerValue = currentHeader.getValue();
				processHeaderJersey2(restResource, headerName, headerValue);
			}
		}

		// Null entries in the priority map are ignored.
		for (String priorityHeaderName : priorityHeaders.keySet()) {
			MessageHeader currentHeader = priorityHeaders.get(priorityHeaderName);
			if (currentHeader != null) {
				Object headerValue = currentHeader.getValue();
				logDebug("oracle.cloud.connector.impl.RESTEndpoint header: " + priorityHeaderName
						+ " is being passed from the integration.", null);
				processHeaderJersey2(restResource, priorityHeaderName, headerValue);
			}
		}
	}

	/**
	 * Content-Type and Accept set the resource's media types instead of plain headers. Any other
	 * header is sent as text unless its value is null or its name is an internal enum constant.
	 */
	private void processHeaderJersey2(RESTResourceJersey2 restResource, String headerName, Object headerValue) {
		if (headerName.equals(RESTConstants.Header.CONTENT_TYPE.getName())) {
			processContentTypeHeaderJersey2(restResource, headerValue);
		} else if (headerName.equals(RESTConstants.Header.ACCEPT.getName())) {
			processAcceptHeaderJersey2(restResource, headerValue);
		} else {
			if (headerValue != null && !isICSHeader(headerName)) {
				restResource.addHeader(headerName, headerValue.toString());
			}
		}

	}

	/**
	 * Determines whether the header name is one of the ICS internal headers.
	 */
	private boolean isICSHeader(String headerName) {
		try {
			// Relies on Enum.valueOf: only a name equal to an IcsHeader constant name, such as
			// x_ics_use_x_www_form_urlencoded, returns true, and any other name throws and gives
			// false. Matching is case sensitive.
			RESTConstants.IcsHeader.valueOf(headerName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void processAcceptHeaderJersey2(RESTResourceJersey2 restResource, Object headerValue) {
		if (headerValue != null) {
			// MediaType.valueOf throws IllegalArgumentException on an invalid media type; invoke
			// turns that into an endpoint fault.
			restResource.accepts(MediaType.valueOf(headerValue.toString()));
		}
	}

	/**
	 * Processes the content-type header by setting the appropriate value to the
	 * given rest resource.
	 * 
	 * @param headerValue
	 *            The content type header value.
	 */
	private void processContentTypeHeaderJersey2(RESTResourceJersey2 restResource, Object headerValue) {
		// Same parsing rule as for Accept: an invalid value throws.
		if (headerValue != null) {
			restResource.type(MediaType.valueOf(headerValue.toString()));
		}
	}

	private void addPayloadJersey2(RESTResourceJersey2 restResource, CloudMessage message)
			throws CloudInvocationException {
		// DOM payloads are serialized to a UTF-8 string first. A null payload leaves the request
		// without a body.
		Object restPayload = message.getMessagePayload();

		if (restPayload instanceof Node) {
			restPayload = CloudAdapterUtil.getDomAsString((Node) restPayload, "UTF-8", false);
		}

		if (restPayload != null) {
			restResource.addContent(restPayload);
		}
	}

	private boolean isCollocated() {
		// Reads "isCollocated": an absent value means false, and a present value must be a
		// Boolean.
		Boolean value = context.getContextObject("isCollocated") == null ? false
				: (Boolean) context.getContextObject("isCollocated");
		logDebug("oracle.cloud.connector.impl.jersey2Delegate.isCollocated " + value, null);
		return value;
	}

	private boolean isURLOptimizationEnabled() {
		// Same pattern for "isURLOptimizationEnabled"; when true, recordPayloadLength also skips
		// metering.
		Boolean value = context.getContextObject("isURLOptimizationEnabled") == null
				? false
				: (Boolean) context.getContextObject("isURLOptimizationEnabled");
		logDebug("oracle.cloud.connector.impl.jersey2Delegate.isURLOptimizationEnabled " + value, null);
		return value;
	}

	/**
	 * Single-tenant PoDs never propagate and return without logging. Elsewhere the
	 * "propagateTenantHeaders" operation property must equal "true", ignoring case; missing
	 * properties give false.
	 */
	private boolean propagateTenantHeaders() {
		Boolean propagate = false;
		Map operationProperties = context.getCloudOperationProperties();
		if (CommonUtils.isSingleTenantPoD()) {
			return false;
		} else {
			if (operationProperties != null) {
				String propagateTenantHeaderValue = (String) operationProperties.get("propagateTenantHeaders");

				if (propagateTenantHeaderValue != null
						&& propagateTenantHeaderValue.equalsIgnoreCase(Boolean.TRUE.toString())) {
					propagate = true;
				}
			}
		}
		logDebug("propagateTenantHeaders is set to [ " + propagate + "]", null);
		return propagate;
	}

	/**
	 * <p>
	 * Initializes any inner state for this delegate.
	 * </p>
	 * 
	 * @param context
	 *            context <code>CloudInvocationContext</code> instance.<br/>
	 * 
	 * @throws CloudInvocationException
	 *             if configuration takes place because one or more
	 *             configuration properties are invalid, or any other special
	 *             exception situation.<br/>
	 */
	public void initialize(CloudInvocationContext context) throws CloudInvocationException {
		// Must run before invoke. Stores the endpoint URI under "endpointURL", which
		// recordPayloadLength later passes to metering.
		this.context = context;
		observers = new ArrayList<EndpointObserver>();
		this.context.setContextObject("endpointURL", RESTUtil.getEndpointURI(context));
		initilizeJersey2Client();
		// Tenant headers come from discovered properties. The logical GUID is the app id up to its
		// first "_APPID", so "svc_APPID" gives "svc". Without that marker the GUID stays null and
		// its header is not sent.
		if (propagateTenantHeaders()) {
			collocatedHeaders = new HashMap<String, String>();
			String tenantId = CommonUtils.discoverProperty("TenantId");
			String appId = CommonUtils.discoverProperty("idcs.serviceinstance.appid");
			String logicalServiceGuid = null;

			if (appId != null && (appId.indexOf("_APPID")) != -1) {
				logicalServiceGuid = appId.substring(0, appId.indexOf("_APPID"));
			}
			collocatedHeaders.put("X-RESOURCE-IDENTITY-SERVICE-GUID", tenantId);
			collocatedHeaders.put("X-RESOURCE-LOGICAL-SERVICE-GUID", logicalServiceGuid);

			logDebug("Populating header [ X-RESOURCE-IDENTITY-SERVICE-GUID : " + tenantId
					+ "] during Jersey2Delegate initialize.", null);
			logDebug("Populating header [ X-RESOURCE-LOGICAL-SERVICE-GUID : " + logicalServiceGuid
					+ "] during Jersey2Delegate initialize.", null);

		}

	}

	/**
	 * The method-workaround property lets the HttpURLConnection connector send methods it lacks
	 * natively, such as PATCH. BUFFERED entity processing sends request bodies with a known length
	 * instead of chunked. MultiPartFeature enables FormDataMultiPart bodies. The connection
	 * properties are passed to RESTUtilJersey2.getRestClient2 with this config.
	 */
	private void initilizeJersey2Client() {
		logDebug("Initializing Jersey 2.x Client.", null);

		ClientConfig config = new ClientConfig();
		config = config.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
		config = config.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.BUFFERED);
		config.register(MultiPartFeature.class);

		jersey2Client = RESTUtilJersey2.getRestClient2((Map) context.getCloudConnectionProperties(), config);
	}

	/**
	 * Creates a <code>CloudMessage</code> containing the REST
	 * <code>Endpoint</code> response following the default resource invocation.
	 * 
	 * @param response
	 *            the GET response.
	 * 
	 * @return the <code>CloudMessage</code> containing the REST response.
	 * 
	 * @throws CloudInvocationException
	 *             if any REST client or resource error occurs building the
	 *             <code>CloudMessage</code>.
	 */
	protected CloudMessage createResponseMessageJersey2(Response response, CloudAdapterLoggingService loggingService)
			throws CloudInvocationException {
		// Passes a start time of zero.
		return createResponseMessageJersey2(response, loggingService, 0);
	}

	protected CloudMessage createResponseMessageJersey2(Response response, CloudAdapterLoggingService loggingService,
			long t) throws CloudInvocationException {
		// Works in two steps. It first chooses the message shape from the Content-Type and
		// configuration (multipart parts, a stored binary attachment, or an empty XML message),
		// rejecting a declared Content-Length above the matching limit. It then copies response
		// headers and, unless the body is not wanted, lets handleHttpResponseJersey2 read it. On
		// any failure the native response is recorded for diagnostics first.
		CloudMessage cloudMessage = null;
		RESTCloudMessage restCloudMessage = null;
		DiagnosticContext diagnosticContext = null;
		if (context.getContextObject("diagnosticContext") != null) {
			diagnosticContext = (DiagnosticContext) context.getContextObject("diagnosticContext");
		}

		String responseContentType = (String) (response.getHeaders().getFirst("Content-Type"));
		String encoding = CloudAdapterUtil.getCharSetEncoding(responseContentType);
		String contentLengthHeader = (String) (response.getHeaders().getFirst("Content-Length"));
		String transferEncoding = (String) (response.getHeaders().getFirst("Transfer-Encoding"));
		long contentLength = -1;
		// A missing, empty or unparsable Content-Length leaves -1. For example, "abc" fails to
		// parse, a warning is logged and the value stays -1.
		if (contentLengthHeader != null && contentLengthHeader.trim().length() > 0) {
			try {
				contentLength = Long.parseLong(contentLengthHeader);
			} catch (Exception e) {
				loggingService.logWarning("Invalid contentLength = [" + contentLength + "], the adapter will ignore it");
			}
		}
		// No usable length means the size is unknown, so the body is treated as chunked and
		// counted while it is read. For example, no Content-Length and no Transfer-Encoding gives
		// -1, so chunked is true.
		boolean chunked = "chunked".equals(transferEncoding) || contentLength < 0;
		logDebug("Jersey2Delegate received chunked ? => " + chunked, null);
		// Starts at the header length and only grows as bytes are counted.
		ContentLengthAccessor contentLengthAccessor = new ContentLengthAccessor(contentLength);

		if (encoding == null) {
			encoding = "utf-8";
		}
		try {
			// isMimetype is false for a missing or unparsable Content-Type, which falls through to
			// the empty XML message below.
			if (isMimetype(responseContentType)) {
				ContentType contentType = new ContentType(responseContentType);
				// Multipart is split into parts only when the response is not configured binary.
				// With a binary configuration, a successful call stores the whole body as one
				// attachment instead.
				if (!RESTUtil.isResponseBinary(context) && contentType.getPrimaryType().equals("multipart")) {
					// A declared length is checked before reading. A value of -1 skips this check,
					// leaving the limit to the byte count taken while reading. For example,
					// Content-Length 2048 against a limit of 1024 throws at once.
					if (contentLength > 0 && contentLength > MAX_BODY_SIZE_UNSTRUCTURED) {
						throwPayloadExceededException(contentLength, MAX_BODY_SIZE_UNSTRUCTURED);
					}
					MultipartContent multipartContent = getMultipartContentFromResponseJersey2(response, encoding,
							chunked, loggingService);
					// The counted total of the parts replaces the header length when it is larger.
					contentLengthAccessor.setLength(multipartContent.getContentLength());
					cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML,
							multipartContent == null ? null : multipartContent.getAttachments());
					restCloudMessage = new RESTCloudMessage(cloudMessage);
					if (multipartContent != null) {
						// Form-data responses carry their fields as the payload. Other multipart
						// responses carry the joined bytes of their non-file parts.
						if (isEndpointConfiguredForHtmlForm()) {
							restCloudMessage.setMessagePayload(multipartContent.getFormData());
							ActivityStreamUtil.setNativeResponsePayload(diagnosticContext,
									ActivityStreamUtil.formDataToString(multipartContent.getFormData()));
						} else {
							restCloudMessage.setMessagePayload(multipartContent.getPayload());
							// It's a mixed multipart payload. we need to set
							// payload content type as a message header
							setMultipartPayloadContentHeader(restCloudMessage, multipartContent);
							ActivityStreamUtil.setNativeResponsePayload(diagnosticContext,
									new String(multipartContent.getPayload()));
						}
					}
				} else if (!RESTUtil.isSessionManagementFlow(context) && isSuccessStatusJersey2(response.getStatus())
						&& RESTUtil.isResponseBinary(context)) {
					if (contentLength > 0 && contentLength > MAX_BODY_SIZE_UNSTRUCTURED) {
						throwPayloadExceededException(contentLength, MAX_BODY_SIZE_UNSTRUCTURED);
					}
					// The body goes to the attachment store. The XML payload then holds only a
					// streamReference element with the attachment key, and the activity stream
					// gets a placeholder instead of the bytes.
					Attachment attachment = getBinaryContentAsAttachmentFromResponseJersey2(response, encoding, chunked,
							contentLengthAccessor, loggingService);
					Map<String, Attachment> attachments = new HashMap<String, Attachment>();
					attachments.put(attachment.getPartName(), attachment);
					cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML, attachments);
					restCloudMessage = new RESTCloudMessage(cloudMessage);
					Element attachmentKeyFieldElement = restCloudMessage.getMessagePayloadAsDocument()
							.createElementNS("http://xmlns.oracle.com/cloud/ics/binary/v1/types", "streamReference");
					attachmentKeyFieldElement.appendChild(restCloudMessage.getMessagePayloadAsDocument()
							.createTextNode(attachment.getAttachmentKey()));
					restCloudMessage.getMessagePayloadAsDocument().appendChild(attachmentKeyFieldElement);
					if (diagnosticContext != null) {
						diagnosticContext.setNativeResponsePayload(
								"Message had a Binary Content, therefore not shown in the activity Stream");
					}
				} else {
					// Anything else gets an empty XML message, whose payload
					// handleHttpResponseJersey2 fills in.
					if (contentLength > 0 && contentLength > MAX_BODY_SIZE_STRUCTURED) {
						throwPayloadExceededException(contentLength, MAX_BODY_SIZE_STRUCTURED);
					}
					cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
					restCloudMessage = new RESTCloudMessage(cloudMessage);
				}
			} else {
				if (contentLength > 0 && contentLength > MAX_BODY_SIZE_STRUCTURED) {
					throwPayloadExceededException(contentLength, MAX_BODY_SIZE_STRUCTURED);
				}
				cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
				restCloudMessage = new RESTCloudMessage(cloudMessage);
			}
			if (diagnosticContext != null) {
				// Records the header length, which is -1 when unknown.
				diagnosticContext.setResponseContentLength(contentLength);
			}
			MultivaluedMap<String, Object> headers = response.getHeaders();
			loggingService.logDebug("Response headers " + headers);
			addResponseHttpHeadersJersey2(headers, cloudMessage);
			loggingService.logDebug("Response status " + response.getStatus());
			// If the response-expected flag is not set, the response is still
			// handled.
			if (response != null && response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()
					&& (RESTUtil.isSessionManagementFlow(context)
							|| context.getContextObject("isResponseExpected") == null
							|| ((Boolean) context.getContextObject("isResponseExpected"))
							|| !isSuccessStatusJersey2(response.getStatus()))) {
				handleHttpResponseJersey2(response, restCloudMessage, contentLengthAccessor, loggingService, t);

				// Add response size to cloud message properties.
				addResponseSizeToCloudMessage(restCloudMessage, contentLengthAccessor.getLength(),
						CommonUtils.isOnPremContext());
			}
		} catch (CloudInvocationException cie) {
			// The native response is captured before rethrowing, so the activity stream shows what
			// the endpoint sent.
			addNativeResponseToDiagnosticContextJersey2(response);
			throw cie;
		} catch (InvalidContentLengthException contentLengthException) {
			// This exception carries a length and a threshold and becomes the same
			// payload-threshold fault as an oversized declared length.
			addNativeResponseToDiagnosticContextJersey2(response);
			throwPayloadExceededException(contentLengthException.getLength(), contentLengthException.getThreshold());
		} catch (Exception e) {
			addNativeResponseToDiagnosticContextJersey2(response);
			if (loggingService != null) {
				loggingService.logError("Was unable to process response due to: " + e.getMessage(), e);
			}
			// Remote application errors pass through unchanged; anything else becomes a response
			// processing fault.
			if (e instanceof RemoteApplicationException) {
				throw (RemoteApplicationException) e;
			} else {
				throw RESTFaultGenerator.responseProcessingException(e, context);
			}
		}
		return restCloudMessage;
	}

	/**
	 * Determines if a status code was successful.
	 * 
	 * @param statusCode
	 *            The HTTP response status code.
	 * 
	 * @return True if the status code is successful; false otherwise.
	 */
	private boolean isSuccessStatusJersey2(int statusCode) {
		return Response.Status.Family.SUCCESSFUL == (ResponseStatus.getFamilyByStatusCode(statusCode));
	}

	// Returns the media type part of a content-type value, without its
	// parameters.
	private String getMediaTypeFromContentType(String ct) {
		// A null header gives an empty media type, so every equals check on it fails. For example,
		// "application/json; charset=UTF-8" gives "application/json", while a value without ';' is
		// returned untrimmed.
		if (ct == null) {
			return "";
		}
		int i = ct.indexOf(';');
		if (i == -1) {
			return ct;
		}
		String mediaType = ct.substring(0, i);
		return mediaType.trim();
	}

	/**
	 * Handles the HTTP response.
	 * 
	 * @param response
	 *            The HTTP response.
	 * @param loggingService
	 * 
	 * @param responseCloudMessage
	 *            the message containing the REST response.
	 * @throws CloudInvocationException
	 *             if an error occurs.
	 */
	private void handleHttpResponseJersey2(Response response, RESTCloudMessage responseCloudMessage,
			ContentLengthAccessor contentLengthAccessor, CloudAdapterLoggingService loggingService, long t)
					throws CloudInvocationException {
		// Reads the body of a successful response into the message according to its media type, or
		// throws the error fault built from the response for any other status. The checks run in
		// the order JSON, XML, form-url-encoded, multipart. So application/atom+xml lands in the
		// XML branch and application/vnd.api+json in the JSON branch.
		loggingService.logDebug("Jersey2Delegate Response status code is " + response.getStatus());

		String ct = (String) (response.getHeaders().getFirst("Content-Type"));
		String encoding = CloudAdapterUtil.getCharSetEncoding(ct);
		String mediaType = getMediaTypeFromContentType(ct);
		String contentLengthHeader = (String) response.getHeaders().getFirst("Content-Length");
		String transferEncoding = (String) response.getHeaders().getFirst("Transfer-Encoding");
		DiagnosticContext diagnosticContext = (DiagnosticContext) context.getContextObject("diagnosticContext");
		long contentLength = -1;
		if (contentLengthHeader != null && contentLengthHeader.trim().length() > 0) {
			try {
				contentLength = Long.parseLong(contentLengthHeader);
			} catch (Exception e) {
				loggingService.logWarning("Invalid contentLength = [" + contentLength + "], the adapter will ignore it");
			}
		}
		// Same rule as in createResponseMessageJersey2: an unknown length means the body is
		// counted while it is read.
		boolean chunked = "chunked".equals(transferEncoding) || contentLength < 0;
		logDebug("Jersey2Delegate received chunked ? => " + chunked, null);
		if (encoding == null) {
			encoding = "utf-8";
		}

		// We have to decode the content before creating the stream and adding it
		// to the
		// restCloudMessage.
		decodeContentIfRequiredJersey2(response);
		// Raises the recorded length to the header value if that is larger; the accessor never
		// lowers it.
		contentLengthAccessor.setLength(contentLength);
		if (isSuccessStatusJersey2(response.getStatus())) {
			logDebug("Response media type " + mediaType, null);

			// Binary bodies were already stored as attachments when the message was created, so
			// nothing is read here.
			if (RESTUtil.isResponseBinary(context)) {
				// binary responses are stored as attachments when the response
				// message is created
				return;
			}
			try {

				// JSON bodies are read fully into memory and checked against the structured limit
				// after reading. The activity stream copy is decoded with the response charset,
				// UTF-8 by default, and a failure there is only logged.
				if (mediaType.equals("application/json") || supportedMediaTypeJSON(mediaType)) {

					byte[] value = response.readEntity(byte[].class);
					contentLengthAccessor.setLength(value != null ? value.length : 0);
					if (value != null && value.length > MAX_BODY_SIZE_STRUCTURED) {
						throwPayloadExceededException(value.length, MAX_BODY_SIZE_STRUCTURED);
					}
					responseCloudMessage.setMessagePayload(value);
					responseCloudMessage.setPayloadMessageType(MessageType.JSON);
					try {
						ActivityStreamUtil.setNativeResponsePayload(diagnosticContext, new String(value, encoding),
								null);
					} catch (Exception e) {
						loggingService.logError(e.getLocalizedMessage());
					}
				} else if (mediaType.equals("application/xml") || mediaType.equals("text/xml")
						|| mediaType.indexOf("xml") != -1) {
					Element e = null;
					Reader reader = null;
					InputStream in = null;
					try {
						in = wrapInputStream(response.readEntity(InputStream.class), chunked,
								MAX_BODY_SIZE_STRUCTURED);
						// XML is parsed from a stream decoded with the response charset. When the
						// body was chunked, the counted bytes become the content length.
						reader = new InputStreamReader(in, encoding);
						InputSource xml = new InputSource(reader);
						e = CloudAdapterUtil.parseDocument(xml).getDocumentElement();
						if (in instanceof CountingInputStream) {
							long length = ((CountingInputStream) in).getCount();
							contentLengthAccessor.setLength(length);
						}
					} catch (Exception ex) {
						// Any read or parse failure becomes a CloudInvocationException. The reader
						// and the stream are closed whether or not parsing succeeds.
						throw new CloudInvocationException(ex);
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException igoreEx) {
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (IOException igEE) {
							}
						}
					}

					responseCloudMessage.setMessagePayload(e);
					responseCloudMessage.setPayloadMessageType(MessageType.XML);

					try {
						ActivityStreamUtil.setNativeResponsePayload(diagnosticContext,
								CloudAdapterUtil.getElementAsString(e), "application/xml");
					} catch (Exception ig) {
						loggingService.logError(ig.getLocalizedMessage());
					}

				} else if (mediaType.startsWith("application/x-www-form-urlencoded")) {
					// Form-url-encoded bodies become a MultivaluedMap payload of type MAP.
					MultivaluedMap form = response.readEntity(MultivaluedMap.class);
					responseCloudMessage.setMessagePayload(form);
					responseCloudMessage.setPayloadMessageType(MessageType.MAP);
					ActivityStreamUtil.setNativeResponsePayload(diagnosticContext,
							ActivityStreamUtil.formDataToString(form));
				} else if (mediaType.startsWith("multipart")) {
					// The multipart payload was already set by createResponseMessageJersey2; here
					// only its type is settled from "multipartResponsePayloadType". JSON keeps the
					// raw bytes, XML parses them into an element, form-data keeps the field map,
					// and any other configured type raises the error fault.
					Map cloudOperationProps = context.getCloudOperationProperties();
					String configuredResMediaType = (String) cloudOperationProps.get("multipartResponsePayloadType");
					if (supportedMediaTypeJSON(configuredResMediaType)) {
						responseCloudMessage.setPayloadMessageType(MessageType.JSON);
					} else if (configuredResMediaType.indexOf("xml") != -1) {
						byte[] data = (byte[]) responseCloudMessage.getMessagePayload();
						InputStream is = new ByteArrayInputStream(data);
						contentLengthAccessor.setLength(data != null ? data.length : 0);
						Element e = null;
						Reader reader = null;
						try {
							reader = new InputStreamReader(is, encoding);
							InputSource xml = new InputSource(reader);
							e = CloudAdapterUtil.parseDocument(xml).getDocumentElement();
						} catch (Exception ex) {
							throw new CloudInvocationException(ex);
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException igoreEx) {
								}
							}
						}

						responseCloudMessage.setMessagePayload(e);
						responseCloudMessage.setPayloadMessageType(MessageType.XML);

					} else if (configuredResMediaType.endsWith("form-data")) {
						responseCloudMessage.setPayloadMessageType(MessageType.MAP);
					} else {
						throw RESTFaultGenerator.errorResponseExceptionJersey2(response, encoding,
								responseCloudMessage, loggingService, context);
					}

				} else {
					// An unsupported or absent content type only logs a warning and leaves the
					// payload as it was.
					String configuredResponseMediaType = RESTUtil.getConfiguredResponseMediaType(context);
					if (CommonUtils.isNull(configuredResponseMediaType)) {
						loggingService.logWarning("The service is configured to expect no response content. "
								+ "The http status reserved for such services is 204"
								+ " but the status returned by the service is [" + response.getStatus() + "]");

					} else {
						loggingService.logWarning("content-type returned [" + ct
								+ "] is not supported. The service is configured to expect the content-type ["
								+ configuredResponseMediaType + "]");
					}
				}
			} finally {
				// The diagnostic length is the header value, -1 when unknown, even when bytes were
				// counted.
				if (diagnosticContext != null) {
					diagnosticContext.setResponseContentLength(contentLength);
				}
			}
		} else {
			// A non-2xx status never sets a payload; the fault is built from the response body
			// instead.
			throw RESTFaultGenerator.errorResponseExceptionJersey2(response, encoding, responseCloudMessage,
					loggingService, context);
		}
	}

	/**
	 * Ignores sizes of zero or less. On premises the size goes into "tracking.nativeMessageSize";
	 * elsewhere it is sent to metering. "_responseLength" is set in both cases, and a property map
	 * is created when the message has none.
	 */
	private void addResponseSizeToCloudMessage(CloudMessage message, long responseSize, boolean isOnPremContext) {
		if (responseSize > 0) {
			logDebug("Jersey2Delegate.addResponseSizeToCloudMessage called with [" + responseSize + "]", null);
			Map properties = message.getMessageProperties();
			if (properties == null) {
				properties = new HashMap();
			}
			if (isOnPremContext) {
				// On premises the native message size is kept as a tracking
				// property.
				properties.put("tracking.nativeMessageSize", String.valueOf(responseSize));
			} else {
				recordPayloadLength(message, responseSize);
			}

			properties.put("_responseLength", String.valueOf(responseSize));
			message.setProperties(properties);
		}
	}

	private void recordPayloadLength(CloudMessage cloudMessage, long responseSize) {
		// Metering is skipped when URL optimization is on. The endpoint URL comes from the
		// "endpointURL" object stored by initialize.
		if (responseSize > 0 && !isURLOptimizationEnabled()) {
			// Populate REST response payload length in bytes.

			Map<String, String> dimensions = CloudAdapterUtil.getDimensions(context);
			MeteringUtil.setMessageSizeForInvoke(responseSize, (String) context.getContextObject("endpointURL"),
					dimensions);

		}
	}

	private void throwPayloadExceededException(long contentLength, long threshold) throws CloudInvocationException {
		// Always throws. For example, 2048 and 1024 give "Content received of length 2048 bytes
		// exceeds the maximum allowed threshold of 1024 bytes".
		throw RESTFaultGenerator.ResponseHandler.payloadProcessingException(
				new PayloadThresholdExceededException("Content received of length " + contentLength
						+ " bytes exceeds the maximum allowed threshold of " + threshold + " bytes"),
				context);
	}

	private void setMultipartPayloadContentHeader(RESTCloudMessage restCloudMessage,
			MultipartContent multipartContent) {
		// The header holds the content type of the last non-file part that was read. Nothing is
		// added when that type is null or empty.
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
	 * Adds the response http headers to <code>responseMessage</code>.
	 * 
	 * @param headers
	 *            HTTP response headers.
	 * @param responseMessage
	 *            The response message.
	 */
	private void addResponseHttpHeadersJersey2(MultivaluedMap headers, CloudMessage responseMessage) {
		// The header lists for the response type are split under the keys "Standard" and "Custom"
		// and passed, together with the raw headers, to CloudAdapterUtil for copying onto the
		// message.
		String nameSpace = RESTUtil.getResponseNSForTypes(context);
		Map<String, List<String>> resHeaders = RESTUtil.getListOfHeaders(nameSpace, context);
		List<String> standardHeaders = resHeaders.get("Standard");
		List<String> customHeaders = resHeaders.get("Custom");
		CloudAdapterUtil.addResponseHTTPHeadersToCloudMessageJersey2(headers, responseMessage, standardHeaders,
				customHeaders);
	}

	/**
	 * Checks for the required context objects on the <code>context</code>
	 * instance.
	 * 
	 * @throws CloudInvocationException
	 *             if a required context object is missing.
	 */
	private void verifyAvailableContextObjects() throws CloudInvocationException {
		String operationName = (String) context.getContextObject("targetOperation");
		String invocationPath = (String) context.getContextObject("operationPath");
		// Only the operation path is required here.
		if (invocationPath == null) {
			throw new CloudInvocationException(className + " triggered with null operation path.");
		}

	}

	/**
	 * Wraps the response entity in a gzip or deflate stream when the
	 * Content-Encoding header asks for it.
	 * 
	 * @param response
	 */
	public void decodeContentIfRequiredJersey2(Response response) throws CloudInvocationException {
		// Only "gzip" and "deflate", in any case, are decoded; other or absent encodings leave the
		// entity untouched. For example, "GZIP" is decoded and "br" is not.
		String content_encoding = (String) response.getHeaders().getFirst("Content-Encoding");
		if (content_encoding == null) {
			return;
		}
		InputStream contentStream = null;
		try {
			if (content_encoding.equalsIgnoreCase("gzip")) {
				// GZIPInputStream reads the gzip header in its constructor, so a body that is not
				// gzip fails here and becomes a response processing fault.
				contentStream = new GZIPInputStream(response.readEntity(InputStream.class));
			} else if (content_encoding.equalsIgnoreCase("deflate")) {
				contentStream = new InflaterInputStream(response.readEntity(InputStream.class));
			}
		} catch (Exception exp) {
			throw RESTFaultGenerator.responseProcessingException(exp, context);
		}

		if (contentStream != null) {
			try {
				// The wrapping stream replaces the response's own, so later readEntity calls get
				// decoded bytes.
				setEntityStream(response, contentStream);
			} catch (ReflectiveOperationException exp) {
				throw RESTFaultGenerator.responseProcessingException(exp, context);
			}
		}
	}

	/**
	 * Makes the stream the entity stream of the client response, which the caller's readEntity
	 * calls then read (a built Response cannot be read on the client side).
	 */
	public static void setEntityStream(Response response, InputStream stream) throws ReflectiveOperationException {
		// Reaches the client response held in the response object's "context" field by reflection.
		// A response class without that field throws NoSuchFieldException, which
		// decodeContentIfRequiredJersey2 reports as a response processing fault.
		java.lang.reflect.Field inbound = response.getClass().getDeclaredField("context");
		inbound.setAccessible(true);
		((org.glassfish.jersey.client.ClientResponse) inbound.get(response)).setEntityStream(stream);
	}

	/**
	 * Invoke RestResource with media-type as octect stream.
	 * 
	 * @param message
	 * @param restResource
	 * @param loggingService
	 * @return
	 * @throws CloudInvocationException
	 */
	private Response invokeBinaryOperationUsingJersey2(CloudMessage message, RESTResourceJersey2 restResource,
			CloudAdapterLoggingService loggingService) throws CloudInvocationException {
		try {
			Response response = null;
			try {
				Attachment attachment = null;
				// Exactly one attachment is required, and its stream is sent as the body. Zero or
				// several attachments raise "No content found", which the generic catch below
				// wraps as an endpoint fault.
				if (message.getAttachments() != null && message.getAttachments().size() == 1) {
					// With a single entry, the first key of the key set is that attachment's key.
					attachment = (Attachment) message.getAttachments().get(message.getAttachments().keySet().toArray()[0]);
				}
				if (attachment != null) {
					// try-with-resources closes the attachment stream once requestJersey2 returns
					// or throws.
					try (InputStream is = attachment.getInputStream()) {
						restResource.addContent(is);
						response = restResource.requestJersey2();
					}
				} else {
					throw new CloudInvocationException(
							"No content found for outbound request payload. RESTResource = " + restResource.toString());
				}
			} catch (ProcessingException pe) {
				// ProcessingException is caught before the generic catch so that SSL failures can
				// be retried. The retriable fault here is built without the context.
				logError("oracle.cloud.connector.impl.Jersey2Delegate.invokeBinaryOperation#Caught ProcessingException.", pe);
				Throwable rootCause = pe.getCause();
				// Throw a retriable exception if the root cause is an
				// SSLException.
				if (rootCause instanceof SSLException) {
					logError(
							"oracle.cloud.connector.impl.Jersey2Delegate.invoke#Throwing retriable error as rootCause is SSLException");
					throw RESTFaultGenerator.retriableEndpointInvocationException(pe, getTargetURL(message), null);
				} else {
					throw RESTFaultGenerator.endpointInvocationException(pe, getTargetURL(message));
				}
			} catch (Exception e) {
				loggingService.logError(
						"[" + className + "] ::: Errored out while handling binary data:: " + e.getMessage(), e);
				throw RESTFaultGenerator.endpointInvocationException(e, getTargetURL(message));
			}
			return response;
		} catch (CloudInvocationException e) {
			// Every CloudInvocationException leaving this method is tagged
			// ERR_BINARY_DATA_EXCEPTION with the target URL before being rethrown.
			loggingService
					.logError("[" + className + "] ::: Errored out while handling binary data:: " + e.getMessage());
			CloudAdapterUtil.setErrorDetailForException(e, CloudAdapterErrorCode.ERR_BINARY_DATA_EXCEPTION,
					getTargetURL(message).toString(), className, "invokeBinaryOperation");
			throw e;
		}

	}

	/**
	 * Invoke RestResource with media-type as multipart.
	 * 
	 * @param message
	 * @param restResource
	 * @param loggingService
	 * @return
	 * @throws CloudInvocationException
	 */

	private Response invokeMultiPartOperationUsingJersey2(CloudMessage message, RESTResourceJersey2 restResource,
			CloudAdapterLoggingService loggingService, DiagnosticContext diagnosticContext)
					throws CloudInvocationException {
		// Builds a FormDataMultiPart from the message payload and attachments, records it for
		// tracing and sends it. "RequestMediaType" picks the multipart subtype and
		// "multipartRequestPayloadType" the payload format; both properties must be set.
		try {
			String requestMediaType = (String) context.getCloudOperationProperties().get("RequestMediaType");
			String configuredMediaType = (String) context.getCloudOperationProperties()
					.get("multipartRequestPayloadType");

			// Add the payload as a body part for the mixed and form-data
			// media types.
			Object restPayload = message.getMessagePayload();
			// DOM payloads become UTF-8 strings so they can be sent as a text body part.
			if (restPayload instanceof Node) {
				restPayload = CloudAdapterUtil.getDomAsString((Node) restPayload, "UTF-8", false);
			}

			FormDataMultiPart form = new FormDataMultiPart();
			// For mixed requests, a JSON or XML payload becomes one unnamed part with no
			// Content-Disposition. Other payload formats add no part.
			if (requestMediaType.endsWith("mixed")) {
				if (configuredMediaType.indexOf("json") != -1) {
					if (restPayload != null) {
						form.field("", restPayload, MediaType.APPLICATION_JSON_TYPE);
						// Set ContentDisposition to NULL for form.
						form.getField("").setFormDataContentDisposition(null);
					}
				} else if (configuredMediaType.indexOf("xml") != -1) {
					if (restPayload != null) {
						form.field("", restPayload, MediaType.APPLICATION_XML_TYPE);
						// Set ContentDisposition to null for form
						form.getField("").setFormDataContentDisposition(null);
					}
				}
			}
			// Form-data requests treat JSON and XML payloads the same way. A form-data payload
			// must be a MultivaluedMap, and each key is sent as a field carrying only its first
			// value. For example, {"q": ["a", "b"]} sends a field q with value a.
			if (requestMediaType.endsWith("form-data")) {
				if (configuredMediaType.indexOf("json") != -1) {
					if (restPayload != null) {
						form.field("", restPayload, MediaType.APPLICATION_JSON_TYPE);
						// Set ContentDisposition to NULL for form.
						form.getField("").setFormDataContentDisposition(null);
					}
				} else if (configuredMediaType.indexOf("xml") != -1) {
					if (restPayload != null) {
						form.field("", restPayload, MediaType.APPLICATION_XML_TYPE);
						// Set ContentDisposition to NULL for form.
						form.getField("").setFormDataContentDisposition(null);
					}
				} else if (configuredMediaType.endsWith("form-data")) {
					// Rest resource payload is multi-valued map. Construct the
					// fieldDisposition Object and add the field to RestResource
					// as BodyPart

					if (restPayload instanceof MultivaluedMap) {
						Iterator<String> it = ((MultivaluedMap) restPayload).keySet().iterator();
						while (it.hasNext()) {
							String theKey = it.next();

							FormDataContentDisposition cd1 = new FormDataContentDisposition(
									"form-data; name=\"" + theKey + "\"");
							FormDataBodyPart fdp1 = new FormDataBodyPart(cd1,
									(String) ((MultivaluedMap) restPayload).getFirst(theKey));
							form.bodyPart(fdp1);
						}
					}
				}
			}

			// Each attachment becomes a part backed by its own input stream. invoke closes those
			// streams afterwards in its finally block.
			Map<String, Attachment> attachmentsMap = (Map<String, Attachment>) message.getAttachments();
			StringBuilder fileFormFieldNames = new StringBuilder();
			if (attachmentsMap != null) {
				for (String fileName : attachmentsMap.keySet()) {
					Attachment attachment = (Attachment) attachmentsMap.get(fileName);
					if (attachment != null) {
						FormDataBodyPart fdp = null;
						InputStream inputStream = attachment.getInputStream();
						fdp = new FormDataBodyPart(attachment.getPartName(), inputStream,
								MediaType.valueOf(attachment.getContentType()));

						// Setting name=fileInputHTMLFieldName and
						// filename=attachment.getPartName in content-Disposition

						String fileInputHtmlFormFieldName = attachment.getProperty("fileInputHtmlFieldName");
						// The HTML field name defaults to the part name when the property is
						// missing or empty.
						if (fileInputHtmlFormFieldName == null || fileInputHtmlFormFieldName.equals("")) {
							fileInputHtmlFormFieldName = attachment.getPartName();
						}

						// Collects "field = part" lines for the tracing record.
						fileFormFieldNames.append("\n")
								.append(fileInputHtmlFormFieldName != null ? fileInputHtmlFormFieldName : "")
								.append(" = ").append(attachment.getPartName());
						FormDataContentDisposition disposition = null;
						ContentDisposition cd = null;
						// An attachment's own disposition is kept unless it is just "form-data".
						// In that case, or when it has none, a disposition with name and filename
						// is built. For example, field "file" and part "a.pdf" give form-data;
						// name="file"; filename="a.pdf".
						if (attachment.getContentDisposition() != null
								&& !attachment.getContentDisposition().equals("form-data")) {
							// When the SDK version supports the ordering feature, an anonymous
							// subclass writes only the type, then name, then filename, dropping
							// any other disposition parameters.
							if (CloudAdapterUtil.versionCheck(CloudAdapterSdkFeatureType.MULTIPART_CONTENT_DISPOSITION_ORDER,
									CloudAdapterUtil.getSDKVersion(context))) {
								disposition = new FormDataContentDisposition(attachment.getContentDisposition()) {

									@Override
									protected StringBuilder toStringBuffer() {
										StringBuilder st = new StringBuilder();
										st.append(getType());
										addStringParameter(st, "name", getName());
										addStringParameter(st, "filename", getFileName());
										return st;
									}
								};
							} else {
								disposition = new FormDataContentDisposition(attachment.getContentDisposition());
							}
						} else {
							// Same version-based choice for the built disposition.
							if (CloudAdapterUtil.versionCheck(CloudAdapterSdkFeatureType.MULTIPART_CONTENT_DISPOSITION_ORDER,
									CloudAdapterUtil.getSDKVersion(context))) {
								disposition = new FormDataContentDisposition(
										"form-data; name=\"" + fileInputHtmlFormFieldName + "\"; filename=\""
												+ attachment.getPartName() + "\";") {

											@Override
											protected StringBuilder toStringBuffer() {
												StringBuilder st = new StringBuilder();
												st.append(getType());
												addStringParameter(st, "name", getName());
												addStringParameter(st, "filename", getFileName());
												return st;
											}

										};
							} else {
								disposition = new FormDataContentDisposition(
										"form-data; name=\"" + fileInputHtmlFormFieldName + "\"; filename=\""
												+ attachment.getPartName() + "\";");
							}
						}

						if (disposition != null) {
							fdp.setContentDisposition(disposition);
						}

						// Optional MIME headers of the attachment are copied onto the part when
						// they are set.
						if (attachment.getContentID() != null) {
							fdp.getHeaders().putSingle("Content-ID", attachment.getContentID());
						}

						if (attachment.getTransferEncoding() != null) {
							fdp.getHeaders().putSingle("Content-Transfer-Encoding", attachment.getTransferEncoding());
						}

						if (attachment.getContentDescription() != null) {
							fdp.getHeaders().putSingle("Content-Description", attachment.getContentDescription());
						}

						form.bodyPart(fdp);
					}
				}
			}

			// Tracing records the payload, attachment metadata, field names and media types. The
			// cast requires the message to be a RESTCloudMessage.
			if (diagnosticContext.isTracingEnabled()) {
				ActivityStreamUtil.setDiagnosticForMultiRequest(diagnosticContext, restPayload,
						CloudAdapterUtil.getAttachmentMetaDataAsJson(attachmentsMap, loggingService, diagnosticContext),
						message != null ? ((RESTCloudMessage) message).getPayload() : null,
						fileFormFieldNames.toString(), requestMediaType, configuredMediaType);
			}
			Response response = null;
			try {
				// The catches here turn every send failure into an endpoint fault, retriable for
				// SSL root causes. So a ParseException or IOException reaching the outer handlers
				// comes from building the parts.
				restResource.addContent(form);
				response = restResource.requestJersey2();
			} catch (ProcessingException pe) {
				logError("oracle.cloud.connector.impl.Jersey2Delegate.invokeMutiPartOperation#Caught ProcessingException.", pe);
				Throwable rootCause = pe.getCause();
				// Throw a retriable exception if the root cause is an
				// SSLException.
				if (rootCause instanceof SSLException) {
					logError(
							"oracle.cloud.connector.impl.Jersey2Delegate.invokeMultiPartException#Throwing retriable error as rootCause is SSLException");
					// Non-SSL transport failures below become plain endpoint faults.
					throw RESTFaultGenerator.retriableEndpointInvocationException(pe, getTargetURL(message), context);
				} else {
					throw RESTFaultGenerator.endpointInvocationException(pe, getTargetURL(message), context);
				}

			} catch (Exception e) {
				throw RESTFaultGenerator.endpointInvocationException(e, getTargetURL(message), context);
			}
			return response;
		} catch (ParseException e) {
			// A ParseException comes from parsing a disposition string and is tagged
			// ERR_PARSING_EXCEPTION.
			loggingService.logError("[" + className + "] ::: ParsingException while handling multipart data:: "
					+ e.getMessage());
			CloudInvocationException cic = new CloudInvocationException(e);
			CloudAdapterUtil.setErrorDetailForException(cic, CloudAdapterErrorCode.ERR_PARSING_EXCEPTION,
					getTargetURL(message).toString(), className, "invokeMultiPartOperation");
			throw cic;
		} catch (IOException e) {
			// An IOException from opening an attachment stream is tagged ERR_IO_EXCEPTION.
			loggingService
					.logError("[" + className + "] ::: IOException while handling multipart data:: " + e.getMessage());
			CloudInvocationException cic = new CloudInvocationException(e);
			CloudAdapterUtil.setErrorDetailForException(cic, CloudAdapterErrorCode.ERR_IO_EXCEPTION,
					getTargetURL(message).toString(), className, "invokeMultiPartOperation");
			throw cic;
		} catch (CloudInvocationException e) {
			// A CloudInvocationException, including the send faults above, is tagged
			// ERR_MULTIPART_EXCEPTION and rethrown.
			loggingService.logError("[" + className + "] ::: Errored out while handling multipart data:: "
					+ e.getMessage());
			CloudAdapterUtil.setErrorDetailForException(e, CloudAdapterErrorCode.ERR_MULTIPART_EXCEPTION,
					getTargetURL(message).toString(), className, "invokeMultiPartOperation");
			throw e;
		}

	}

	private void logDebug(String msg, Exception e) {
		// Takes the logging service from the context on first use. With a service, messages are
		// written only at DEBUG level, in brackets, with the cause message appended. Without one,
		// java.util.logging at FINE is used.
		if (loggerService == null && context != null) {
			loggerService = context.getLoggingService();
		}

		if (loggerService != null) {
			if (loggerService.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
				if (e != null) {
					loggerService.logDebug("[" + msg + "], Cause =[" + e.getMessage() + "]", e);
				} else {
					loggerService.logDebug("[" + msg + "]", e);
				}
			}
		} else {
			Logger logger = Logger.getLogger("oracle.soa.adapter");
			if (e != null) {
				logger.log(Level.FINE, msg, e);
			} else {
				logger.log(Level.FINE, msg);
			}

		}
	}

	private void logError(String msg) {
		// Same as the two-argument form with no cause.
		logError(msg, null);
	}

	private void logError(String msg, Exception e) {
		// Like logDebug but with no level check: errors are always written, at SEVERE when falling
		// back to java.util.logging.
		if (loggerService == null && context != null) {
			loggerService = context.getLoggingService();
		}

		if (loggerService != null) {
			if (e != null) {
				loggerService.logError("[" + msg + "], Cause =[" + e.getMessage() + "]", e);
			} else {
				loggerService.logError("[" + msg + "]", e);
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

	private void closeAttachmentInputStreams(CloudMessage message) {
		Map<String, Attachment> attachmentsMap = (Map<String, Attachment>) message.getAttachments();
		// A failed close is logged and the loop continues, so one bad stream does not keep the
		// rest open.
		if (attachmentsMap != null && !attachmentsMap.isEmpty()) {
			for (String fileName : attachmentsMap.keySet()) {
				Attachment attachment = (Attachment) attachmentsMap.get(fileName);
				try {
					attachment.closeInputStream();
				} catch (IOException e) {
					logDebug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Retrieves binary content from HTTP response, creates an attachment out of
	 * it and returns it.
	 * 
	 * @param response
	 *            The HTTP response.
	 * @param encoding
	 *            The payload, may be null
	 * @param logger
	 * @return the <code>Attachment</code> holding the binary content, or
	 *         <code>null</code> if the response is not binary.
	 * 
	 * @throws CloudInvocationException
	 *             if any error occurs.
	 */
	private Attachment getBinaryContentAsAttachmentFromResponseJersey2(Response response, String encoding,
			boolean chunked, ContentLengthAccessor contentLengthAccessor, CloudAdapterLoggingService logger)
					throws CloudInvocationException {
		Attachment attachment = null;
		InputStream in = null;
		try {
			// A missing or invalid Content-Type throws here and ends up as a
			// CloudInvocationException.
			ContentType contentType = new ContentType((String) response.getHeaders().getFirst("Content-Type"));
			// Nothing is stored when the response is not configured binary, and null is returned.
			if (RESTUtil.isResponseBinary(context)) {

				// Wrap the stream to count the bytes of chunked responses.
				in = wrapInputStream(response.readEntity(InputStream.class), chunked, MAX_BODY_SIZE_UNSTRUCTURED);
				// The encoding argument is replaced by Content-Transfer-Encoding, or "binary" when
				// that header is absent.
				encoding = (String) response.getHeaders().getFirst("Content-Transfer-Encoding");
				if (encoding == null) {
					encoding = "binary";
				}

				// A random UUID names the file, so stored attachments do not share names.
				UUID uuid = UUID.randomUUID();
				String fileName = uuid.toString();

				attachment = new AttachmentImpl(null, getMediaTypeFromContentType(contentType.toString()), encoding,
						fileName, null, null, in);
				oracle.tip.adapter.api.record.Attachment apiAttachment = CloudAdapterUtil
						.getApiAttachmentForCloudAttachment(attachment);
				AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
				logDebug("Calling storeAttachment", null);
				String key = attachmentManager.storeAttachment(apiAttachment);
				logDebug("storeAttachment completed", null);
				// The key returned by storeAttachment is set on both attachment views.
				apiAttachment.setProperty("attachmentKey", key);
				attachment.setAttachmentKey(key);
				attachmentManager = null;

				long total = 0;
				VirtualFile virtualFile = null;
				// Chunked bodies are sized from the counting stream. Otherwise the stored file
				// length is used, and a failed lookup leaves the size at 0.
				if (in instanceof CountingInputStream) {
					total = ((CountingInputStream) in).getCount();
				} else {
					try {
						virtualFile = VirtualFileSystemView.getInstance().resolve(key);
						total = virtualFile.length();
					} catch (Throwable th) {
					}
				}
				contentLengthAccessor.setLength(total);
				logDebug("Number of bytes read = " + total + " threshold = " + MAX_BODY_SIZE_UNSTRUCTURED, null);
				// Over the limit, the stored file is deleted if it was resolved above, and a
				// payload-threshold fault is thrown. For example, 3000 bytes against a limit of
				// 2048 fails.
				if (total > MAX_BODY_SIZE_UNSTRUCTURED) {
					if (virtualFile != null) {
						try {
							virtualFile.delete();
						} catch (Exception e) {
						}
					}

					throw RESTFaultGenerator.ResponseHandler.payloadProcessingException(
							new PayloadThresholdExceededException(
									"Content received of length " + total + " bytes exceeds the maximum allowed threshold"
											+ " of " + MAX_BODY_SIZE_UNSTRUCTURED + " bytes"),
							context);
				}
			}

		} catch (IOException io) {
			if (logger != null) {
				logger.logError("Unable to process binary response due to: " + io.getMessage(), io);
			}
			throw new CloudInvocationException(io);
		} catch (Exception e) {
			if (logger != null) {
				logger.logError("Unable to process binary response due to: " + e.getMessage(), e);
			}
			throw new CloudInvocationException(e);
		} finally {
			// The stream is closed in every case, even after a fault.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return attachment;
	}

	/**
	 * Retrieves multi-part content from HTTP response, creates a collection of
	 * attachments out of it and returns it.
	 *
	 * @param response
	 *            The HTTP response.
	 * @param encoding
	 *            The payload, may be null
	 * @param logger
	 * @return the <code>MultipartContent</code> holding payload, form data and
	 *         attachments, or <code>null</code> if the response is not
	 *         multipart.
	 * @throws CloudInvocationException
	 *             if any error occurs.
	 */
	private MultipartContent getMultipartContentFromResponseJersey2(Response response, String encoding, boolean chunked,
			CloudAdapterLoggingService logger) throws CloudInvocationException {

		// Returns null for a non-multipart type. Non-file parts are joined into one payload,
		// except that form-data fields with a Content-Disposition go to the form map. File parts
		// are stored as attachments, and the running byte total is checked against the
		// unstructured limit.
		try {
			ByteArrayOutputStream outputStream = null;
			ContentType contentType = new ContentType((String) response.getHeaders().getFirst("Content-Type"));

			// If contentType is not of Type Multipart , return null;
			if (!contentType.getPrimaryType().equals("multipart")) {
				return null;
			}
			// retreive MIME multi-part info from response message
			ResponseDataSource rds = new ResponseDataSource(response);

			// MimeMultipart parses the parts from the response entity through ResponseDataSource.
			MimeMultipart mimeMultiPart = new MimeMultipart(rds);

			outputStream = new ByteArrayOutputStream();
			String payloadContentType = null;
			Map<String, Attachment> attachments = new HashMap<String, Attachment>();
			Attachment attachment = null;
			Map<String, String> formdata = new HashMap<String, String>();
			long totalCount = 0;
			logDebug(" Trying to retrive mimeCount", null);
			long t = System.currentTimeMillis();
			int mimeCount = mimeMultiPart.getCount();

			logDebug(" Found [" + mimeCount + "] parts in [" + (System.currentTimeMillis() - t) + "] msecs", null);
			List<String> attachmentKeys = new ArrayList<String>();
			// The loop stops before the next part once the total passes the limit. For example,
			// with a limit of 100 and file parts of 60 and 50 bytes, the total goes to 60 and then
			// 110, the loop ends, and both stored files are deleted below.
			for (int i = 0; i < mimeCount && totalCount <= MAX_BODY_SIZE_UNSTRUCTURED; ++i) {
				MimeBodyPart part = (MimeBodyPart) mimeMultiPart.getBodyPart(i);
				if (part.getFileName() == null) {
					// handle form-data part
					if (contentType.getSubType().equals("form-data")) {
						if (part.getHeader("Content-Disposition") != null) {
							String paramName = CloudAdapterUtil.getHTMLFieldNameFromBodyPart(part);
							String paramValue = (String) part.getContent();
							formdata.put(paramName, paramValue);
							// Field sizes are counted only for chunked bodies, as string length in
							// characters.
							if (chunked) {
								totalCount += (paramValue != null ? paramValue.length() : 0);
							}
						} else {
							// A form-data part without a Content-Disposition is treated as
							// payload, like a mixed part.
							try (InputStream is = part.getInputStream()) {
								InputStream inputStream = wrapInputStream(is, chunked, MAX_BODY_SIZE_STRUCTURED);
								try {
									byte[] body = getBodyFromMultipartResponse(inputStream, encoding, logger);
									outputStream.write(body);
									payloadContentType = part.getContentType();
									if (chunked) {
										totalCount += (body != null ? body.length : 0);
									}
								} finally {
									if (inputStream != null) {
										inputStream.close();
									}
								}
							}
						}
					} else if (contentType.getSubType().equals("mixed")) {
						// Each mixed part's bytes are appended, and payloadContentType ends up as
						// the last part's type. Non-file parts of other subtypes are not kept.
						try (InputStream is = part.getInputStream()) {
							InputStream inputStream = wrapInputStream(is, chunked, MAX_BODY_SIZE_STRUCTURED);
							try {
								byte[] body = getBodyFromMultipartResponse(inputStream, encoding, logger);
								outputStream.write(body);
								payloadContentType = part.getContentType();
								if (chunked) {
									totalCount += (body != null ? body.length : 0);
								}
							} finally {
								if (inputStream != null) {
									inputStream.close();
								}
							}
						}
					}

				} else {
					// The part is a file; store it as an attachment.
					try (InputStream is = part.getInputStream()) {
						// File parts are wrapped with the unstructured limit; non-file parts use
						// the structured one.
						InputStream inputStream = wrapInputStream(is, chunked, MAX_BODY_SIZE_UNSTRUCTURED);
						try {
							attachment = new AttachmentImpl(part.getContentID(),
									getMediaTypeFromContentType(part.getContentType()), part.getEncoding(),
									part.getFileName(), part.getDisposition(), part.getDescription(), inputStream);

							// When a disposition is present, its field name is stored on the
							// attachment under "fileInputHtmlFieldName".
							if (part.getHeader("Content-Disposition") != null) {
								String fieldName = CloudAdapterUtil.getHTMLFieldNameFromBodyPart(part);
								attachment.setProperty("fileInputHtmlFieldName", fieldName);
							}
							attachments.put(attachment.getPartName(), attachment);
							// Store the attachment as file in the file-system.
							oracle.tip.adapter.api.record.Attachment apiAttachment = CloudAdapterUtil
									.getApiAttachmentForCloudAttachment(attachment);
							AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
							String key = attachmentManager.storeAttachment(apiAttachment);
							attachmentKeys.add(key);
							// File sizes are counted whether or not the body is chunked: from the
							// counting stream when wrapped, or from the stored file otherwise.
							if (inputStream instanceof CountingInputStream) {
								totalCount += ((CountingInputStream) inputStream).getCount();
							} else {
								// When temp file is used
								try {
									VirtualFile virtualFile = VirtualFileSystemView.getInstance().resolve(key);
									totalCount += virtualFile.length();
								} catch (Exception ignored) {
								}
							}
							apiAttachment.setProperty("attachmentKey", key);
							attachment.setAttachmentKey(key);
							attachmentManager = null;
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}
					}
				}
			}
			logDebug("Number of bytes read = [" + totalCount + "] threshold = [" + MAX_BODY_SIZE_UNSTRUCTURED + "]",
					null);
			// On overflow, every attachment stored so far is deleted before the fault is thrown.
			if (totalCount > MAX_BODY_SIZE_UNSTRUCTURED) {
				// delete the TEMP attachments
				if (attachmentKeys.size() > 0) {
					for (String key : attachmentKeys) {
						try {
							VirtualFile virtualFile = VirtualFileSystemView.getInstance().resolve(key);
							virtualFile.delete();
						} catch (Exception ignored) {
						}
					}
				}
				throw RESTFaultGenerator.ResponseHandler.payloadProcessingException(
						new PayloadThresholdExceededException(
								"Content received of length " + totalCount + " bytes exceeds the maximum allowed "
										+ "threshold of " + MAX_BODY_SIZE_UNSTRUCTURED + " bytes"),
						context);
			}
			byte[] payload = outputStream.toByteArray();
			MultipartContent content = new MultipartContent(payload, formdata, attachments);
			content.setPayloadContentType(payloadContentType);
			content.setContentLength(totalCount);
			return content;
		} catch (CloudInvocationException cie) {
			// Rethrown as is, so the catch-all below does not wrap the threshold fault again.
			throw cie;
		} catch (MessagingException me) {
			if (logger != null) {
				// A MessagingException means the body could not be parsed as multipart.
				logger.logError("Unable to process multipart response due to: " + me.getMessage(), me);
			}
			throw RESTFaultGenerator.ResponseHandler.payloadProcessingException(
					new Exception("Target REST endpoint did not send a valid multipart payload in response. "
							+ "Please make sure that the target service is working as expected", me),
					context);
		} catch (Exception e) {
			if (logger != null) {
				logger.logError("Unable to process multipart response due to: " + e.getMessage(), e);
			}
			if (e instanceof RemoteApplicationException) {
				throw (RemoteApplicationException) e;
			} else {
				throw RESTFaultGenerator.responseProcessingException(e, context);
			}
		}
	}

	private byte[] getBodyFromMultipartResponse(InputStream inputStream, String encoding,
			CloudAdapterLoggingService logger) {

		// Returns null for a null stream, and also null, after logging, when reading fails.
		if (inputStream == null) {
			return null;
		}
		byte[] body = null;
		try {
			body = inputStream.readAllBytes();
		} catch (IOException e) {
			logger.logError("Unable to get multipart response body " + e.getMessage(), e);
		}
		return body;
	}

	/**
	 * Determines the target URL from the invocation path.
	 * 
	 * @param cloudMessage
	 *            The cloud message.
	 * @return the target URL.
	 * @throws CloudInvocationException
	 *             if an error occurs.
	 */
	private URL getTargetURL(CloudMessage cloudMessage) throws CloudInvocationException {
		// The path comes from getInvocationPath and must be an absolute URL; otherwise the error
		// message includes the path.
		String invocationPath = getInvocationPath(cloudMessage);
		URL targetURL = null;
		try {
			targetURL = new URL(invocationPath);
		} catch (MalformedURLException e) {
			throw new CloudInvocationException(
					className + " triggered with malformed invocation path : " + invocationPath);
		}

		return targetURL;
	}

	/**
	 * 
	 * Returns mediatype of response content
	 */
	private ContentType getContentType(String contentType) {
		// Returns null for a missing or unparsable value instead of throwing.
		try {
			return new ContentType(contentType);
		} catch (Exception ex) {
			return null;
		}
	}

	private boolean isMimetype(String responseContentType) {
		// True only when the value passes CommonUtils.isNull and parses as a MIME content type.
		if (CommonUtils.isNull(responseContentType)) {
			return false;
		}
		try {
			new ContentType(responseContentType);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Determines the invocation path to use for the endpoint. It may vary in a
	 * collocated environment.
	 * 
	 * @param cloudMessage
	 *            the <code>CloudMessage</code> associated with the request.
	 * @return the invocation path.
	 * @throws CloudInvocationException
	 *             if the updated endpoint is malformed.
	 */
	private String getInvocationPath(CloudMessage cloudMessage) throws CloudInvocationException {
		// In a collocated setup, a message asking for an endpoint update has its path rewritten by
		// CloudAdapterUtil.getUpdatedEndpoint; the message must then be a RESTCloudMessage.
		String invocationPath = (String) context.getContextObject("operationPath");
		if (isCollocated() && (((RESTCloudMessage) cloudMessage).isUpdateEndpoint())) {
			try {
				logDebug("oracle.cloud.connector.impl.Jersey2Delegate.getInvocationPath#Collocated environment "
						+ "updating invocationPath from <" + invocationPath + ">", null);
				invocationPath = oracle.tip.adapter.cloud.CloudAdapterUtil.getUpdatedEndpoint(invocationPath, context);
				logDebug("to invocationPath <" + invocationPath + ">", null);
			} catch (MalformedURLException e) {
				throw new CloudInvocationException(className + " triggered with"
						+ " malformed invocation path : " + invocationPath);
			}
		}

		return invocationPath;
	}

	private boolean isEndpointConfiguredForHtmlForm() {
		// True when "multipartResponsePayloadType" ends with "form-data"; a missing value gives
		// false.
		Map cloudOperationProps = context.getCloudOperationProperties();
		String configuredResMediaType = (String) cloudOperationProps.get("multipartResponsePayloadType");
		if (configuredResMediaType != null && configuredResMediaType.endsWith("form-data")) {
			return true;
		}

		return false;
	}

	private void addNativeResponseToDiagnosticContextJersey2(Response response) {
		// Rebuilds a text view of the response for the activity stream. reset rewinds the entity
		// stream, which needs the entity buffered by bufferEntity in invoke, and each branch then
		// reads it again. Any failure is logged and swallowed, so diagnostics do not replace the
		// caller's result or exception.
		try {
			DiagnosticContext ctx = (DiagnosticContext) context.getContextObject("diagnosticContext");
			if (response != null && ctx != null) {
				response.readEntity(InputStream.class).reset();
				String ct = (String) (response.getHeaders().getFirst("Content-Type"));
				String encoding = CloudAdapterUtil.getCharSetEncoding(ct);
				String mediaType = getMediaTypeFromContentType(ct);
				ContentType contentType = new ContentType(ct);
				if (encoding == null) {
					encoding = "utf-8";
				}
				// We have to decode the content before creating the stream and
				// adding it to the
				// restCloudMessage.
				decodeContentIfRequiredJersey2(response);
				if (contentType.getPrimaryType().equals("multipart")) {
					// Parsed as chunked, so part sizes are counted again. Form fields are shown as
					// "[name : value]" lines; other multipart bodies are shown as the joined
					// payload.
					MultipartContent multipartContent = getMultipartContentFromResponseJersey2(response, encoding, true,
							context.getLoggingService());
					if (multipartContent != null && isEndpointConfiguredForHtmlForm()) {
						Map<String, String> formData = multipartContent.getFormData();
						StringBuilder sb = new StringBuilder();
						if (formData != null && formData.size() > 0) {
							for (String key : formData.keySet()) {
								sb.append("[" + key + " : " + formData.get(key) + "]\n");
							}
							ctx.setNativeResponsePayload(CloudAdapterUtil.truncatePayload(sb.toString()));
						}
					} else if (multipartContent != null) {
						ctx.setNativeResponsePayload(
								CloudAdapterUtil.truncatePayload(new String(multipartContent.getPayload())));

					}
				}
				// Any media type containing "json" or "xml" is shown as text, shortened by
				// CloudAdapterUtil.truncatePayload.
				if (mediaType.equals("application/json") || mediaType.indexOf("json") != -1
						|| mediaType.equals("application/xml") || mediaType.equals("text/xml")
						|| mediaType.indexOf("xml") != -1) {
					ctx.setNativeResponsePayload(
							CloudAdapterUtil.truncatePayload(response.readEntity(String.class)));
				}
				// Form bodies are shown as one "[key : values]" line per key.
				if (mediaType.startsWith("application/x-www-form-urlencoded")) {
					MultivaluedMap form = response.readEntity(MultivaluedMap.class);
					StringBuilder sb = new StringBuilder();
					if (form != null && form.size() > 0) {
						for (Object key : form.keySet()) {
							sb.append("[" + key + " : " + form.get(key) + "]\n");
						}
						ctx.setNativeResponsePayload(CloudAdapterUtil.truncatePayload(sb.toString()));
					}
				}
			}
		} catch (Exception e) {
			CloudAdapterLoggingService logger = context.getLoggingService();
			logger.logError(e.getLocalizedMessage());
			logger.logWarning(null, e);
		}
	}

	private InputStream wrapInputStream(InputStream in, boolean chunked, long threshold) {
		CloudAdapterLoggingService logger = context.getLoggingService();
		// Only chunked bodies are wrapped, in a CountingInputStream with the given threshold. A
		// body with a declared length was already checked against it in
		// createResponseMessageJersey2 and is returned as is.
		if (chunked) {
			logDebug("Creating CountingInputStream with threshold = [" + threshold + "] for chunked response", null);
			return new CountingInputStream(in, threshold);
		}
		return in;
	}

	/**
	 * Class to hold REST response MIME content.
	 */
	private class MultipartContent {
		/**
		 * Result of one multipart parse: the joined non-file bytes and the last such part's
		 * content type, the form fields, the stored attachments keyed by part name, and the
		 * counted byte total.
		 */
		Map<String, Attachment> attachments;
		byte[] payload;
		long contentLength;
		String payloadContentType;
		Map<String, String> formData;

		Map<String, Attachment> getAttachments() {
			return attachments;
		}

		void setAttachments(Map<String, Attachment> m_attachments) {
			this.attachments = m_attachments;
		}

		byte[] getPayload() {
			return payload;
		}

		void setPayload(byte[] m_payload) {
			this.payload = m_payload;
		}

		Map<String, String> getFormData() {
			return formData;
		}

		void setFormData(Map<String, String> m_formData) {
			this.formData = m_formData;
		}

		public String getPayloadContentType() {
			return payloadContentType;
		}

		public void setPayloadContentType(String payloadContentType) {
			this.payloadContentType = payloadContentType;
		}

		public void setContentLength(long contentLength) {
			this.contentLength = contentLength;
		}

		public long getContentLength() {
			return contentLength;
		}

		MultipartContent(byte[] m_payload, Map<String, String> m_formData, Map<String, Attachment> m_attachments) {
			// The payload content type and the content length are set afterwards through their
			// setters.
			this.payload = m_payload;
			this.formData = m_formData;
			this.attachments = m_attachments;
		}

		MultipartContent(byte[] m_payload, String payloadContentType, Map<String, String> m_formData,
				Map<String, Attachment> m_attachments) {
			this.payload = m_payload;
			this.payloadContentType = payloadContentType;
			this.formData = m_formData;
			this.attachments = m_attachments;
		}

	}

	/**
	 * Class to hold the new server content_length for chunked response
	 * 
	 */
	protected static class ContentLengthAccessor {
		/**
		 * A content length that only grows. For example, starting at -1, setLength(512) gives 512,
		 * and a later setLength(100) leaves 512.
		 */
		private long _contentLength = 0;

		ContentLengthAccessor(long contentLength) {
			_contentLength = contentLength;
		}

		void setLength(long contentLength) {
			if (contentLength > _contentLength) {
				_contentLength = contentLength;
			}
		}

		long getLength() {
			return _contentLength;
		}
	}

	private boolean supportedMediaTypeJSON(String mediaType) {

		// True for any type containing "json" or "javascript", such as "text/javascript"; the
		// argument must not be null.
		if (mediaType.indexOf("json") != -1 || mediaType.indexOf("javascript") != -1) {
			return true;
		} else {
			return false;
		}
	}

}
