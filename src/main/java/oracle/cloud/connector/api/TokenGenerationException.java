package oracle.cloud.connector.api;

/**
 * Raised when a {@link TokenGenerator} cannot issue a token.
 */
public class TokenGenerationException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public TokenGenerationException(String message) {
        super(message);
    }

    public TokenGenerationException(Throwable cause) {
        super(cause);
    }

    public TokenGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
