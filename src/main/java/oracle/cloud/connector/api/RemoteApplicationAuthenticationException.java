package oracle.cloud.connector.api;

/**
 * Raised when the remote application rejects the credentials of a call (for example HTTP 401 or
 * 403). It is never retryable.
 */
public class RemoteApplicationAuthenticationException extends RemoteApplicationException {
    private static final long serialVersionUID = 1L;

    public RemoteApplicationAuthenticationException(CloudMessage applicationMessage, String message) {
        // Every constructor passes false, and retryable has no setter, so isRetryable always
        // returns false for this type.
        super(applicationMessage, message, false);
    }

    public RemoteApplicationAuthenticationException(CloudMessage applicationMessage, Throwable cause) {
        super(applicationMessage, cause, false);
    }

    public RemoteApplicationAuthenticationException(CloudMessage applicationMessage, String message,
                                                    Throwable cause) {
        super(applicationMessage, message, cause, false);
    }
}
