/*
 * Reads the REST connection settings out of a DOM element once, during construction, and keeps
 * each one as a string field. Each field is filled by evaluating a relative XPath expression
 * through the inherited get method. The expressions match the restapi element and its uri child
 * case-insensitively, but the names below them (Scheme, Host, Port, Query, Path, Http, Method,
 * Message and the http.response entries) only on exact case. Most setters are private, so those
 * values are fixed after construction. httpStatus and httpVersion have public setters and can be
 * replaced later.
 */
package oracle.cloud.connector.impl;

import oracle.cloud.adapter.common.api.util.CommonUtils;

import org.w3c.dom.Element;

/**
 * Exposes the absolute endpoint URI, the base and relative URIs, the URI parts, the HTTP method
 * and message, and the response status and version found under the restapi element.
 */
public class RESTCloudConnectivityProperties extends CloudConnectivityProperties{

    private String restEndpointUri;
	private String baseUri;
    private String scheme;
    private String port;
	private String host;
    private String query;
    private String path;
    private String httpMethod;
    private String httpMessage;
    private String relativeUri;
	private String httpStatus;
	private String httpVersion;
		
	/**
	 * The node goes to the superclass first, and then init reads every field through get, so all
	 * getters are populated once the constructor returns.
	 */
	public RESTCloudConnectivityProperties(Element connectivityPropertiesNode) {
		super(connectivityPropertiesNode);
		init();
	}
	
	private void init() {
        // translate maps A–Z to a–z, so restapi, RestApi and RESTAPI all match; the same folding
        // applies to absoluteendpointuri, baseuri, relativeuri and uri, and only ASCII letters are
        // folded.
        setRestEndpointUri(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='absoluteendpointuri']"));
        setBaseUri(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='baseuri']"));
        setRelativeUri(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='relativeuri']"));
        // Scheme, Host, Port, Query and Path sit one level deeper, under the uri child of restapi,
        // and must match their case exactly.
        setScheme(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='uri']/*[local-name()='Scheme']"));
        setHost(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='uri']/*[local-name()='Host']"));
        setPort(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='uri']/*[local-name()='Port']"));
        setQuery(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='uri']/*[local-name()='Query']"));
        setPath(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='uri']/*[local-name()='Path']"));
        // Method and Message are read from an Http child that must be spelled with exactly this
        // case.
        setHttpMethod(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[local-name()='Http']/*[local-name()='Method']"));
        setHttpMessage(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[local-name()='Http']/*[local-name()='Message']"));
		// Status and version are read directly under restapi, not under Http, and their local
		// names contain dots that must match literally.
		setHttpStatus(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[local-name()='http.response.status']"));
	    setHttpVersion(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[local-name()='http.response.version']"));
    }

    public String getRestEndpointUri() {
        return restEndpointUri;
    }

    private void setRestEndpointUri(String restEndpointUri) {
        this.restEndpointUri = restEndpointUri;
    }


    public String getBaseUri() {
        return baseUri;
    }

    private void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getScheme() {
        return scheme;
    }

    private void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getPort() {
        return port;
    }

    private void setPort(String port) {
        // Any value that CommonUtils.isNull reports as null is stored as a real null, so callers
        // can test getPort against null alone.
        this.port = CommonUtils.isNull(port)?null:port;
    }

    public String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
    }

    public String getQuery() {
        return query;
    }

    private void setQuery(String query) {
        this.query = query;
    }

    public String getPath() {
        return path;
    }

    private void setPath(String path) {
        this.path = path;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    private void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getHttpMessage() {
        return httpMessage;
    }

    private void setHttpMessage(String httpMessage) {
        this.httpMessage = httpMessage;
    }

    private void setRelativeUri(String relativeUri) {
        this.relativeUri = relativeUri;
    }
    
    public String getRelativeUri() {
        return relativeUri;
    }

	public String getHttpStatus() {
		return httpStatus;
	}

	/**
	 * This setter is public, unlike most in this class, so a value read in init can be overwritten
	 * after construction.
	 */
	public void setHttpStatus(String httpStatus) {
		this.httpStatus = httpStatus;
	}

	public String getHttpVersion() {
		return httpVersion;
	}

	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}
}
