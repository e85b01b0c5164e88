package oracle.cloud.connector.impl.rest.security.signature;

/**
 * Thrown when a request cannot be signed: a missing credential or header, an unknown algorithm,
 * or a failure while building the content to sign.
 */
public class SignatureException extends Exception {

    /**
     * Fixed so the serialized form does not depend on the compiler-computed default.
     */
    private static final long serialVersionUID = 1L;

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignatureException(Throwable cause) {
        super(cause);
    }
}
