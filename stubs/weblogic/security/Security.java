/* Stand-in for the application server's security helper: runs an action as a JAAS subject. */
package weblogic.security;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Security helpers.
 */
public final class Security {

    private Security() {
    }

    /**
     * Runs the action with the given subject as the current one; an exception thrown by the
     * action arrives wrapped in a PrivilegedActionException.
     */
    @SuppressWarnings("removal")
    public static <T> T runAs(Subject subject, PrivilegedExceptionAction<T> action)
        throws PrivilegedActionException {
        return Subject.doAs(subject, action);
    }
}
