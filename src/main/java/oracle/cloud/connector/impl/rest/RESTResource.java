/*
 * Wraps a Jersey 1 client request so that an operation's path parameters, query parameters, form
 * fields, headers and body can be added piece by piece and then sent in one call. Path and query
 * parameters are written into a text URI held by the inner URIBuilder. Headers, Accept,
 * Content-Type and the body go straight onto a Jersey request builder created once in the
 * constructor. The target URI is only decided in request(), where a filter reads the built text
 * and sets it on the outgoing request. setMethod must run before addContent, because a body is
 * dropped while the method is GET.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URISyntaxException;
import java.net.URL;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;

/**
 *          A class which serves as a bridge between ESD model for operation and the REST client
 */
public class RESTResource {
	Client         mClient;
	URIBuilder     mURIBuilder;
	WebResource    mWebResource;
	WebResource.Builder mInvBuilder;
	/**
	 * Defaults to GET, and under GET addContent ignores any body, so change it with setMethod
	 * before adding content.
	 */
	String		   mMethod = "GET";
	/**
	 * Set by type() and used by addContent(Object) as the body's media type; it stays null until
	 * type() is called.
	 */
	MediaType      mRequestMediaType = null;
	CloudAdapterLoggingService loggingService = null;
	/**
	 * Records only headers passed through addHeader, not those set through accepts or type.
	 */
	private MultivaluedMap<String, String> headers = null;
	/**
	 * One form shared by every form-bound parameter; each addition attaches the whole form as the
	 * body again.
	 */
	private Form formData = new Form();
	/**
	 * When true, addQueryParameter sends parameters as form fields in the body instead of in the
	 * URI query.
	 */
	private boolean postQueryAsForm = false;
	/**
	 * Read by URIBuilder.addQueryParameter each time a value is appended, so changing it affects
	 * only parameters added afterwards.
	 */
	private boolean use_x_www_form_encoding = true;
	/**
	 * When true, the filter parses the built URI text without first passing it through
	 * URLEncoderDecoder.encode.
	 */
	private boolean enforce_absolute_endpoint_uri = false;
	private boolean skipControllChars=false;

    public boolean getSkipControllChars() {
        return skipControllChars;
    }

    public void setSkipControllChars(boolean skipControllChars) {
        this.skipControllChars = skipControllChars;
    }


	/**
	 * To build the URI string incrementally
	 */
	public class URIBuilder {
		private StringBuilder mURLBuilder;

		public URIBuilder(String uri) {
			mURLBuilder = new StringBuilder(uri);
		}

		/**
		 * This method will look for "{name}" in the mURLBuilder and
		 * will replace it with the value provided as arg to this method
		 * 
		 * @param name
		 * @param value
		 * @return
		 */
		public final URIBuilder addPathParameter(String name, String value) {
			// A null or blank value throws with the parameter name as the message, and a missing
			// placeholder makes the call do nothing. Only the first occurrence is replaced, so
			// /users/{id}/orders with id=42 becomes /users/42/orders.
			if (value == null || value.trim().length() == 0)
				throw new IllegalArgumentException(name);
			else {
				String param = "{" + name + "}";
				int index = this.mURLBuilder.indexOf(param);
				if (index != -1) {
					this.mURLBuilder.replace(index, index + param.length(),
							value);
				}
			}
			return this;
		}

		/**
		 * This method will append name/value pair to query
		 * 
		 * @param name
		 * @param value
		 * @return
		 */
		public final URIBuilder addQueryParameter(String name, String value) {
			// if the value is null or blank, skipping this parameter
			if (value == null || value.trim().length() == 0)
				return this;

			// The first parameter opens the query with ? and later ones join with &, so /items
			// becomes /items?a=1 and then /items?a=1&b=2 (shown before encoding).
			if (this.mURLBuilder.indexOf("?") < 0)
				this.mURLBuilder.append("?");
			else
				this.mURLBuilder.append("&");

			
			// The name is always encoded with the flag false, while the value uses the outer
			// use_x_www_form_encoding flag.
			this.mURLBuilder.append(URLEncoderDecoder.encodeQueryParamValue(name, false)).append("=")
					.append(URLEncoderDecoder.encodeQueryParamValue(value, use_x_www_form_encoding));
			return this;
		}

