/*
 * Builds the fault exceptions the REST adapter raises. Each public factory turns a caught
 * exception, an HTTP error response or a message string into a RemoteApplicationException or
 * CloudInvocationException whose fault text is XML. That text comes from getFaultMessage, which
 * builds a typed APIInvocationError when a context is given and the SDK supports typed faults, and
 * otherwise a hand-built genericRestFault element. Overloads without a context pass null, which
 * forces the generic form. The nested classes group factories by processing stage, and the
 * diagnostic context, when present, drives token masking and the traced "RESTFault" copy.
 */
package oracle.cloud.connector.impl;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import lombok.SneakyThrows;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.RemoteApplicationAuthenticationException;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.rest.RESTConstants;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.xml.parser.schema.XMLSchema;

public class RESTFaultGenerator {

	//<editor-fold defaultstate="collapsed" desc="CloudAdapterInvocationExceptions"> 
	public static CloudInvocationException endpointInvocationException(Exception e, URL targetURL) {
		 // A null context makes hasTypedFaultSupport return false, so the fault is always the
		 // genericRestFault form.
		 return endpointInvocationException(e, targetURL, null);
	}

	public static CloudInvocationException endpointInvocationException(Exception e, URL targetURL, CloudInvocationContext ctx) {
		return endpointInvocationException(e, targetURL, ctx, false);
	}

	/**
	 * Wraps a transport-level failure, so no response message exists; the HTTP status is inferred
	 * from the exception itself.
	 */
	public static CloudInvocationException endpointInvocationException(Exception e, URL targetURL, CloudInvocationContext ctx, boolean retriable) {
		try {
			// The status comes from HTTPErrorResolver.Client and goes on as a decimal string, e.g.
			// 500 becomes "500". getFaultMessage uses that string both as errorCode and to look up
			// reason text.
			final int status = HTTPErrorResolver.Client.getStatus(e).getStatusCode();
			// An empty XML message stands in as the exception payload because there is no endpoint
			// response body to attach.
			CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
			// The bundle text is followed by the exception's localized message in double brackets,
			// e.g. "...[[Connection refused]]", so the root cause survives in the fault's instance
			// element.
			final String nestedMsg = RESTResourceBundle.getString("rest.endpoint.invocation.nested.msg")+"[["+e.getLocalizedMessage()+"]]";
			// A null URL is replaced by fixed text, so errorPath handed to getFaultMessage is
			// never null.
			final String errPath = targetURL == null ? "Target URL could not be retrieved" : targetURL.toString();
			RemoteApplicationException rmexp =
					new RemoteApplicationException(emptyMsg, getFaultMessage(Integer.toString(status), errPath, nestedMsg, ctx), retriable);
			// getErrorCode prefixes a colon, giving ":APIInvocationError".
			rmexp.setErrorCode(getErrorCode("APIInvocationError"));
			return rmexp;
		} catch (CloudInvocationException ef) {
			// If building the fault throws a CloudInvocationException, that exception is returned
			// instead, with the original failure attached as suppressed so the first cause stays
			// visible.
			ef.addSuppressed(e);
			return ef;
		} catch (Exception ex) {
			// Any other failure while building the fault is returned as the cause of a plain
			// CloudInvocationException.
			return new CloudInvocationException(ex);
		}
	}

	public static CloudInvocationException retriableEndpointInvocationException(Exception e, URL targetURL, CloudInvocationContext ctx) {
		// Same fault as endpointInvocationException, only with the retriable flag set to true.
		return endpointInvocationException(e, targetURL, ctx, true);
	}

	public static CloudInvocationException endpointResolutionException(Exception e, URL targetURL) {
		 return endpointResolutionException(e, targetURL, null);
	}

