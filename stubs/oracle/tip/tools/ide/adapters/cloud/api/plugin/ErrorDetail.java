/* Stand-in for the adapter plug-in API's error detail: a plain holder of message, code and cause. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.io.Serializable;

public class ErrorDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String errorMessage;
    private final String errorCode;
    private final Throwable cause;

    public ErrorDetail(String errorMessage, String errorCode) {
        this(errorMessage, errorCode, null, null, null);
    }

    /** The origin (source class and method) is not kept. */
    public ErrorDetail(String errorMessage, String errorCode, Throwable cause, String sourceClass,
                       String sourceMethod) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    /**
     * Builds a detail for the code; the cause's message fills the first placeholder of the code's
     * message.
     */
    public static ErrorDetail create(ErrorCode code, Throwable cause) {
        String param = cause == null ? "" : String.valueOf(cause.getMessage());
        String message = CloudAdapterErrorCode.getLocalizedMessage(code.getResourceBundle(), code.getMessageId(), param);
        return new ErrorDetail(message, code.getErrorCode(), cause, null, null);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
