package oracle.cloud.connector.api;

/**
 * Establishes sessions with a cloud application. {@link #initialize(CloudInvocationContext)} is
 * called before {@link #establishSession()}.
 */
public interface SessionManager {

    void initialize(CloudInvocationContext context) throws CloudInvocationException;

    /**
     * Depends on the context given to initialize; failure is reported as CloudInvocationException.
     */
    Session establishSession() throws CloudInvocationException;

    /**
     * Returns true if one session is shared by all invocations.
     */
    boolean isGlobal();

    /**
     * Returns the prefix of the key under which sessions are kept, or null for none.
     */
    String getSessionKeyPrefix() throws CloudInvocationException;
}
