/* Stand-in for the application server's module lifecycle exception. */
package weblogic.application;

/**
 * Thrown by a {@link Module} lifecycle step that fails.
 */
public class ModuleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(Throwable cause) {
        super(cause);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
