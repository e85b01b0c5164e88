package oracle.cloud.connector.impl.rest;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.cloud.connector.api.CloudAdapterLoggingService;

import weblogic.servlet.FutureServletResponse;

/**
 *  This Class handles the inbound cors flows in REST Adapter.
 *  1. HTTP Request with Options METHOD
 *  2. HTTP Request with any other METHOD
 */
public class CorsConfigurator {
	
	/* Properties to decide cors configuration based on connection properties. */
	private Map cloudOperationProps;
	
	/* Request Object to educe request headers and operation info */
	private HttpServletRequest request;
	
	/* Response Object to set headers or data*/
	private FutureServletResponse response;
	
	/* Origin Hostname in request originating from */
	private String origin;
	
	/* Logger for debug prints */
	private CloudAdapterLoggingService logger;

    private final String OPTIONS = "OPTIONS";
    
    private final String ACCESS_ORIGIN = "Access-Control-Allow-Origin";
    private final String ACCESS_METHODS =  "Access-Control-Allow-Methods";
    private final String ACCESS_HEADERS = "Access-Control-Allow-Headers";
    
    public CorsConfigurator(HttpServletRequest request, FutureServletResponse response, Map cloudOperationProperties, CloudAdapterLoggingService logger) {
		this.cloudOperationProps = cloudOperationProperties;
        this.request = request;
        this.response = response;
        // Read once, at construction. With no Origin header this is null, and it then never
        // matches any configured origin.
        this.origin = request.getHeader("Origin");
        this.logger = logger;
    }

    /**
     * Returns whether CorsAllowedOrigin has been configured on the REST Adapter
     * service.
     * 
     * @return boolean - Cors Origins has been configured
     */
    public boolean isConfigured() {
        // Only the presence of the key counts, so a key mapped to null still counts as configured,
        // and the origin header then falls back to "*".
        return cloudOperationProps.containsKey("CORSAllowedOrigin");
    }

    /**
     * Returns whether an HTTP Request was done with OPTIONS method.
     * 
     * @return boolean - HTTP Request received is OPTIONS
     */
    public boolean isOptions() {
        return OPTIONS.equalsIgnoreCase(request.getMethod());
    }    
    
    /**
     * Returns if Cors Origin has been configured and the request is OPTIONS.
     * 
     * @return boolean - Cors Origin has been configured and its an HTTP Options
     *         request.
     */
    public boolean isConfiguredOptionsRequest() {
		return isConfigured() && isOptions();
    }

    /**
     * If Cors Origin has been configured and the request is OPTIONS. Headers
     * are added with respect to the requirements from browsers on CORS.
     */
    public void addHeadersForOptionsRequest() {
        // The logger may be null, so every use of it is guarded.
        if (logger != null) {
            logger.logDebug("[Cors] Adding headers for options request.");
        }
        addAllowedOriginHeader();
        addAllowedMethodHeader();
        addAllowedHeadersForOptions();
    }

    /**
     * If Cors Origin has been configured and the request is not OPTIONS.
     * Headers are added with respect to the requirements from browsers on CORS.
     */
    public void addHeaders() {
        if (logger != null) {
            logger.logDebug(
                    "[Cors] Adding headers for origin, method and headers for cors.");
        }
        addAllowedOriginHeader();
        addAllowedMethodHeader();
        addAllowedHeadersForCORS();
    }

    protected void addAllowedOriginHeader() {
        String allowedOrigin = (String) (this.cloudOperationProps)
                .get("CORSAllowedOrigin");
        addAllowedOriginHeader(allowedOrigin);
    }

    /**
     * Takes a comma-separated origin list and echoes the entry that matches the request Origin,
     * trimmed and compared ignoring case. With "a.com, b.com" and Origin "B.COM" the header is
     * "b.com". With no match it is "a.com", and with no configured value it is "*".
     */
    protected void addAllowedOriginHeader(String allowedOrigin) {
        if (allowedOrigin == null) {
            allowedOrigin = "*";
        }
            String[] allowedOrigins = allowedOrigin.split(",");
            boolean matchFound = false;
            for (String candidate : allowedOrigins) {
                if (candidate.trim().equalsIgnoreCase(this.origin)) {
                    allowedOrigin = candidate.trim();
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                    logger.logDebug(
                            "[RESTTransportServlet] Didn't find a matching origin for the preflight response");
                }
                // The fallback takes the first entry exactly as split, with no trim. A single
                // configured origin is therefore always what gets sent.
                allowedOrigin = allowedOrigins[0];
            }
        this.response.addHeader(ACCESS_ORIGIN, allowedOrigin);
    }
    
    protected void addAllowedMethodHeader() {
        String allowedMethod = (String) (this.cloudOperationProps)
                .get("HttpVerb");
        addAllowedMethodHeader(allowedMethod);
    }
    
    /**
     * OPTIONS is always allowed alongside the configured verb, so "POST" becomes "POST, OPTIONS"
     * and a missing verb becomes just "OPTIONS".
     */
    protected void addAllowedMethodHeader(String allowedMethod) {
        if (allowedMethod == null) {
            allowedMethod = OPTIONS;
        }
        else {
            allowedMethod = allowedMethod +", "+OPTIONS;
        }
        this.response.addHeader(ACCESS_METHODS, allowedMethod);
    }	

    
    /**
     * Echoes back whatever headers the preflight request asked to use.
     */
    protected void addAllowedHeadersForOptions() {
        String optionsHeaders = this.request.getHeader(
                "Access-Control-Request-Headers");
        this.response.addHeader(ACCESS_HEADERS, optionsHeaders);
    }
    
    /**
     * Lists the names of every header on the actual request, comma-separated, for example "Host,
     * Origin, Content-Type". With no headers the value is an empty string.
     */
    protected void addAllowedHeadersForCORS() {
        Enumeration<String> headerNames = this.request.getHeaderNames();
        StringBuilder headerValues = new StringBuilder();
        //Only add comma when second element is being inserted onto the builder.
        boolean first =true;
        while (headerNames.hasMoreElements()) {
        	if (!first) {
        		headerValues.append(", ");
        	}
        	first=false;
            headerValues.append(headerNames.nextElement());
        }
        this.response.addHeader(ACCESS_HEADERS,headerValues.toString());
    }


}
