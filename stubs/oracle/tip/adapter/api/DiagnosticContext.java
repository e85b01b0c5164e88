/* Stand-in for the host's per-message diagnostic record: a plain bean whose contents can be written to the adapter log. */
package oracle.tip.adapter.api;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.tip.adapter.fw.log.AFLogger;

public class DiagnosticContext {

    /** Direction of the message this context describes. */
    public enum DIRECTION {
        OUTBOUND
    }

    /** Payloads longer than this many characters are cut by truncatePayload. */
    private static final int MAX_PAYLOAD_LENGTH = 32000;

    private final Map<String, Object> objects = new LinkedHashMap<String, Object>();
    private final boolean tracingEnabled = Boolean.getBoolean("oracle.tip.adapter.tracing");
    private String sensitiveToken;
    private String endpointType;
    private boolean errorOccured;
    private Map<String, String> connectionProperties;
    private Map<String, String> operationProperties;
    private long requestContentLength;
    private long responseContentLength;
    private String requestMediaType;
    private String responsePayload;
    private String inboundRequestPayload;
    private String inboundResponsePayload;
    private boolean inboundDiagnosticsLogged;

    public DiagnosticContext() {
    }

    public DiagnosticContext(DIRECTION direction) {
    }

    /** Cuts a payload to MAX_PAYLOAD_LENGTH characters, marking the cut. */
    public static String truncatePayload(String payload) {
        if (payload != null && payload.length() > MAX_PAYLOAD_LENGTH) {
            return payload.substring(0, MAX_PAYLOAD_LENGTH) + "********** Payload Truncated **********";
        }
        return payload;
    }

    public boolean isTracingEnabled() {
        return tracingEnabled;
    }

    /** True when tracing is on or the inbound log takes debug output. */
    public boolean canLog() {
        return tracingEnabled || AFLogger.getSOAInboundLogger().canLog(7);
    }

    public String getSensitiveToken() {
        return sensitiveToken;
    }

    public void setSensitiveToken(String sensitiveToken) {
        this.sensitiveToken = sensitiveToken;
    }

    public Object getObject(String key) {
        synchronized (objects) {
            return objects.get(key);
        }
    }

    public void setObject(String key, Object value) {
        synchronized (objects) {
            objects.put(key, value);
        }
    }

    public String getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    public boolean errorOccured() {
        return errorOccured;
    }

    public void setErrorOccured(boolean errorOccured) {
        this.errorOccured = errorOccured;
    }

    public Map<String, String> getConnectionProperties() {
        return connectionProperties;
    }

    public void setConnectionProperties(Map<String, String> connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public Map<String, String> getOperationProperties() {
        return operationProperties;
    }

    public void setOperationProperties(Map<String, String> operationProperties) {
        this.operationProperties = operationProperties;
    }

    public long getRequestContentLength() {
        return requestContentLength;
    }

    public void setRequestContentLength(long requestContentLength) {
        this.requestContentLength = requestContentLength;
    }

    public long getResponseContentLength() {
        return responseContentLength;
    }

    public void setResponseContentLength(long responseContentLength) {
        this.responseContentLength = responseContentLength;
    }

    public String getRequestMediaType() {
        return requestMediaType;
    }

    public void setRequestMediaType(String requestMediaType) {
        this.requestMediaType = requestMediaType;
    }

    /** Not kept: nothing reads it. */
    public void setRequestPayload(String requestPayload) {
    }

    public String getResponsePayload() {
        return responsePayload;
    }

    public void setResponsePayload(String responsePayload) {
        this.responsePayload = responsePayload;
    }

    /** Not kept: nothing reads it. */
    public void setNativeResponsePayload(String nativeResponsePayload) {
    }

    public void setInboundRequestPayload(String inboundRequestPayload) {
        this.inboundRequestPayload = inboundRequestPayload;
    }

    public void setInboundResponsePayload(String inboundResponsePayload) {
        this.inboundResponsePayload = inboundResponsePayload;
    }

    public boolean isInboundDiagnosticsLogged() {
        return inboundDiagnosticsLogged;
    }

    public void setInboundDiagnosticsLogged(boolean inboundDiagnosticsLogged) {
        this.inboundDiagnosticsLogged = inboundDiagnosticsLogged;
    }

    /** Writes the inbound request and response payloads to the inbound log at the given level. */
    public void logInboundDiagnostics(int level) {
        StringBuilder sb = new StringBuilder("Inbound diagnostics");
        if (endpointType != null) {
            sb.append(" [").append(endpointType).append(']');
        }
        sb.append("\nrequest: ").append(inboundRequestPayload);
        sb.append("\nresponse: ").append(inboundResponsePayload);
        AFLogger.getSOAInboundLogger().log(level, sb.toString());
    }
}
