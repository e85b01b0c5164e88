package oracle.cloud.connector.api;

/**
 * Raised when the remote application reports a fault. It carries the fault message returned by
 * the application, an error code, the HTTP status code (0 when not set) and whether the call may
 * be retried.
 */
public class RemoteApplicationException extends CloudInvocationException {
    private static final long serialVersionUID = 1L;

    /**
     * Transient fields are not serialized, so the application message is null after
     * deserialization.
     */
    private transient CloudMessage applicationMessage;
    /**
     * Fixed at construction, because there is no setter.
     */
    private boolean retryable;
    /**
     * The error code and HTTP status are set only through their setters; a new exception has null
     * and 0.
     */
    private String errorCode;
    private int httpStatusCode;

    public RemoteApplicationException(CloudMessage applicationMessage, String message, boolean retryable) {
        super(message);
        this.applicationMessage = applicationMessage;
        this.retryable = retryable;
    }

    public RemoteApplicationException(CloudMessage applicationMessage, Throwable cause, boolean retryable) {
        super(cause);
        this.applicationMessage = applicationMessage;
        this.retryable = retryable;
    }

    public RemoteApplicationException(CloudMessage applicationMessage, String message, Throwable cause,
                                      boolean retryable) {
        super(message, cause);
        this.applicationMessage = applicationMessage;
        this.retryable = retryable;
    }

    /**
     * Returns the fault message received from the remote application, which may be null.
     */
    public CloudMessage getApplicationMessage() {
        return applicationMessage;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Returns the fault text recorded for diagnostics: the message of this exception, or of its
     * cause when it has none.
     */
    public String getErrorDetail() {
        String detail = getMessage();
        // With the cause-only constructor getMessage already returns cause.toString(). The
        // fallback applies when a null message is passed with a cause: new
        // RemoteApplicationException(m, null, cause, r) gives cause.getMessage(). The result can
        // still be null.
        if (detail == null && getCause() != null) {
            detail = getCause().getMessage();
        }
        return detail;
    }
}
