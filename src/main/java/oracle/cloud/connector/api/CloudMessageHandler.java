package oracle.cloud.connector.api;

/**
 * Processes messages before they are sent and after they are received. A handler returns false
 * to stop the remaining handlers of the chain.
 */
public interface CloudMessageHandler {

    boolean handleRequestMessage(CloudInvocationContext context, CloudMessage message)
        throws CloudInvocationException;

    boolean handleResponseMessage(CloudInvocationContext context, CloudMessage message)
        throws CloudInvocationException;

    /**
     * Faults have their own method, so a handler can treat them apart from normal responses.
     */
    boolean handleErrorMessage(CloudInvocationContext context, CloudMessage message)
        throws CloudInvocationException;
}
