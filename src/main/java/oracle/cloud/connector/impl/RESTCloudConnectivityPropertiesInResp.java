/*
 * Reads one value, the HTTP response status, from a connectivity-properties element at
 * construction by evaluating an XPath through the inherited get method.
 */
package oracle.cloud.connector.impl;

import org.w3c.dom.Element;

public class RESTCloudConnectivityPropertiesInResp extends CloudConnectivityProperties {
    
    private String httpResponseStatus;
    
    public RESTCloudConnectivityPropertiesInResp(Element connectivityPropertiesNode) {
        super(connectivityPropertiesNode);
        init();
    }

    private void init() {
        // Looks under a case-insensitive restapi child, then Http, then http.response.status,
        // where the last two must match their case exactly.
        setHttpResponseStatus(get("*[translate(local-name(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='restapi']/*[local-name()='Http']/*[local-name()='http.response.status']"));
    }

    public String getHttpResponseStatus() {
        return httpResponseStatus;
    }

    public void setHttpResponseStatus(String httpResponseStatus) {
        this.httpResponseStatus = httpResponseStatus;
    }

}
