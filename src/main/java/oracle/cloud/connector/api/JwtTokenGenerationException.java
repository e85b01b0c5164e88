/*
 * Signals that a JWT token could not be issued. Each of its three constructors passes the message
 * and the cause unchanged to TokenGenerationException.
 */
package oracle.cloud.connector.api;

/**
 * Raised when a JWT token cannot be issued.
 */
public class JwtTokenGenerationException extends TokenGenerationException {
    private static final long serialVersionUID = 1L;

    public JwtTokenGenerationException(String message) {
        super(message);
    }

    public JwtTokenGenerationException(Throwable cause) {
        super(cause);
    }

    public JwtTokenGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
