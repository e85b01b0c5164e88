/*
 * Renders REST endpoint and operation metadata as HTML strings built up in one StringBuilder. The
 * configuration constructor serves both generateHtmlDescription overloads: they append
 * endpoint-level links, then one resource heading and its method details. The resource-model
 * constructor serves generateHtmlResourceModel: it writes the endpoint-wide links once, then one
 * separated block per operation. Each public method reads only the field its matching constructor
 * sets, so a generator must be built with the constructor that fits the method it will call. The
 * context-taking paths add request/response headers and CORS details, which RESTUtil resolves
 * through the invocation context.
 */
package oracle.cloud.connector.impl.rest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.mvrp.RESTResourceModel;

public class RESTMetadataGenerator {

	/**
	 * Set only by the resource-model constructor and read only by generateHtmlResourceModel.
	 */
	private RESTResourceModel resourceModel;

	/**
	 * Set only by the configuration constructor and read by every path that does not iterate the
	 * resource model, including the no-argument getEndpointUrl and the single-configuration
	 * addDetails overloads.
	 */
	private RESTConfiguration restResConfig;

	/**
	 * Overwritten with the caller's context on each generateHtmlResourceModel call.
	 */
	private CloudInvocationContext cloudInvocationContext;

	public RESTMetadataGenerator(RESTConfiguration restResConfig) {
		this.restResConfig = restResConfig;
	}

	public RESTMetadataGenerator(RESTResourceModel restResourceModel) {
		this.resourceModel = restResourceModel;
	}

	/**
	 * Produces endpoint metadata, a resource heading ("/" when the URI is null) and the method,
	 * query parameter and media type details. Because no context is given, no header or CORS
	 * sections appear.
	 */
	public String generateHtmlDescription() throws IOException {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<html><body>");
		appendMetadataEnhancements(strBuilder);
		strBuilder
				.append("<h2>Resource ")
				.append(restResConfig.getResourceURI() == null ? "/"
						: restResConfig.getResourceURI()).append("</h2>");
		addDetails(strBuilder);
		strBuilder.append("</body></html>");
		return strBuilder.toString();

	}
	
	
	/**
	 * Adds a style block that pads list items and passes the context down, so the details also
	 * include request/response headers and any CORS configuration.
	 */
	public String generateHtmlDescription(CloudInvocationContext context) throws IOException {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<html>");
		strBuilder.append("<head><style> ul li { padding: 5px 0px; } </style></head>");
		strBuilder.append("<body>");
		appendMetadataEnhancements(strBuilder);
		strBuilder
				.append("<h2>Resource ")
				.append(restResConfig.getResourceURI() == null ? "/"
						: restResConfig.getResourceURI()).append("</h2>");
		addDetails(strBuilder,context);
		strBuilder.append("</body></html>");
		return strBuilder.toString();

	}

	/**
	 * Iterates the configured operations in the map's key order and emits a rule,
	 * name/description/URL, h3 resource heading and full details for each. An empty map yields
	 * only the html and body tags.
	 */
	public String generateHtmlResourceModel(CloudInvocationContext cloudInvocationContext) {
		this.cloudInvocationContext = cloudInvocationContext;
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<html><body>");
		Map<String, RESTConfiguration> resourceConfigs = resourceModel
				.getResourceConfigs();
		// The endpoint description and documentation links are taken from whichever operation the
		// map yields first, and written only once before its block.
		boolean includeCommons = true;
		RESTConfiguration restConfig = null;
		for (String operation : resourceConfigs.keySet()) {
			restConfig = resourceConfigs.get(operation);
			if(includeCommons){
				appendEndpointCommons(strBuilder, restConfig);
				includeCommons = false;
			}
			addLineSeparator(strBuilder);
			appendOperationCommons(strBuilder, restConfig);
			strBuilder
					.append("<h3>Resource ")
					.append(restConfig.getResourceURI() == null ? "/" : restConfig.getResourceURI()).append(
							"</h3>");
			addDetails(strBuilder, cloudInvocationContext,restConfig);
		}
		strBuilder.append("</body></html>");
		return strBuilder.toString();
	}
	