	/**
	 * Mirrors endpointInvocationException, but uses its own fallback text for a null URL and
	 * always marks the fault non-retriable.
	 */
	public static CloudInvocationException endpointResolutionException(Exception e, URL targetURL, CloudInvocationContext ctx) {
		try {
			int status = HTTPErrorResolver.Client.getStatus(e).getStatusCode();
			CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
			final String nestedMsg = RESTResourceBundle.getString("rest.endpoint.invocation.nested.msg")+"[["+e.getLocalizedMessage()+"]]";
			final String errPath = targetURL == null ? "Can't determine endpoint URL for" : targetURL.toString();
			RemoteApplicationException rmexp =
					new RemoteApplicationException(emptyMsg, getFaultMessage(Integer.toString(status), errPath, nestedMsg, ctx), false);
			rmexp.setErrorCode(getErrorCode("APIInvocationError"));
			return rmexp;
		} catch (CloudInvocationException ef) {
			ef.addSuppressed(e);
			return ef;
		} catch (Exception ex) {
			return new CloudInvocationException(ex);
		}
	}
	//</editor-fold>

	public static CloudInvocationException errorResponseException(ClientResponse response, String encoding, RESTCloudMessage responseCloudMessage,
			CloudAdapterLoggingService loggingService) throws CloudInvocationException {
		
		return errorResponseException(response, encoding, responseCloudMessage, loggingService, null);
	}
	
    public static CloudInvocationException errorResponseExceptionJersey2(Response response, String encoding, RESTCloudMessage responseCloudMessage,
			CloudAdapterLoggingService loggingService) throws CloudInvocationException {
		
		return errorResponseExceptionJersey2(response, encoding, responseCloudMessage, loggingService, null);
	}
	
	@SneakyThrows
	public static CloudInvocationException errorResponseException(ClientResponse response, String encoding, RESTCloudMessage responseCloudMessage,
			CloudAdapterLoggingService loggingService, CloudInvocationContext ctx) throws CloudInvocationException {
		int status = response.getStatus();
		// The body is read as text in the given encoding before classification, so the endpoint's
		// error payload becomes the fault's instance text.
		String responseData = RESTUtil.responseToString(response, encoding, loggingService);
		loggingService.logDebug("RESTEndpoint response is " + responseData);
		RemoteApplicationException rmexp = null;
		// 401 and 403 yield the authentication subtype so callers can tell credential failures
		// apart. Every other status yields a non-retriable RemoteApplicationException.
		if (status == 401 || status == 403) {
			// The response's string form is used as the errorPath of the fault.
			rmexp = new RemoteApplicationAuthenticationException(responseCloudMessage, getFaultMessage(Integer.toString(status), response.toString(), responseData, ctx));
		}
		else {
			rmexp = new RemoteApplicationException(responseCloudMessage, getFaultMessage(Integer.toString(status), response.toString(), responseData, ctx), false);
		}
		rmexp.setErrorCode(getErrorCode("APIInvocationError"));
		// Records the raw numeric status, e.g. 404, on the exception next to the textual error
		// code.
		rmexp.setHttpStatusCode(status);
		// The fault is logged at error level, with the exception attached, before it is thrown.
		loggingService.logError("Response cannot be handled by the Generic REST adapter."+rmexp.getLocalizedMessage(), rmexp);
		throw rmexp;
	}
	
	/**
	 * Counterpart for a javax.ws.rs Response. It classifies 401/403 the same way and reads the
	 * body through RESTUtil.responseToStringJersey2.
	 */
	@SneakyThrows
	public static CloudInvocationException errorResponseExceptionJersey2(Response response, String encoding, RESTCloudMessage responseCloudMessage,
			CloudAdapterLoggingService loggingService, CloudInvocationContext ctx) throws CloudInvocationException {
		int status = response.getStatus();
		String responseData = RESTUtil.responseToStringJersey2(response, encoding, loggingService);
		loggingService.logDebug("RESTEndpoint response is " + responseData);
		RemoteApplicationException rmexp = null;
		if (status == 401 || status == 403) {
			rmexp = new RemoteApplicationAuthenticationException(responseCloudMessage, getFaultMessage(Integer.toString(status), response.toString(), responseData, ctx));
		}
		else {
			rmexp = new RemoteApplicationException(responseCloudMessage, getFaultMessage(Integer.toString(status), response.toString(), responseData, ctx), false);
		}
		rmexp.setErrorCode(getErrorCode("APIInvocationError"));
		loggingService.logError("Response cannot be handled by the Generic REST adapter."+rmexp.getLocalizedMessage(), rmexp);
		throw rmexp;
	}
		
