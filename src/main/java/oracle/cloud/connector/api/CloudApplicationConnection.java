package oracle.cloud.connector.api;

/**
 * A connection to a cloud application.
 */
public interface CloudApplicationConnection {

    /**
     * Returns the session manager of the connection, or null if it uses no sessions.
     */
    SessionManager getSessionManager();

    /**
     * Returns the endpoint type to use for the operation.
     */
    String getEndpointType(String operationType);

    /**
     * A failure to build the operation is reported as CloudInvocationException.
     */
    CloudOperation getCloudOperation(CloudInvocationContext context) throws CloudInvocationException;
}
