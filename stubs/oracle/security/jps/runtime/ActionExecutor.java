/* Stand-in for the security platform's action executor: runs actions as a fixed subject. */
package oracle.security.jps.runtime;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public class ActionExecutor {

    private final Subject subject;

    /** @param subject the subject the actions run as */
    public ActionExecutor(Subject subject) {
        this.subject = subject;
    }

    /** Runs the action as this executor's subject; an exception of the action is thrown as it is. */
    public <T> T execute(PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    @Override
    public String toString() {
        return "ActionExecutor[" + subject + "]";
    }
}
