package oracle.cloud.connector.impl.rest;

import java.net.URISyntaxException;
import java.net.URL;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

/**
 * Representation of a Target Endpoint Resource Access
 * Calling a resource involves 
 * -- Setting the Endpoint URL in this Object 
 * -- Set the input parameters for Path Param, Query Param, 
 *   headers, etc.
 * -- Set the Jersey2Client with target EndPoint 
 * -- Set the method that needs to be invoked against the endpoint
 *
 */

public class RESTResourceJersey2 extends RESTResource {

	/**
	 * URIBuilder to be used for endpoint resource  
	 */
	UriBuilder mURIBuilder2;
	/**
	 * Jersey Client to be invoked 
	 */
	Client mJersey2Client;
	/**
	 * Data to be sent to the Endpoint
	 */
	Entity mData;
	/**
	 * Target Endpoint Webtarget
	 */
	WebTarget mWebTarget;

	/**
	 * HTTP method used by default. 
	 * It can be changed through setMethod.
	 */
	String mMethod = "GET";

	/**
	 * Media type used for the request content when none is given to addContent.
	 */
   MediaType mRequestMediaType = null;


   /**
	 * Logging Services provided by the Engine interface 
	 */
	CloudAdapterLoggingService loggingService = null;

	/**
	 * Headers are gathered here and applied in one call when the request is built, so a name added
	 * twice is sent with both values.
	 */
	private MultivaluedStringMap jersey2Headers = null;

	private boolean use_x_www_form_encoding;
	
	private boolean enforce_absolute_endpoint_uri;
		/**
	 * RESTResource Constructor. 
	 * It takes the input value for base 
	 * URL set into it. 
	 * Based on this initial URL, the URI Builder instance is created.
	 */


	public RESTResourceJersey2(String url, Client client,
			CloudAdapterLoggingService loggingService) {

		use_x_www_form_encoding = true; /*default*/
		enforce_absolute_endpoint_uri = false; /*default*/
		// Path templates in the URL stay open until addPathParameter resolves them; the builder
		// keeps the state for every later step.
		mURIBuilder2 = UriBuilder.fromUri(url);
		mJersey2Client = client;
		// placeholder target; the real URI is set by the request filter
		mWebTarget = mJersey2Client.target("http://oracle.dummy.url");
		this.loggingService 
		  = (loggingService == null) ? 
				new DefaultLoggingServiceImpl() 
				: loggingService;

		// Created last, after the other constructors delegate here, so every instance starts with
		// an empty header map.
		jersey2Headers = new MultivaluedStringMap();
	}

	public RESTResourceJersey2(String url, Client client,
			  CloudAdapterLoggingService loggingService, boolean useFormUrlEncoding) {
		this(url, client, loggingService );
		// Overrides the default of true set by the delegated constructor.
		this.use_x_www_form_encoding =useFormUrlEncoding; 
	}
	
