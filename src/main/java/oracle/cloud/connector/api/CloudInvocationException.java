package oracle.cloud.connector.api;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Raised when a cloud invocation fails. It may carry an {@link ErrorDetail} that holds the error
 * code and message reported for the failure.
 */
public class CloudInvocationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Null unless it was set by the ErrorDetail constructor or by setErrDetail.
     */
    private ErrorDetail errDetail;

    public CloudInvocationException() {
        super();
    }

    public CloudInvocationException(String message) {
        super(message);
    }

    public CloudInvocationException(Throwable cause) {
        super(cause);
    }

    public CloudInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message of the exception is the message of the error detail.
     */
    public CloudInvocationException(ErrorDetail errDetail) {
        // A null detail gives a null message instead of a NullPointerException.
        super(errDetail != null ? errDetail.getErrorMessage() : null);
        this.errDetail = errDetail;
    }

    public ErrorDetail getErrDetail() {
        return errDetail;
    }

    /**
     * The message was fixed at construction, so after this call it may no longer match the detail.
     */
    public void setErrDetail(ErrorDetail errDetail) {
        this.errDetail = errDetail;
    }
}
