/* Stand-in for the web-services policy framework's scenario helpers. */
package oracle.wsm.security.policy.scenario.util;

import javax.security.auth.Subject;

import oracle.wsm.security.SecurityException;

public final class ScenarioUtils {

    private ScenarioUtils() {
    }

    /**
     * The subject in the application server's form. Here both forms are the same JDK subject, so it is returned
     * as it is.
     */
    public static Subject getWebLogicSubject(Subject subject) throws SecurityException {
        if (subject == null) {
            throw new SecurityException("No subject given");
        }
        return subject;
    }
}
