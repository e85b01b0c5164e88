/* Stand-in for the security platform's subject helpers, on javax.security.auth.Subject. */
package oracle.security.jps.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public final class SubjectUtil {

    private SubjectUtil() {
    }

    /** The subject the current code runs as (see {@link #executeAs}), or null when none. */
    @SuppressWarnings("removal")
    public static Subject getCurrentSubject() {
        return Subject.getSubject(AccessController.getContext());
    }

    /** Runs the action as the subject. */
    public static <T> T executeAs(Subject subject, PrivilegedExceptionAction<T> action)
            throws PrivilegedActionException {
        return Subject.doAs(subject, action);
    }

    /** Runs the action as the subject. */
    public static <T> T executeAs(Subject subject, PrivilegedAction<T> action) {
        return Subject.doAs(subject, action);
    }
}
