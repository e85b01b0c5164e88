package oracle.cloud.connector.api;

/**
 * A remote application fault that the adapter has already inspected. Its error code holds the
 * HTTP status to answer with, and its message is written back as is.
 */
public class AdapterInspectedRemoteApplicationException extends RemoteApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * Neither constructor sets the error code or the HTTP status. Callers set them afterwards, or
     * the status stays 0.
     */
    public AdapterInspectedRemoteApplicationException(CloudMessage applicationMessage, String message,
                                                      boolean retryable) {
        super(applicationMessage, message, retryable);
    }

    public AdapterInspectedRemoteApplicationException(CloudMessage applicationMessage, String message,
                                                      Throwable cause, boolean retryable) {
        super(applicationMessage, message, cause, retryable);
    }
}
