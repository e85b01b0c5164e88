/*
 * Stand-in for the host's activity-stream record of one invocation: it keeps only what the metrics
 * read (the status code, invocation time and outcome); the other values are taken and dropped.
 */
package oracle.tip.adapter.api.audit;

import java.util.Map;

import oracle.tip.adapter.api.metrics.AdapterMetricsAccessor;

public class ActivityStreamContext {

    /** Where the invocation was handled. */
    public enum Source {
        CLOUD
    }

    private boolean invocationSuccessful;
    private int statusCode;
    private long endpointInvocationTime;

    public void setProperties(Map<String, String> properties) {
    }

    public void setTargetOperation(String targetOperation) {
    }

    public void setTargetService(String targetService) {
    }

    public void setInstanceId(long instanceId) {
    }

    public boolean isInvocationSuccessful() {
        return invocationSuccessful;
    }

    public void setInvocationSuccessful(boolean invocationSuccessful) {
        this.invocationSuccessful = invocationSuccessful;
    }

    public void setResponsePayloadSize(long responsePayloadSize) {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(String errorCode) {
    }

    public void setPreProcessingTime(long preProcessingTime) {
    }

    public void setPostProcessingTime(long postProcessingTime) {
    }

    public void setEndpointInvocationStartTime(long endpointInvocationStartTime) {
    }

    public void setEndpointInvocationEndTime(long endpointInvocationEndTime) {
    }

    public long getEndpointInvocationTime() {
        return endpointInvocationTime;
    }

    public void setEndpointInvocationTime(long endpointInvocationTime) {
        this.endpointInvocationTime = endpointInvocationTime;
    }

    public void setSource(Source source) {
    }

    /** The metrics sink of the endpoint: none here. */
    public AdapterMetricsAccessor getAdapterMetricsAccessor() {
        return null;
    }
}
