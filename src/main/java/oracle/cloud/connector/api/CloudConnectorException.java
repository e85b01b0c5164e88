package oracle.cloud.connector.api;

/**
 * Raised when a connector component, such as a cloud endpoint, cannot be created or configured.
 */
public class CloudConnectorException extends Exception {
    private static final long serialVersionUID = 1L;

    public CloudConnectorException() {
        super();
    }

    public CloudConnectorException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message is cause.toString(), as Throwable sets it.
     */
    public CloudConnectorException(Throwable cause) {
        super(cause);
    }

    public CloudConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
