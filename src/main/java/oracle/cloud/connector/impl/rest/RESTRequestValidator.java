/*
 * Checks an incoming REST request against one operation's configured properties and returns the
 * first mismatch as an HTTP error, or null when everything passes. Checks run in a fixed order:
 * method (405), request media type (415), accept media type (406), relative URI (404) and query
 * parameters (400). The URI and query-parameter checks run only when the SDK version of the
 * context supports those features. Properties come either straight from the context or, with an
 * operation name, from the multi-resource facade. The method, media types, request URI and query
 * string must be set through the setters before validate is called.
 */
package oracle.cloud.connector.impl.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.cloud.adapter.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.HTTPErrorResolver;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;

/**
 * This class is used to perform the RESTful operations validation, All
 * validation is performed against the configured operation properties.
 */
public class RESTRequestValidator {

	private final CloudInvocationContext context;
	/**
	 * Holds the configuration keys HttpVerb, RequestMediaType, ResponseMediaType, ResourceURI and
	 * QueryParameters, which validate reads.
	 */
	Map properties = null;
	private String httpMethod;
	private String requestMediaType;
	private String acceptMediaType;
	private String requestURI;
	private String queryString;
	private String operaitonName;

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * Stores the value into requestURI, the path later matched against the configured ResourceURI.
	 */
	public void setRequestURL(String requestURI) {
		this.requestURI = requestURI;
	}

	public RESTRequestValidator(CloudInvocationContext cloudInvocationContext) {
		properties = cloudInvocationContext.getCloudOperationProperties();
		this.context = cloudInvocationContext;
	}
	