	/**
	 * Unlike appendEndpointCommons, this also writes the endpoint URL with query-parameter
	 * placeholders. A null description becomes empty italics rather than the text "null".
	 */
	private StringBuilder appendMetadataEnhancements(StringBuilder strBuilder) {
		strBuilder.append("<h2>Endpoint Description ").append("</h2>")
				.append("\n");
		strBuilder.append("<i>")
				.append(restResConfig.getEndpointDescription() == null ? "" :restResConfig.getEndpointDescription())
				.append("</i>").append("\n");

		strBuilder.append("<h2>Endpoint URL ").append("</h2>");
		addUrl(strBuilder, getEndpointUrl(), null);
		strBuilder.append("<h2>Swagger ").append("</h2>");
		addUrl(strBuilder, restResConfig.getSwaggerUrl(), null);
		strBuilder.append("<h2>Open API ").append("</h2>");
		addUrl(strBuilder, restResConfig.getOpenAPIUrl(), null);
		strBuilder.append("<h2>How to Run ").append("</h2>");
		addUrl(strBuilder, restResConfig.getHowToUrl(), null);

		return strBuilder;
	}
	
	
	private StringBuilder addLineSeparator(StringBuilder strBuilder) {
		strBuilder.append("<br></br>").append("<hr>").append("</hr>");
		return strBuilder;
	}
	
	/**
	 * Writes the per-operation header. The endpoint URL comes from this operation's own
	 * configuration, so each block shows its own query placeholders.
	 */
	private StringBuilder appendOperationCommons(StringBuilder strBuilder,
			RESTConfiguration restOperationConfig) {

		strBuilder.append("<h3>Operation Name ").append("</h3>").append("\n");
		strBuilder
				.append("<i>")
				.append(restOperationConfig.getOperationName() == null ? ""
						: restOperationConfig.getOperationName()).append("</i>")
				.append("\n");

		strBuilder.append("<h3>Operation Description ").append("</h3>")
				.append("\n");
		strBuilder
				.append("<i>")
				.append(restOperationConfig.getOperationDescription() == null ? ""
						: restOperationConfig.getOperationDescription())
				.append("</i>").append("\n");
		strBuilder.append("<h3>Endpoint URL ").append("</h3>");
		addUrl(strBuilder, getEndpointUrl(restOperationConfig), null);

		return strBuilder;

	}

	/**
	 * Same endpoint-wide sections as appendMetadataEnhancements minus the Endpoint URL, because in
	 * the multi-operation page each operation block carries its own URL.
	 */
	private StringBuilder appendEndpointCommons(StringBuilder strBuilder,
			RESTConfiguration restConfiguration) {
		strBuilder.append("<h2>Endpoint Description ").append("</h2>")
				.append("\n");
		strBuilder.append("<i>")
				.append(restConfiguration.getEndpointDescription() == null ? ""
						: restConfiguration.getEndpointDescription())
				.append("</i>").append("\n");

		strBuilder.append("<h2>Swagger ").append("</h2>");
		addUrl(strBuilder, restConfiguration.getSwaggerUrl(), null);
		strBuilder.append("<h2>Open API ").append("</h2>");
		addUrl(strBuilder, restConfiguration.getOpenAPIUrl(), null);
		strBuilder.append("<h2>How to Run ").append("</h2>");
		addUrl(strBuilder, restConfiguration.getHowToUrl(), null);

		return strBuilder;

	}

	private String getEndpointUrl(RESTConfiguration restOpConfig) {
		StringBuilder endpointUrlBldr = new StringBuilder();
		String endpointUrl = restOpConfig.getEndpointUrl();
		endpointUrlBldr.append(endpointUrl);
		List<String> queryParameters = restOpConfig.getQueryParameters();
		for (int i = 0; i < queryParameters.size(); i++) {
			if (i == 0) {
				endpointUrlBldr.append("?");
			} else {
				endpointUrlBldr.append("&amp;");
			}
			endpointUrlBldr.append(queryParameters.get(i).trim()).append("=")
					.append("[").append(queryParameters.get(i).trim())
					.append("-value").append("]");

		}
		return endpointUrlBldr.toString();
	}

	private String getEndpointUrl() {
		return getEndpointUrl(restResConfig);
	}

	/**
	 * A null URL yields an empty href. When text counts as null to CommonUtils.isNull, the URL
	 * itself becomes the link text, which is the case for every caller here since all pass null.
	 */
	private void addUrl(StringBuilder strBuilder, String url, String text) {
		if (url == null) {
			url = "";
		}
		if (CommonUtils.isNull(text)) {
			text = url;
		}
		strBuilder.append("<a href=\"").append(url).append("\">").append(text)
				.append("</a>").append("\n");
	}
	
	
	/**
	 * Context-aware details for the single configuration given at construction.
	 */
	private void addDetails(StringBuilder strBuilder, CloudInvocationContext context) {
		addDetails(strBuilder, context, restResConfig);
	}


