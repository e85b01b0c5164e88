package oracle.cloud.connector.api;

/**
 * A receiver of inbound messages sent over HTTP (SOAP, REST, OData or AS2).
 */
public interface SOAPMessageReceiver extends CloudMessageReceiver {

    /**
     * Handles an inbound request and returns the response, or null for a one-way request.
     */
    CloudMessage onMessage(CloudMessage message) throws Exception;

    String getContextURI();

    /**
     * Logging service for this receiver; request details are meant to be logged only when canLog()
     * is true.
     */
    CloudAdapterLoggingService getLogger();

    /**
     * True turns off the inbound security policy for this receiver's requests.
     */
    boolean isInboundSecurityPolicyDisabled();

    /**
     * Returns true if details of the current request may be logged.
     */
    boolean canLog();

    /**
     * Returns the error text to report for the exception.
     */
    String handleError(Exception e);

    /**
     * Returns the handler to run once the response has been sent, or null for none.
     */
    PostResponseHandler getPostResponseHandler();
}
