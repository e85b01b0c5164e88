package oracle.cloud.connector.api;

/**
 * Work run once the response to an inbound request has been sent.
 */
public interface PostResponseHandler {

    /**
     * Runs after the reply is sent, so a failure here cannot change the response.
     */
    void postProcessing(CloudMessage requestMessage) throws Exception;
}
