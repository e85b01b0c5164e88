/* Stand-in for the security platform's subject helpers, on javax.security.auth.Subject. */
package oracle.security.jps.util;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class SubjectUtil {

    private SubjectUtil() {
    }

    /** The subject the current code runs as, or null when none. */
    @SuppressWarnings("removal")
    public static Subject getCurrentSubject() {
        return Subject.getSubject(AccessController.getContext());
    }
}
