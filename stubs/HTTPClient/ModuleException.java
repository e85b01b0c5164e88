/* Stand-in for the old HTTP client's module exception: raised when a request cannot be handled (e.g. too many redirects or authentication retries). */
package HTTPClient;

public class ModuleException extends Exception {
    private static final long serialVersionUID = 1L;

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