	public static CloudInvocationException responseProcessingException(Exception e) {
		return responseProcessingException(e, null);
	}

	/**
	 * Reports a failure while handling the client response. The non-numeric code
	 * "REST_CLIENT_RES_ERR" takes the place of an HTTP status in the fault.
	 */
	public static CloudInvocationException responseProcessingException(Exception e, CloudInvocationContext ctx) {
		try {
			CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
			String errPath = RESTResourceBundle.getString("rest.client.response.payload.error.path");
			String nestedMsg = RESTResourceBundle.getString("rest.client.response.payload.nested.msg")+"[["+e.getLocalizedMessage()+"]]";
			RemoteApplicationException rmexp =
					new RemoteApplicationException(emptyMsg, getFaultMessage("REST_CLIENT_RES_ERR", errPath, nestedMsg, ctx), false);
			rmexp.setErrorCode(getErrorCode("APIInvocationError"));
			return rmexp;
		} catch (CloudInvocationException cie) {
			return cie;
		}
	}

	public static CloudInvocationException UnsupportedOperationException(String e) {
		return UnsupportedOperationException(e, null);
	}

	/**
	 * Here the argument is message text, not an exception, so it goes into the brackets directly.
	 */
	public static CloudInvocationException UnsupportedOperationException(String e, CloudInvocationContext ctx) {
		try {
			CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
			String errPath = RESTResourceBundle.getString("rest.request.operation.error.path");
			String nestedMsg = RESTResourceBundle.getString("rest.request.operation.nested.msg")+"[["+e+"]]";
			RemoteApplicationException rmexp =
					new RemoteApplicationException(emptyMsg, getFaultMessage("REST_REQ_OPR_ERR", errPath, nestedMsg, ctx), false);
			rmexp.setErrorCode(getErrorCode("APIInvocationError"));
			return rmexp;
		} catch (CloudInvocationException cie) {
			return cie;
		}
	}

	/**
	 * Factories for faults raised while building the outbound request, split by whether headers or
	 * payload failed.
	 */
	public static class RequestHandler {
		public static CloudInvocationException headerProcessingException(Exception e) {
			return headerProcessingException(e, null);
		}

		public static CloudInvocationException headerProcessingException(Exception e, CloudInvocationContext ctx) {
			try {
				CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
				String errPath = RESTResourceBundle.getString("rest.request.header.error.path");
				String nestedMsg = RESTResourceBundle.getString("rest.request.header.nested.msg")+"[["+e.getLocalizedMessage()+"]]";
				RemoteApplicationException rmexp =
						new RemoteApplicationException(emptyMsg, getFaultMessage("REST_REQ_HDR_ERR", errPath, nestedMsg, ctx), CloudAdapterUtil.isRetriable(e));
				rmexp.setErrorCode(getErrorCode("APIInvocationError"));
				return rmexp;
			} catch (CloudInvocationException cie) {
				return cie;
			}
		}

		public static CloudInvocationException payloadProcessingException(Exception e) {
			return payloadProcessingException(e, null);
		}

