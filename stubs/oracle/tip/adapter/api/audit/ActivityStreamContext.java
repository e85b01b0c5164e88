/* Stand-in for the host's activity-stream record of one invocation: a plain bean. */
package oracle.tip.adapter.api.audit;

import java.util.Map;

import oracle.tip.adapter.api.metrics.AdapterMetricsAccessor;

public class ActivityStreamContext {

    /** Where the invocation was handled. */
    public enum Source {
        CLOUD, ON_PREMISE
    }

    private Map<String, String> properties;
    private String targetOperation;
    private String targetService;
    private long instanceId = -1L;
    private boolean invocationSuccessful;
    private long responsePayloadSize;
    private int statusCode;
    private String errorCode;
    private long preProcessingTime;
    private long postProcessingTime;
    private long endpointInvocationStartTime;
    private long endpointInvocationEndTime;
    private long endpointInvocationTime;
    private Source source;
    private AdapterMetricsAccessor adapterMetricsAccessor;

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getTargetOperation() {
        return targetOperation;
    }

    public void setTargetOperation(String targetOperation) {
        this.targetOperation = targetOperation;
    }

    public String getTargetService() {
        return targetService;
    }

    public void setTargetService(String targetService) {
        this.targetService = targetService;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public boolean isInvocationSuccessful() {
        return invocationSuccessful;
    }

    public void setInvocationSuccessful(boolean invocationSuccessful) {
        this.invocationSuccessful = invocationSuccessful;
    }

    public long getResponsePayloadSize() {
        return responsePayloadSize;
    }

    public void setResponsePayloadSize(long responsePayloadSize) {
        this.responsePayloadSize = responsePayloadSize;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public long getPreProcessingTime() {
        return preProcessingTime;
    }

    public void setPreProcessingTime(long preProcessingTime) {
        this.preProcessingTime = preProcessingTime;
    }

    public long getPostProcessingTime() {
        return postProcessingTime;
    }

    public void setPostProcessingTime(long postProcessingTime) {
        this.postProcessingTime = postProcessingTime;
    }

    public long getEndpointInvocationStartTime() {
        return endpointInvocationStartTime;
    }

    public void setEndpointInvocationStartTime(long endpointInvocationStartTime) {
        this.endpointInvocationStartTime = endpointInvocationStartTime;
    }

    public long getEndpointInvocationEndTime() {
        return endpointInvocationEndTime;
    }

    public void setEndpointInvocationEndTime(long endpointInvocationEndTime) {
        this.endpointInvocationEndTime = endpointInvocationEndTime;
    }

    public long getEndpointInvocationTime() {
        return endpointInvocationTime;
    }

    public void setEndpointInvocationTime(long endpointInvocationTime) {
        this.endpointInvocationTime = endpointInvocationTime;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /** The metrics sink of the endpoint, or null when the host gave none. */
    public AdapterMetricsAccessor getAdapterMetricsAccessor() {
        return adapterMetricsAccessor;
    }

    public void setAdapterMetricsAccessor(AdapterMetricsAccessor adapterMetricsAccessor) {
        this.adapterMetricsAccessor = adapterMetricsAccessor;
    }
}
