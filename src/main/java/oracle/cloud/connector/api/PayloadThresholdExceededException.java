package oracle.cloud.connector.api;

/**
 * Raised when a received payload is larger than the allowed threshold.
 */
public class PayloadThresholdExceededException extends Exception {
    /**
     * This is not a CloudInvocationException, so catch blocks for invocation failures do not catch
     * it.
     */
    private static final long serialVersionUID = 1L;

    public PayloadThresholdExceededException(String message) {
        super(message);
    }

    public PayloadThresholdExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