		public static CloudInvocationException payloadProcessingException(Exception e, CloudInvocationContext ctx) {
			try {
				CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
				String errPath = RESTResourceBundle.getString("rest.request.payload.error.path");
				String nestedMsg = RESTResourceBundle.getString("rest.request.payload.nested.msg")+"[["+e.getLocalizedMessage()+"]]";
				RemoteApplicationException rmexp =
				new RemoteApplicationException(emptyMsg, getFaultMessage("REST_REQ_PLD_ERR", errPath, nestedMsg, ctx), false);
				rmexp.setErrorCode(getErrorCode("APIInvocationError"));
				return rmexp;
			} catch (CloudInvocationException cie) {
				return cie;
			}
		}

	}
	
	/**
	 * Response-side payload fault with the fixed code "REST_RES_PLD_ERR" and no content-type
	 * diagnostics; Payload.inboundResponseMessageException is the richer variant.
	 */
	public static class ResponseHandler {
		
		public static CloudInvocationException payloadProcessingException(Exception e) {
			return payloadProcessingException(e, null);
		}

		public static CloudInvocationException payloadProcessingException(Exception e, CloudInvocationContext ctx) {
			try {
				CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
				String errPath = RESTResourceBundle.getString("rest.response.payload.error.path");
				String nestedMsg = RESTResourceBundle.getString("rest.response.payload.nested.msg")+"[["+e.getLocalizedMessage()+"]]";
				RemoteApplicationException rmexp =
						new RemoteApplicationException(emptyMsg, getFaultMessage("REST_RES_PLD_ERR", errPath, nestedMsg, ctx), false);
				rmexp.setErrorCode(getErrorCode("APIInvocationError"));
				return rmexp;
			} catch (CloudInvocationException cie) {
				return cie;
			}
		}
	}
	
	public static class OAuth {
		
		public static CloudInvocationException initiationException(String errPath, Exception e) {
			return initiationException(errPath, e, null);
		}