	// MVRP Support
	public RESTRequestValidator(CloudInvocationContext cloudInvocationContext,String operationName) {
		// Looks up properties for the named operation in a multi-resource configuration instead of
		// taking the context's single operation properties.
		MultiResourceCloudInvocationContextFacade contextFacade = new MultiResourceCloudInvocationContextFacade(cloudInvocationContext);
		properties = contextFacade.getRESTOperationProperties(operationName);
		this.context = cloudInvocationContext;
		this.operaitonName = operationName;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setRequestMediaType(String requestMediaType) {
		this.requestMediaType = requestMediaType;
	}

	public void setAcceptMediaType(String acceptMediaType) {
		this.acceptMediaType = acceptMediaType;
	}

	/**
	 * The first failing check wins, so reordering these blocks changes which status a request with
	 * several mismatches receives.
	 */
	public HTTPErrorResolver.RESTError validate() {

		// Validate HTTP Method.
		String configuredMethod = (String) properties.get("HttpVerb");
		// httpMethod must be set beforehand. The comparison is exact and case-sensitive.
		if(!httpMethod.equals(configuredMethod)){
		    return HTTPErrorResolver.RESTError.newInstance(405,"Method Not Allowed");
		}

		// Validate Request Media Type.
		String configuredReqMediaType = (String) properties.get("RequestMediaType");
		if (requestMediaType != null && !requestMediaType.equals("")) {
			if (configuredReqMediaType == null || 
					(! requestMediaType.contains("*/*") &&  !requestMediaType.contains(configuredReqMediaType) ) ){
			    return HTTPErrorResolver.RESTError.newInstance(415,"Unsupported Media Type");
			}
		}
		// Validate Response Media Type.
		String configuredResMediaType = (String) properties.get("ResponseMediaType");
		if (acceptMediaType != null && !acceptMediaType.equals("")) {
			// Unlike the request check, a missing configured response type lets any Accept value
			// through.
			if (configuredResMediaType != null && 
					(!acceptMediaType.contains("*/*") && !acceptMediaType.contains(configuredResMediaType))) {
			    return HTTPErrorResolver.RESTError.newInstance(406,"Not Acceptable");
			}
		}
		
		CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
		
		// Validate Relative URI 
		if (feature.supported(CloudAdapterSdkFeatureType.VALIDATE_RELATIVE_URI,
	    		CloudAdapterUtil.getSDKVersion(this.context))) {
			String resourceURI = (String) properties.get("ResourceURI");			
			//Remove trailing / before comparing.
			resourceURI = resourceURI.replaceAll("/$","");
			requestURI = requestURI.replaceAll("/$","");
			if(!isValidResourceUri(resourceURI, requestURI)) {
			
				String[] params = { requestURI, resourceURI }; 
				// The offending and configured URIs are placed in the message only when payload
				// logging is permitted.
				if (CloudAdapterUtil.canLogPayload()) {
					return HTTPErrorResolver.RESTError.newInstance(
							404,
							RESTResourceBundle.getString("err.rest.req.uri", params));
					
				} else {
					return HTTPErrorResolver.RESTError.newInstance(
							404,
							RESTResourceBundle.getString("err.rest.req.uri", ""));
				}
				
			}
		}
	
		if (feature.supported(CloudAdapterSdkFeatureType.VALIDATE_QUERY_PARAMS,
	    		CloudAdapterUtil.getSDKVersion(this.context))) {
			// Validate Query Parameters
			String configuredQueryParams = (String) properties.get("QueryParameters");
			HTTPErrorResolver.RESTError restError = checkQueryParamValidity(configuredQueryParams,
						queryString);
			if (restError != null) {
				return restError;
			}
		}
		return null;
	}
	
	/**
	 * @param configuredQueryParams
	 * @param queryString
	 * @return the validation error, or null when all query parameters are configured
	 */
	public HTTPErrorResolver.RESTError checkQueryParamValidity(String configuredQueryParams, String queryString) {
		// Configured names are split on commas, trimmed and denormalized. An incoming key passes
		// if its raw, URL-decoded or denormalized form is configured, and the first key failing
		// all three yields 400. A null or empty query string always passes. An
		// IllegalArgumentException raised while parsing or decoding yields the ampersand-specific
		// 400 message.
		List<String> configureParamList = null; 
		if (RESTUtil.isNull(configuredQueryParams)){
			configureParamList = new ArrayList<String>();
		}else{
			configureParamList = asList(configuredQueryParams.split(","));
		}
		if(!  RESTUtil.isNull(queryString)){
			try {
				Map<String, String>queryParamsMap = RESTUtil.getQueryParamsAsMap(queryString);
				for(String queryParamkey : queryParamsMap.keySet()){
					if(!configureParamList.contains(queryParamkey)){
						//Decode and check..
						String decodedQueryParamKey = URLEncoderDecoder.decodeQueryParamValue(queryParamkey, false);
						if(!configureParamList.contains(decodedQueryParamKey)){
							String denormalizedQueryKey = CommonUtils.denormalize(queryParamkey);
							if(!configureParamList.contains(denormalizedQueryKey)){
								String[] params = {queryParamkey, configureParamList.toString()};
								// log error request query parameter does not match
								if (CloudAdapterUtil.canLogPayload()) {
									return HTTPErrorResolver.RESTError.newInstance(
											400,
											RESTResourceBundle.getString("err.rest.query.param", params));
								} else {
									return HTTPErrorResolver.RESTError.newInstance(
											400,
											RESTResourceBundle.getString("err.rest.query.param", ""));
								}				
							}
						} 
					}
				}

			} catch (IllegalArgumentException e) {
				if (CloudAdapterUtil.canLogPayload()) {
					// log error request query parameter does not match with amp
					String[] param = {configureParamList.toString()};
					return HTTPErrorResolver.RESTError.newInstance(
							400,
							RESTResourceBundle.getString("err.rest.query.param.amp", param));
				} else {
					return HTTPErrorResolver.RESTError.newInstance(
							400,
							RESTResourceBundle.getString("err.rest.query.param.amp", ""));
				}
			}
		}
		return null;
	}

	/**
	 * Denormalizes each configured name so the lookups in checkQueryParamValidity compare against
	 * the same form.
	 */
	private List<String> asList(String... arr){
		List<String> plist = new ArrayList<String>();
		
		for (String item : arr) {
			item = RESTTranslatorUtil.denormalizedName(item.trim());
			plist.add(item);
		}
		return plist;
	}
	
	/**
	 * Spaces in both URIs become %20 first. It then tries the template regex, then RESTUtil's
	 * post-migration check, then that check again with "/integration/flowapi" rewritten to
	 * "/ic/api/integration/v1/flows". A null request URI returns false.
	 */
	public boolean isValidResourceUri(String resourceUri, String requestUri) {
		resourceUri = getSpaceEncodedString(resourceUri);
		requestUri = getSpaceEncodedString(requestUri);
		if(requestUri != null) {
			String regex = getPathRegex(resourceUri);
			boolean firstMatch = requestUri.matches(regex);
			if (firstMatch) {
				return firstMatch;
			}
			boolean secondMatch = RESTUtil.isValidResourceUriPostMigration(resourceUri, requestUri);
			if (secondMatch) {
				return secondMatch;
			}
			// Handles ICS migration: Regex should be modified for legacy service REST API calls
			resourceUri = resourceUri.replaceAll("\\/integration\\/flowapi", "/ic/api/integration/v1/flows");
			boolean thirdMatch = RESTUtil.isValidResourceUriPostMigration(resourceUri, requestUri);
			return thirdMatch;
		}
		return false;
	}
	
	private String getSpaceEncodedString(String input) {
		if(oracle.cloud.adapter.common.api.util.CommonUtils.isNull(input)) {
			return input;
		}
		return input.replaceAll(" ", "%20");
	}
	
	private String getPathRegex(String resourceUri) {
		StringBuilder regexBuilder = new StringBuilder();
		regexBuilder.append(".*");
		String[] pathParams = resourceUri.split("/");
		for(String param : pathParams) {
			if(param.isEmpty()) {
				regexBuilder.append("/");
				continue;
			}
			if(param.startsWith("{") && param.endsWith("}")) {
				regexBuilder.append(".*");
			}
			else {
				regexBuilder.append(param);
			}
			regexBuilder.append("/");
		}
		regexBuilder.deleteCharAt(regexBuilder.length()-1);
		return regexBuilder.toString();
	}
}
