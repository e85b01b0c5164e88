/* Stand-in for the application server's lifecycle step failure. */
package weblogic.application.utils;

/**
 * Wraps the exception thrown by a {@link StateChange} step; it is available as the cause.
 */
public class StateChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    public StateChangeException(Throwable cause) {
        super(cause);
    }
}