		public String toString() {
			return mURLBuilder.toString();
		}
		/**
		 * Use the URL passed in.
		 * @param url
		 */
		public void setUrl (String url) {
			// Discards the whole current text, including any parameters already added.
			mURLBuilder = new StringBuilder(url);
		}
	}

	/**
	 * Leaves the URI builder, client, request builder, logging service and headers null, so the
	 * parameter, header and request methods need the other constructors.
	 */
	public RESTResource() {
		super();
	}

	/**
	 * Constructor for RESTResource.
	 * 
	 * @param uri
	 *            - Endpoint URI comprising of templates and query params
	 * @param client
	 *            - Jersey Client
	 * @param loggingService
	 *            - Logging Service.
	 */
	public RESTResource(String uri, Client client, CloudAdapterLoggingService loggingService) {
		this.mURIBuilder = new URIBuilder(uri);
		this.mClient = client;
		// The URI given here is overwritten by the filter added in request(), so only mURIBuilder
		// decides the address that is called.
		this.mWebResource = mClient.resource("http://oracle.dummy.url");
		this.mInvBuilder = mWebResource.getRequestBuilder();
		// A null logging service is replaced by the default one, so later log calls need no null
		// checks.
		this.loggingService = loggingService == null ? new DefaultLoggingServiceImpl() : loggingService;
		this.headers = new MultivaluedMapImpl();
	}

	public RESTResource(String uri, Client client, CloudAdapterLoggingService loggingService, boolean use_x_www_form_encoding) {
		this(uri, client, loggingService);
		this.use_x_www_form_encoding = use_x_www_form_encoding;
	}

	public RESTResource(String uri, Client client, CloudAdapterLoggingService loggingService, boolean use_x_www_form_encoding, boolean postQueryAsForm) {
		this(uri, client, loggingService, use_x_www_form_encoding);
		this.postQueryAsForm = postQueryAsForm;
	}

	public RESTResource(String uri, Client client) {
		this(uri, client, new DefaultLoggingServiceImpl());
	}

	public void addPathParameter(String name, String value) {
		mURIBuilder.addPathParameter(name, value);
	}

	public void addQueryParameter(String name, String value) {
		// The postQueryAsForm setting decides where every query parameter goes for this resource.
		if (postQueryAsForm)
			addParameterInForm(name, value);
		else
			mURIBuilder.addQueryParameter(name, value);
	}

	/**
	 * Lets the caller choose the destination per parameter, regardless of postQueryAsForm.
	 */
	public void addParameter(String name, String value, boolean postAsformData) {
		if (postAsformData)
			addParameterInForm(name, value);
		else
			mURIBuilder.addQueryParameter(name, value);
	}