	/**
	 * Emits, in order: the method heading, then inside an indented div the query parameters,
	 * request media type and sample, request headers, response media type and sample, response
	 * headers and CORS. Samples are appended as-is inside a list element. Header lookups are keyed
	 * by this configuration's operation name.
	 */
	private void addDetails(StringBuilder strBuilder,
			CloudInvocationContext context, RESTConfiguration restOpConfig) {
		
		strBuilder.append("<h3> Method ").append(restOpConfig.getHttpMethod())
				.append("</h3>");

		// This div stays open until the end of the method, so every following section is indented
		// under the method heading.
		strBuilder.append("<div style='margin-left:20px'>");
		List<String> queryParameters = restOpConfig.getQueryParameters();
		// The list must be non-null. An empty list omits the whole Query Parameters section.
		if (queryParameters.size() > 0) {
			strBuilder.append("<h3>Query Parameters</h3><ul>");
			for (String parameter : queryParameters) {
				strBuilder.append("<li>").append(parameter).append("</li>");
			}
			strBuilder.append("</ul>");
		}
		String requestMediaType =restOpConfig.getRequestMediaType();
		
		// The request sample is shown only when a request media type is configured, even if a
		// sample exists.
		if(requestMediaType !=null){
			strBuilder.append("<h3>Request</h3>");
			strBuilder.append(
					"<strong>Request Media Type</strong>").append("<ul>");
			strBuilder.append("<li>").append(requestMediaType).append("</li>");
			strBuilder.append("</ul>");
			if(restOpConfig.getRequestSample() !=null){
				strBuilder.append("<strong>Request sample</strong><ul>");
				strBuilder.append(restOpConfig.getRequestSample());
				strBuilder.append("</ul>");
			}	
		}
	
		// Headers are resolved through the invocation context for this operation's request
		// namespace, and come back grouped under "Standard" and "Custom" keys for
		// addHeaderDetails.
		Map<String, List<String>> requestHeaders = RESTUtil.getListOfHeaders(
				RESTUtil.getRequestNSForTypes(context, restOpConfig.getOperationName()),
				context);
		addHeaderDetails(strBuilder, requestHeaders,"Request Headers");
		
		
		String responseMediaType =restOpConfig.getResponseMediaType();
		
		if(responseMediaType !=null){
			strBuilder.append("<h3>Response</h3>");
			strBuilder.append(
					"<strong>Response Media Type</strong><ul>");
			strBuilder.append("<li>").append(responseMediaType).append("</li>");
			strBuilder.append("</ul>");
			if(restOpConfig.getResponseSample() !=null){
				strBuilder.append("<strong>Response sample</strong><ul>");
				strBuilder.append(restOpConfig.getResponseSample());
				strBuilder.append("</ul>");
			}	
		}
		
		Map<String, List<String>> responseHeaders = RESTUtil.getListOfHeaders(
				RESTUtil.getResponseNSForTypes(context, restOpConfig.getOperationName()),
				context);
		addHeaderDetails(strBuilder, responseHeaders,"Response Headers");
		// Operation properties must be non-null. CORSAllowedOrigin is expected to be a
		// comma-separated String.
		String allowedOrigin = (String)restOpConfig.getOperationProperties().get("CORSAllowedOrigin");
		// Null or empty means no CORS section. Otherwise "a.com,b.com" yields two origin items,
		// untrimmed, plus the configured method and OPTIONS as the allowed methods.
		if( allowedOrigin!=null && !"".equals(allowedOrigin) ){
			String[] origins = allowedOrigin.split(",");
			strBuilder.append("<h3> CORS Configuration </h3>");
			strBuilder.append("<strong> Allowed Origins </strong>");
			strBuilder.append("<ul>");
			for(String origin : origins){
			    strBuilder.append("<li>").append(origin).append("</li>");
			}
			strBuilder.append("</ul>");
			
			strBuilder.append("<strong> Allowed Methods </strong>");
			strBuilder.append("<ul>");
			strBuilder.append("<li>").append(restOpConfig.getHttpMethod()).append("</li>");
			strBuilder.append("<li>").append("OPTIONS").append("</li>");
			strBuilder.append("</ul>");
		}
		strBuilder.append("</div>");

	}
	
	/**
	 * Reads the "Standard" and "Custom" lists. Each missing or empty list drops its sub-list, and
	 * when both are absent nothing is written, not even the heading.
	 */
	private void addHeaderDetails(StringBuilder strBuilder,
			Map<String, List<String>> headersMap, String headerType) {
		List<String> std = headersMap.get("Standard");
		List<String> cust = headersMap.get("Custom");
		if ((std != null && std.size() > 0)
				|| (cust != null && cust.size() > 0)) {
			strBuilder.append("<strong>").append(headerType).append("</strong>");
			strBuilder.append("<ul>");
			if (std != null && std.size() > 0) {
				strBuilder.append("<li>").append("Standard Headers").append("</li>");
				strBuilder.append("<ul>");
				for (String header : std) {
					strBuilder.append("<li>").append(header).append("</li>");
				}
				strBuilder.append("</ul>");
			}

			if (cust != null && cust.size() > 0) {
				strBuilder.append("<li>").append("Custom Headers").append("</li>");
				strBuilder.append("<ul>");

				for (String header : cust) {
					strBuilder.append("<li>").append(header).append("</li>");
				}
				strBuilder.append("</ul>");
			}
			strBuilder.append("</ul>");
		}
	}

