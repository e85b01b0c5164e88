/* Stand-in for the old HTTP client's module exception: raised when a request cannot be handled (too many authentication retries). */
package HTTPClient;

public class ModuleException extends Exception {
    private static final long serialVersionUID = 1L;

    public ModuleException(String message) {
        super(message);
    }
}