		/**
		 * The caller supplies errPath, and e may be null.
		 */
		public static CloudInvocationException initiationException(String errPath, Exception e, CloudInvocationContext ctx) {
			try {
				CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
				String nestedMsg = RESTResourceBundle.getString("oauth.init.nested.msg");
				// With a null exception the nested message is the bundle text alone, without the
				// bracketed cause.
				if (e != null ) nestedMsg += "[["+e.getLocalizedMessage()+"]]";
				RemoteApplicationException rmexp = 
						new RemoteApplicationException(emptyMsg, getFaultMessage("REST_AUTH_INIT_ERR", errPath, nestedMsg, ctx), false);
				rmexp.setErrorCode(getErrorCode("APIInvocationError"));
				return rmexp;
			} catch (CloudInvocationException cie) {
				return cie;
			}
		}
		
	}
	
	
	/**
	 * Prefixes a colon to the code, e.g. "APIInvocationError" becomes ":APIInvocationError".
	 */
	private static String getErrorCode(String errorCode) {
		return ":" + errorCode;
	}
		
	
	/**
	 * Factories that explain why an inbound message could not be handled, comparing it against the
	 * media types configured for the operation.
	 */
	public static class Payload {
		public static CloudInvocationException inboundResponseMessageException(Exception e,
				CloudMessage message, CloudInvocationContext context) {
			try {
				CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
				String actualMessage = null;
				// The context must be non-null. When ResponseMediaType is blank, the null-payload
				// and content-type checks are skipped and only the bundle text and exception
				// message remain.
				String configuredResponseType = (String)context.getCloudOperationProperties().get("ResponseMediaType");
				Object messagePayload = message.getMessagePayload();
				String nestedMsg = "";
				if(!CommonUtils.isNull(configuredResponseType)){
					// A null payload, or one whose string form is blank, adds a leading note to
					// the nested message.
					if(messagePayload == null || CommonUtils.isNull(messagePayload.toString())){
						actualMessage = "Actual message is null or empty.";
						context.getLoggingService().logError("Actual message -- "+actualMessage+" --");
						nestedMsg = "Actual message -- "+actualMessage+"-- ";
					}
					//contentType mismatch
					CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
					// Content-type diagnostics run only when the context's SDK version supports
					// ENHANCE_FAULTS_CONTENT_TYPE.
					if( feature.supported(CloudAdapterSdkFeatureType.ENHANCE_FAULTS_CONTENT_TYPE, CloudAdapterUtil.getSDKVersion(context))) {
						MessageHeader contentTypeHeader = getContentTypeHeader(message);
						String contentTypeMessage = null;
						if ( contentTypeHeader == null ) {
							contentTypeMessage = "Configured content-type is ["+configuredResponseType+"] but actual content-type is null or empty.";
						} else {
							Object value = contentTypeHeader.getValue();
							String actualContentTypeValue = null;
							// Only a String header value is examined; any other type counts as a
							// missing content-type.
							if ( value instanceof String ) actualContentTypeValue = RESTUtil.getBaseContentTypeValue(value);
							if ( CommonUtils.isNull(actualContentTypeValue) ) {
								contentTypeMessage = "Configured content-type is ["+configuredResponseType+"] but actual content-type is null or empty.";
							} else if ( !actualContentTypeValue.equalsIgnoreCase(configuredResponseType)){
								contentTypeMessage = "Configured content-type is ["+configuredResponseType+"] but actual content-type is ["+actualContentTypeValue+"]";
							} else if ( RESTUtil.isMultipartContentType(actualContentTypeValue)) {
								try {
									List<MessageHeader> headers = message.getHeaders();
									if(headers != null){
										for(MessageHeader header : headers){
											// Headers with any other name are skipped. The first
											// matching header decides, because the loop breaks
											// after it even if its value is not a String.
											if(!(RESTConstants.IcsHeader.x_ics_multipartResponsePayloadType.name()).equals(header.getHeaderName())){
												continue;
											}
											Object value1 = header.getValue();
											if(value1 instanceof String){
												String actual = RESTUtil.getBaseContentTypeValue(value1);
												String configured = RESTUtil.getConfiguredResponseMediaType(context);
												if(!RESTUtil.equalsMutlipartPayloadContentType(configured, actual)){
													contentTypeMessage = "Configured multipart payload content-type is ["+configured+"] but actual multipart payload content-type is ["+actual+"]";
												}
											}
											break;
										}
									}
								} catch (Exception multipartEx) {
									// A failure during the multipart check becomes the
									// content-type message instead of stopping the fault from
									// being built.
									contentTypeMessage = "Error while processing multipart response with content-type [" + actualContentTypeValue + "] " + multipartEx.getMessage();
								}
							}
						}
						if ( contentTypeMessage != null ) {
							context.getLoggingService().logError("Content-type -- "+contentTypeMessage+" --");
							// Appended after any null-payload note, so both findings can appear in
							// one fault.
							nestedMsg += contentTypeMessage;
						}
					}
				}
				String errPath = RESTResourceBundle.getString("rest.response.payload.error.path");
				// The final text reads in this order: payload note, content-type message, bundle
				// text, " -- ", exception message.
				nestedMsg += RESTResourceBundle.getString("rest.response.payload.nested.msg")+" -- "+e.getLocalizedMessage();
				RemoteApplicationException rmexp =
						new RemoteApplicationException(emptyMsg, getFaultMessage("REST_RES_PLD_ERR", errPath, nestedMsg, context), false);
				// The code is set directly here, so it reads "APIInvocationError" without the
				// colon that getErrorCode adds elsewhere.
				rmexp.setErrorCode("APIInvocationError");
				return rmexp;
			} catch (CloudInvocationException cie) {
				return cie;
			}
		}
		
		/**
		 * Returns the first header whose name equals "content-type" ignoring case, or null when
		 * none matches.
		 */
		private static MessageHeader getContentTypeHeader(CloudMessage message) {
			List<MessageHeader> headers = message.getHeaders();
			for ( MessageHeader header : headers ) {
				if ( isContentType(header) ) {
					return header;
				}
			}
			return null;
		}
		
