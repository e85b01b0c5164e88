/*
 * Stand-in for the host's source of an executor that runs actions as the administrative (default)
 * identity. The host sets that identity with setAdminSubject; without one there is no executor.
 */
package oracle.tip.adapter.cloud;

import javax.security.auth.Subject;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.security.jps.runtime.ActionExecutor;

public final class AdminExecutor {

    private static volatile Subject adminSubject;

    private AdminExecutor() {
    }

    /** Sets the identity that admin actions run as; null removes it. */
    public static void setAdminSubject(Subject subject) {
        adminSubject = subject;
    }

    /** An executor running as the admin identity, or null when none is set. */
    public static ActionExecutor getAdminActionExecutor(CloudAdapterLoggingService logger) {
        Subject subject = adminSubject;
        if (subject == null) {
            if (logger != null) {
                logger.logWarning("No administrative identity is configured; actions cannot run as the default user");
            }
            return null;
        }
        return new ActionExecutor(subject);
    }
}
