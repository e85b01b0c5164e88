/* Stand-in for the multi-resource trigger's routing failure: carries the HTTP status, the message and, for 405, the verbs the path allows. */
package oracle.cloud.adapter.rest;

public class MultiResourceValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String allowedMethods;

    public MultiResourceValidationException(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public MultiResourceValidationException(int errorCode, String errorMessage, String allowedMethods) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.allowedMethods = allowedMethods;
    }

    /** The HTTP status to answer with (404 or 405). */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    /** Comma-separated verbs configured for the matched path; null unless the status is 405. */
    public String getAllowedMethods() {
        return allowedMethods;
    }
}