		private static boolean isContentType(MessageHeader header) {
			String headerName = header.getHeaderName();
			return "content-type".equalsIgnoreCase(headerName);
		}
		
		/**
		 * Unlike the response variant, this returns a plain CloudInvocationException with e as its
		 * cause. Its message is the optional null-payload note followed by e.getMessage().
		 */
		public static CloudInvocationException inboundRequestMessageException(Exception e,
				CloudMessage message, CloudInvocationContext context) {
			try {
				CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
				String actualMessage = null;
				String configuredRequestType = (String)context.getCloudOperationProperties().get("RequestMediaType");
				Object messagePayload = message.getMessagePayload();
				String nestedMsg = "";
				if(!CommonUtils.isNull(configuredRequestType)){
					if(messagePayload == null || CommonUtils.isNull(messagePayload.toString())){
						actualMessage = "Actual message is null or empty.";
						nestedMsg = "Actual message -- "+actualMessage+"-- ";
						context.getLoggingService().logError("Actual message ["+actualMessage+"]");
					}
				}
				nestedMsg+= e.getMessage();
				return new CloudInvocationException(nestedMsg, e);
			} catch (CloudInvocationException cie) {
				return cie;
			}
		}
		
	}
	




/////////////private methods /////////////////////////////////

	private static String encloseCDATA(String s) {
	// Wrapping in CDATA keeps markup characters in the text from breaking the fault XML, e.g.
	// "a<b" becomes "<![CDATA[a<b]]>".
	StringBuilder sb = new StringBuilder();
	sb.append("<![CDATA[")
			.append(s)
			.append("]]>");
	return sb.toString();
	}
	