	public RESTResourceJersey2(String url, Client client) {
		this(url, client, new DefaultLoggingServiceImpl());
	}

	

		
	/**
	 * Implementation Specific : addPathParameter 
	 */
	@Override
	public void addPathParameter(String name, String value) {
		
		loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +  
		      "addPathParameter: name "+ name +" value: " + value);
		// Each call replaces the template and keeps only the result, so a name given twice is used
		// just once.
		mURIBuilder2.resolveTemplate(name, value);
	}
	
	@Override
	public void addQueryParameter(String name, String value) {
		// Add the query parameter to URI builder.
		mURIBuilder2.queryParam(name,new Object[]{value});
	}

	@Override
	public void addHeader(String name, String value) {
		loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +  
			      "addHeader: name "+ name);
		jersey2Headers.add(name,value); 
	}
	
	@Override
	public void accepts(javax.ws.rs.core.MediaType... mediaTypes) {
		loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +
				     " accepts() mediaType = " + mediaTypes[0]);
		// Only the first media type is sent; an empty argument list fails with an index error.
		jersey2Headers.add("accept", mediaTypes[0].toString());
	}
	
	@Override
	public void type(javax.ws.rs.core.MediaType mediaType) {
		loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +
			     " type() mediaType = " + mediaType.toString());
		mRequestMediaType = mediaType;
		// Also kept as the default for addContent(Object), so call this before adding content.
		jersey2Headers.add("Content-Type",mediaType.toString());
	}

	@Override
	public void addContent(Object data, MediaType mediaType) {
		
		// Checked here because the body rule below depends on the method; set the method before
		// adding content.
		if (mMethod == null) {
				throw new IllegalArgumentException(
						"HTTP - Method Name should not be null");
			}
		// GET and DELETE never carry a body, so mData keeps any earlier value or stays null.
		if ((!mMethod.equals("GET"))
				&& (!mMethod.equals("DELETE"))) {
			if (mediaType == null) {
				mediaType = MediaType.WILDCARD_TYPE; //Create a Media type with *,*
			}
			mData = Entity.entity(data, mediaType);
			loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +
				            " addContent() completed. mediaType = " + mediaType.toString());     
		}

	}
	
	@Override
	public void addContent(Object data) {
		addContent(data,mRequestMediaType);
	}
	
	/**
	 * 
	 * @param method GET, POST, PUT, DELETE , etc.
	 */
	@Override
	public void setMethod(String method) {
		loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +
			         " setMethod = " + method);     
		mMethod = method;

	}
	
	/*
	 * Implementation Specific 
	 */
	public Response requestJersey2() throws URISyntaxException {

		loggingService.logDebug("RESTResourceJersey2 request invoked" + this.toString());

		Response response = null;

		// The target URL is only a placeholder; this filter swaps in the built URI when the
		// request runs. A filter is registered on each call.
		mWebTarget.register(urlFilterJersey2());
		// GET is sent with no entity; every other method sends mData, which is null when no
		// content was added.
		if (mMethod.equals("GET")) {
			response = mWebTarget.request().headers((MultivaluedMap) jersey2Headers).method(
					mMethod, javax.ws.rs.core.Response.class);
		} else {
			response = mWebTarget.request().headers((MultivaluedMap) jersey2Headers).build(
					mMethod, mData).invoke();
		}
		return response;
	}

	@Override
	public void useFormEncoding(boolean useFormEncoding) {
		loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +
			      " useFormEncoding()  useFormEncoding = " + useFormEncoding);
		use_x_www_form_encoding = useFormEncoding; 
	}

	@Override
	public void enforceAbsoulteEndpointURI(boolean enforceAbsoluteEndpointUri) {
		loggingService.logDebug("RESTResourceJersey2 " + mURIBuilder2 +
			      " enforceAbsoulteEndpointURI()  " +
					"enforceAbsoluteEndpointUri = " + enforceAbsoluteEndpointUri);
		this.enforce_absolute_endpoint_uri = enforceAbsoluteEndpointUri;
		
	}
	private ClientRequestFilter urlFilterJersey2() {
		return new ClientRequestFilter() {                    
        @Override         
        public void filter(ClientRequestContext requestContext) {     
        	
            try {
            	// Uses the builder as it stands at send time, so path and query parameters added
            	// before the call are included.
            	String targetUrl = RESTUtil.convertVersion(mURIBuilder2.toString());
            	if(enforce_absolute_endpoint_uri){
            		requestContext.setUri(new URL(targetUrl).toURI());
            	}else{
            		// Unless absolute URIs are enforced, the URL is encoded before it is parsed
            		// into a URI.
            		requestContext.setUri(new URL(URLEncoderDecoder.encode(targetUrl)).toURI());
            	}                 
            }         
            catch (Exception e) {        	
            	// A failure is only logged, so the request continues to the placeholder URL.
            	loggingService.logError("Can't invoke " +mURIBuilder2.toString()+
            			" due to "+e.getLocalizedMessage());
             
            }     
	        }     
	    }; 
	}
	/**
	 * Utility function to dump the RESTResourceJersey2 object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The parts are joined with no separator between them.
		sb.append("URI Builder: " + (mURIBuilder2==null?null:mURIBuilder2.toString()));
		sb.append("Method : " + mMethod);
		sb.append("RequestMediaType : " + mRequestMediaType);
		sb.append("UseFormURlEncoding : " +use_x_www_form_encoding);
		return sb.toString();
	}
	@Override
	public String getMethod() {
		return mMethod;
	}

	public UriBuilder getUriBuilderJersey2() {
		return mURIBuilder2;
	}

	@Override
	public String getURIBuilder() {
		return mURIBuilder2.toString();
	}

	/**
	 * The base URI builder is not used under Jersey 2; this is a copy of the URI as built so far.
	 */
	@Override
	public URIBuilder getUriBuilder() {
		return new URIBuilder(getURIBuilder());
	}

	@Override
	public MultivaluedMap<String, String> getHeaders() {
		return jersey2Headers;
	}

	@Override
	public boolean isJersey2() {
		return true;
	}

	


	public boolean isUse_x_www_form_encoding() {
		return use_x_www_form_encoding;
	}


	
}
