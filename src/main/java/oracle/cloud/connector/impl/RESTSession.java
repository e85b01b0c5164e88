package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.SessionManager;

/**
 * Session for REST connections. It keeps the session manager that created it, so that an
 * expired session can be established again, and checks token expiry.
 * <p/>
 * The lookup id of the connection's security context serves as the session id.
 */
public class RESTSession extends DefaultSession {

    /**
     * Null until setSessionManager is called; nothing in this class requires it to be set.
     */
    private SessionManager sessionManager;

    public RESTSession(String sessionID) {
        super(sessionID);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Tells whether a session is still within its lifetime.
     *
     * @param establishedTimeInSeconds the time the session was established, in seconds since the
     *                                 epoch.
     * @param expiryInSeconds          the lifetime of the session (e.g. a token's expires_in), in
     *                                 seconds.
     * @return true while the current time is before established time plus lifetime; a lifetime of
     *         zero or less means the session has expired.
     */
    public boolean verifySessionValidity(long establishedTimeInSeconds, long expiryInSeconds) {
        // Milliseconds cut down to whole seconds to match the units of both arguments.
        long nowInSeconds = System.currentTimeMillis() / 1000;
        // For example, established at 1000 with a lifetime of 3600, the session stays valid while
        // now is 4599 or earlier.
        return nowInSeconds < (establishedTimeInSeconds + expiryInSeconds);
    }
}