	/**
	 * Returns the fault XML. It tries the typed APIInvocationError first and falls back to the
	 * genericRestFault element when that is unsupported or its building fails.
	 */
	private static String getFaultMessage(String status, String errorPath, String instance, CloudInvocationContext ctx) {
		
		// Marker passed to maskToken so access_token values are masked in the fault text.
		String accessToken = "access_token=";

		if (RESTFaultGenerator.hasTypedFaultSupport(ctx)) {
			// The "faultSchemas" context object must be a HashMap holding an XMLSchema under
			// "APIInvocationError". These lookups sit outside the try, so an exception here does
			// not fall back to the generic form.
			HashMap map = (HashMap) ctx.getContextObject("faultSchemas");
			XMLSchema schema = (XMLSchema) map.get("APIInvocationError");
			String schemaTargetNS = schema.getSchemaTargetNS();
			try {
				// The schema's target namespace and a prefix from the namespace manager qualify
				// every element the builder writes.
				String prefix = ctx.getNamespaceManager().getOrCreatePrefix(schemaTargetNS);
				APIInvocationErrorBuilder apiInvocationErrorBuilder =  new APIInvocationErrorBuilder(schemaTargetNS, prefix);
				String type = null;
				String title = null;

				try {
					// A numeric status maps to an HTTP status whose reason phrase becomes the
					// title, e.g. "404" gives "Not Found". The bundle text keyed by the same
					// string is then appended to instance after a dot.
					ClientResponse.Status errorStatus = RESTUtil.getErrorStatus(status);
					type = HTTPErrorResolver.Reference.getURI(errorStatus.getStatusCode());
					title = errorStatus.getReasonPhrase();
				
					String errSense = RESTResourceBundle.getString(status);
					if (instance == null){
						instance = errSense;
					} else {
						instance += "."+errSense;
					}
				} catch (Exception e) {
					// Reached for codes such as "REST_REQ_HDR_ERR" that do not resolve, or when
					// the bundle lookup fails. Type becomes empty, and instance is left unchanged
					// unless it was already extended.
					type = "";
					title = "Non-http status code";

				}

				apiInvocationErrorBuilder.addType(type)
					.addTitle(title)
					.addErrorCode(status);
				// errorPath is written only when payload logging is allowed; otherwise the element
				// is empty.
				if (CloudAdapterUtil.canLogPayload()) {
						apiInvocationErrorBuilder.addErrorPath(encloseCDATA(errorPath));
				} else {
						apiInvocationErrorBuilder.addErrorPath("");
				}
				apiInvocationErrorBuilder.addInstance(encloseCDATA(instance));
				String response = apiInvocationErrorBuilder.build();
				// With a diagnostic context, both the access_token marker and the context's
				// sensitive token are masked in the whole built fault. With tracing on, a
				// truncated copy is also stored under "RESTFault".
				if(ctx.getContextObject("diagnosticContext") != null ){
					response = CloudAdapterUtil.maskToken(accessToken, response, ctx.getLoggingService());
					response = CloudAdapterUtil.maskToken(((DiagnosticContext)ctx.getContextObject("diagnosticContext")).getSensitiveToken(), response, ctx.getLoggingService());
					if (((DiagnosticContext)ctx.getContextObject("diagnosticContext")).isTracingEnabled()) {
						((DiagnosticContext)ctx.getContextObject("diagnosticContext"))
							.setObject("RESTFault",DiagnosticContext.truncatePayload(response));
					}
				}
				return response;
				
			} catch (Exception e) {
				// After logging, control falls through to build the genericRestFault instead.
				ctx.getLoggingService().logError("Unable to throw an APIInvocationError type of fault message. A genericRestFault will be thrown. " + e.getMessage());
			}
		}

		StringBuilder sb = new StringBuilder();
		// The generic form is genericRestFault with errorCode, errorPath and instance children.
		// The status is appended raw, without CDATA.
		sb.append("<genericRestFault>")
				.append("<errorCode>")
				.append(status)
				.append("</errorCode>");
		if (CloudAdapterUtil.canLogPayload()) {
				// ctx may be null on this path, for example from the no-context overloads, in
				// which case maskToken receives a null logging service.
				String errorPathMsg = CloudAdapterUtil.maskToken(accessToken, errorPath, ctx != null ? ctx.getLoggingService() : null);
				if (ctx != null && ctx.getContextObject("diagnosticContext") != null) {
					errorPathMsg = CloudAdapterUtil.maskToken(((DiagnosticContext)ctx.getContextObject("diagnosticContext")).getSensitiveToken(), errorPathMsg, ctx.getLoggingService());
				}
				sb.append("<errorPath>")
					.append(encloseCDATA(errorPathMsg))
					.append("</errorPath>");
		} else {
				sb.append("<errorPath>")
					.append("</errorPath>");
		}
		// Only errorPath is masked in the generic form; instance is CDATA-wrapped as given.
		sb.append("<instance>")
				.append(encloseCDATA(instance))
				.append("</instance>")
				.append("</genericRestFault>");
		// Tracing needs a context and a diagnostic context; the truncated fault text is stored
		// under the same "RESTFault" key as in the typed path.
		if ( ctx != null && ctx.getContextObject("diagnosticContext") != null && ((DiagnosticContext)ctx.getContextObject("diagnosticContext")).isTracingEnabled()) { 
			((DiagnosticContext)ctx.getContextObject("diagnosticContext")).setObject("RESTFault",DiagnosticContext.truncatePayload(sb.toString()));
		}
		return sb.toString();
	}

	/**
	 * False for a null context; otherwise true only if the SDK version from the context supports
	 * THROW_TYPED_API_INVOCATION_ERROR.
	 */
	private static boolean hasTypedFaultSupport(CloudInvocationContext ctx) {

		CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
		return ((ctx != null) && (feature.supported(CloudAdapterSdkFeatureType.THROW_TYPED_API_INVOCATION_ERROR, CloudAdapterUtil.getSDKVersion(ctx))));

	}
	
}
