/* Stand-in for the adapters' REST namespace conventions, built on the ones of impl.rest.RESTUtil. */
package oracle.cloud.adapter.common.api.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.connector.impl.rest.RESTUtil;

/**
 * Namespaces of one REST endpoint. The endpoint's WSDL namespace is
 * {@code RESTUtil.NS_ROOT + pluginId + "/" + instanceId} (the form RESTRuntimeNamespaceAdviser
 * takes apart). For an operation "op" the operation root is that namespace plus "/op"; without
 * an operation name it is the WSDL namespace itself, so the results then equal RESTUtil's
 * single-resource namespaces (WSDL namespace + "/types", "/request/types", "/response/types";
 * parameters under RESTUtil.ORACLE_TYPES_NS + "/" + pluginId + "/" + instanceId).
 */
public class RESTNamespaceAdviser {

    private static final Pattern PAYLOAD_NS =
        Pattern.compile("^" + Pattern.quote(RESTUtil.NS_ROOT) + "[^/]+/[^/]+/([^/]+)/(request|response)$");

    private final String wsdlNamespace;
    private final String parametersNamespace;

    public RESTNamespaceAdviser(String instanceId, String pluginId) {
        this.wsdlNamespace = RESTUtil.NS_ROOT + pluginId + "/" + instanceId;
        this.parametersNamespace = RESTUtil.ORACLE_TYPES_NS + "/" + pluginId + "/" + instanceId;
    }

    /** ns + "/" + operationName, or ns itself without an operation name. */
    private static String under(String ns, String operationName) {
        return RESTUtil.isNull(operationName) ? ns : ns + "/" + operationName;
    }

    private String operationRoot(String operationName) {
        return under(wsdlNamespace, operationName);
    }

    /** Namespace of the integration-side wrapper element of the operation. */
    public String getIntegrationTypesNamespaceUri(String operationName) {
        return operationRoot(operationName) + "/types";
    }

    /** Namespace of the request's HTTP header elements. */
    public String getHttpRequestHeaderNamespaceUri(String operationName) {
        return operationRoot(operationName) + "/request/types";
    }

    /** Namespace of the response's HTTP header elements. */
    public String getHttpResponseHeaderNamespaceUri(String operationName) {
        return operationRoot(operationName) + "/response/types";
    }

    /** Namespace of the query and template parameter elements. */
    public String getParametersNamespaceUri(String operationName) {
        return under(parametersNamespace, operationName);
    }

    /** Namespace of the operation's fault schema. */
    public String getFaultNamespaceUri(String operationName) {
        return operationRoot(operationName) + "/fault/types";
    }

    /** Namespace of the operation's request body schema. */
    public String getRequestPayloadNamespaceUri(String operationName) {
        return operationRoot(operationName) + "/request";
    }

    /** Namespace of the operation's response body schema. */
    public String getResponsePayloadNamespaceUri(String operationName) {
        return operationRoot(operationName) + "/response";
    }

    /**
     * The operation a request or response payload namespace (as made by
     * getRequestPayloadNamespaceUri / getResponsePayloadNamespaceUri) belongs to; null for any other
     * namespace.
     */
    public static String getOperationNameForPayload(String namespace) {
        if (namespace == null) {
            return null;
        }
        Matcher m = PAYLOAD_NS.matcher(namespace);
        return m.matches() ? m.group(1) : null;
    }
}
