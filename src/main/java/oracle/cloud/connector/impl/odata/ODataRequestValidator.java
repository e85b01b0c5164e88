/*
 * Checks an incoming request against an OData operation's configured properties. Callers set the
 * HTTP method, Content-Type and Accept values through the setters, then call validate. It returns
 * the first failing check as a REST error, or null when all checks pass. The checks run in order:
 * method (405), request media type (415), then accept type (406).
 */
package oracle.cloud.connector.impl.odata;

import java.util.Map;

import oracle.cloud.connector.impl.HTTPErrorResolver;

public class ODataRequestValidator {
    /**
     * Operation properties read by validate, namely HttpVerb and AllowedRequestMediaType.
     */
    Map properties = null;

    private String httpMethod;
    private String requestMediaType;

    private String acceptMediaType;
    private String requestURI;

    public String getRequestURI() {
        return requestURI;
    }

    public void setRequestURL(String requestURI) {
        this.requestURI = requestURI;
    }


    public ODataRequestValidator(Map properties) {
        this.properties = properties;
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

    /*
    Validate the following on the request.
    1. HttpMethod
    2. RequestMediaType and Accept content type.
    */
    public HTTPErrorResolver.RESTError validate() {
        // Checks if the HTTP method are of the same type.
        String configuredMethod = (String) properties.get("HttpVerb");
        // setHttpMethod must be called first, because a null method throws NullPointerException
        // here. The comparison is exact and case-sensitive, so "get" does not match "GET".
        if (!httpMethod.equals(configuredMethod)) {
            return HTTPErrorResolver.RESTError.newInstance(405, "Method Not Allowed");
        }
        // Checks the Content-Type on the request.
        String configuredReqMediaType = (String) properties.get("AllowedRequestMediaType");
        if (requestMediaType != null && !requestMediaType.equals("")) {
            boolean isError = true;
            if (configuredReqMediaType != null) {
                // Entries are not trimmed, so "application/json, application/xml" yields "
                // application/xml" with its leading space as the substring to find.
                String[] allowedMediaTypes = configuredReqMediaType.split(",");
                if (requestMediaType.contains("*/*")) {
                    isError = false;
                } else {
                    for (String mediaTypeAllowed : allowedMediaTypes) {
                        if (requestMediaType.contains(mediaTypeAllowed)) {
                            isError = false;
                        }
                    }
                }
            }
            if (isError) {
                return HTTPErrorResolver.RESTError.newInstance(415, "Unsupported Media Type");
            }
        }
        // Checks the Accept types on the request.
        String configuredResMediaType = (String) properties.get("AllowedRequestMediaType");
        // Unlike Content-Type, a missing allowed list lets any Accept value pass.
        if (acceptMediaType != null && !acceptMediaType.equals("") && configuredResMediaType != null) {
            boolean isError = true;
            String[] allowedMediaTypes = configuredResMediaType.split(",");
            if (acceptMediaType.contains("*/*")) {
                isError = false;
            } else {
                for (String mediaTypeAllowed : allowedMediaTypes) {
                    if (acceptMediaType.contains(mediaTypeAllowed)) {
                        isError = false;
                    }
                }
            }
            if (isError) {
                return HTTPErrorResolver.RESTError.newInstance(406, "Not Acceptable");
            }

        }
        // Null tells the caller that the request passed every check.
        return null;
    }
}