	/**
	 * Context-free details for the construction-time configuration.
	 */
	private void addDetails(StringBuilder strBuilder) {
		addDetails(strBuilder, restResConfig);
	}

	/**
	 * Same layout as the context-aware overload but without header and CORS sections, since those
	 * need the invocation context.
	 */
	private void addDetails(StringBuilder strBuilder,
			RESTConfiguration restOpConfig) {

		strBuilder.append("<h3> Method ").append(restOpConfig.getHttpMethod())
				.append("</h3>");

		strBuilder.append("<div style='margin-left:20px'>");
		List<String> queryParameters = restOpConfig.getQueryParameters();
		if (queryParameters.size() > 0) {
			strBuilder.append("<h3>Query Parameters</h3><ul>");
			for (String parameter : queryParameters) {
				strBuilder.append("<li>").append(parameter).append("</li>");
			}
			strBuilder.append("</ul>");
		}
		String requestMediaType =restOpConfig.getRequestMediaType();
		
		if(requestMediaType !=null){
			strBuilder.append("<h3>Request</h3>");
			strBuilder.append(
					"<strong>Request Media Type</strong><ul>");
			strBuilder.append("<li>").append(requestMediaType).append("</li>");
			strBuilder.append("</ul>");
			if(restOpConfig.getRequestSample() !=null){
				strBuilder.append("<strong>Request sample</strong><ul>");
				strBuilder.append(restOpConfig.getRequestSample());
				strBuilder.append("</ul>");
			}	
		}
		
		String responseMediaType =restOpConfig.getResponseMediaType();
		
		if(responseMediaType !=null){
			strBuilder.append("<h3>Response</h3>");
			strBuilder.append(
					"<strong>Response Media Type</strong><ul>");
			strBuilder.append("<li>").append(responseMediaType).append("</li>");
			strBuilder.append("</ul>");
			if(restOpConfig.getResponseSample() !=null){
				strBuilder.append("<strong>Response sample</strong><ul>");
				strBuilder.append(restOpConfig.getResponseSample());
				strBuilder.append("</ul>");
			}	
		}
		
		
		strBuilder.append("</div>");

	}

	/**
	 * Context-level variant: headers come from RESTUtil lookups without an operation name, each
	 * group gets its own h3 through addHeader, and CORS origins are read from the
	 * construction-time configuration.
	 */
	private void addHeaderDetails(StringBuilder stringBuilder,
			CloudInvocationContext context) {
		Map<String, List<String>> requestHeaders = RESTUtil.getListOfHeaders(
				RESTUtil.getRequestNSForTypes(context), context);
		Map<String, List<String>> responseHeaders = RESTUtil.getListOfHeaders(
				RESTUtil.getResponseNSForTypes(context), context);
		addHeader("Standard HTTP Request Headers",
				requestHeaders.get("Standard"), stringBuilder);
		addHeader("Custom HTTP Request Headers", requestHeaders.get("Custom"),
				stringBuilder);
		addHeader("Standard HTTP Response Headers",
				responseHeaders.get("Standard"), stringBuilder);
		addHeader("Custom HTTP Response Headers",
				responseHeaders.get("Custom"), stringBuilder);
		String allowedOrigin = (String)restResConfig.getOperationProperties().get("CORSAllowedOrigin");
		if( allowedOrigin!=null && !"".equals(allowedOrigin) ){
			String[] origins = allowedOrigin.split(",");
			stringBuilder.append("<h3> CORS Allowd Origins </h3>");
			stringBuilder.append("<ul>");
			for(String origin : origins){
			    stringBuilder.append("<li>").append(origin).append("</li>");
			}
			stringBuilder.append("</ul>");
		}
	}

	/**
	 * Null or empty header lists produce no output, so absent groups leave no empty heading.
	 */
	private void addHeader(String heading, List<String> headers,
			StringBuilder stringBuilder) {
		if (headers == null || headers.size() == 0) {
			return;
		}
		stringBuilder.append("<h3>" + heading + "</h3>");
		stringBuilder.append("<ul>");
		for (String header : headers) {
			stringBuilder.append("<li>").append(header).append("</li>");
		}
		stringBuilder.append("</ul>");

	}

	
}
