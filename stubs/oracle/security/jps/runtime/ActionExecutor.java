/* Stand-in for the security platform's action executor: runs actions as a fixed subject. */
package oracle.security.jps.runtime;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public class ActionExecutor {

    private final Subject subject;

    /** @param subject the subject the actions run as (null: the caller's own identity) */
    public ActionExecutor(Subject subject) {
        this.subject = subject;
    }

    public Subject getSubject() {
        return subject;
    }

    /** Runs the action as this executor's subject; an exception of the action is thrown as it is. */
    public <T> T execute(PrivilegedExceptionAction<T> action) throws Exception {
        if (subject == null) {
            return action.run();
        }
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /** Runs the action as this executor's subject. */
    public <T> T execute(PrivilegedAction<T> action) {
        if (subject == null) {
            return action.run();
        }
        return Subject.doAs(subject, action);
    }

    @Override
    public String toString() {
        return "ActionExecutor[" + subject + "]";
    }
}
