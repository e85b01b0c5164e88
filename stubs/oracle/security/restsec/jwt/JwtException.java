/* Stand-in for the REST security kit's JWT exception: a token cannot be parsed, built or verified. */
package oracle.security.restsec.jwt;

public class JwtException extends Exception {
    private static final long serialVersionUID = 1L;

    public JwtException(String message) {
        super(message);
    }

    public JwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