	private void addParameterInForm(String name, String value) {
		this.formData.add(name, value);
		// Attaching the growing form again on each call keeps the body current. Under GET,
		// addContent drops it.
		addContent(this.formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
	}

	/**
	 * To add HTTP Headers
	 * 
	 * @param name
	 * @param value
	 */
	public void addHeader(String name, String value) {
		// The message is built only at DEBUG level; an Authorization value, matched
		// case-insensitively, is logged masked through AuthUtil.mask.
		if (loggingService.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
			if (name.equalsIgnoreCase("Authorization"))
				loggingService.logDebug("RESTResource " + mURIBuilder + "addHeader: name " + name + " value: "
						+ AuthUtil.mask(value));
			else
				loggingService.logDebug("RESTResource " + mURIBuilder + "addHeader: name " + name + " value: " + value);
		}
		this.mInvBuilder.header(name, value);
		this.headers.add(name, value);
	}

	/**
	 * To Set Accept Header
	 */
	public void accepts(MediaType... mediaTypes) {
		loggingService.logDebug("RESTResource " + mURIBuilder + " accepts " + mediaTypes[0]);
		mInvBuilder.accept(mediaTypes);
	}

	/**
	 * To Set Accept Header
	 */
	public void accepts(String... mediaTypes) {
		mInvBuilder.accept(mediaTypes);
	}

	public void type(MediaType mediaType) {
		mRequestMediaType = mediaType;
		// Also kept so that addContent(Object) can use it as the body's media type.
		mInvBuilder.type(mediaType);
	}

	public void addContent(Object data, MediaType mediaType) {
		// A null method is rejected. What counts is the method at the time of this call, not at
		// request().
		if (mMethod == null)
			throw new IllegalArgumentException("HTTP - Method Name should not be null");
		if (!mMethod.equals("GET")) {
			mInvBuilder.entity(data, mediaType);
		}
	}

	public void addContent(Object data) {
		addContent(data, this.mRequestMediaType);
	}

	public void setMethod(String method) {
		this.mMethod = method;
	}

	public ClientResponse request() throws URISyntaxException, ClientHandlerException {
		// build the actual URI
		loggingService.logDebug("RESTResource request invoked" + this.toString());
		// The filter runs when the request is sent and sets the request URI from the text built so
		// far.
		mWebResource.addFilter(urlFilter());
		return mInvBuilder.method(mMethod, ClientResponse.class);
	}


	public void useFormEncoding(boolean use_x_www_form_encoding) {

		this.use_x_www_form_encoding = use_x_www_form_encoding;

	}

	public boolean getFormEncoding() {

		return this.use_x_www_form_encoding;

	}
	
	public void enforceAbsoulteEndpointURI(boolean enforceAbsoluteEndpointURI) {

		this.enforce_absolute_endpoint_uri = enforceAbsoluteEndpointURI;

	}


	private ClientFilter urlFilter() {
		return new ClientFilter() {
			public ClientResponse handle(ClientRequest paramClientRequest) throws ClientHandlerException {
				try {
					// The built text goes through RESTUtil.convertVersion first. Unless an
					// absolute URI is enforced, it is then passed through URLEncoderDecoder.encode
					// before being parsed as a URL.
					String targetUrl = RESTUtil.convertVersion(mURIBuilder.toString());
					if(enforce_absolute_endpoint_uri) {
						paramClientRequest.setURI(new URL(targetUrl).toURI());
					} else {
						paramClientRequest.setURI(new URL(URLEncoderDecoder.encode(targetUrl)).toURI());
					}
				} catch (Exception e) {
					// Any failure, including a malformed URL, is logged with the raw URI text and
					// rethrown as ClientHandlerException, so the request is not passed on.
					loggingService.logError("Can't invoke " + mURIBuilder.toString() + " due to "
							+ e.getLocalizedMessage());
					throw new ClientHandlerException(e.getMessage());
				}
				// Hands the rewritten request down the filter chain to be sent.
				return getNext().handle(paramClientRequest);
			}
		};
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("URI Builder: " + ((mURIBuilder == null) ? null : mURIBuilder.toString()));
		sb.append(" Method : " + this.mMethod);
		sb.append(" RequestMediaType : " + this.mRequestMediaType);
		sb.append(" UseFormURlEncoding : " + this.use_x_www_form_encoding);
		sb.append(" PostQueryAsFormData : " + this.postQueryAsForm);
		return sb.toString();
	}

	public String getMethod() {
		return mMethod;
	}
	
	public String getURIBuilder() {
		return mURIBuilder.toString();
	}
	
	public URIBuilder getUriBuilder() {
		return this.mURIBuilder;
	}

	public boolean  isJersey2(){
		return false;
	}
	
	public MultivaluedMap<String, String> getHeaders() {
		// Returns the live map rather than a copy; it only mirrors headers already set on the
		// request.
		return headers;
	}
}
