package oracle.cloud.connector.api;

import java.util.Set;

/**
 * A session established with a cloud application, with properties kept for its lifetime.
 */
public interface Session {

    Object getSessionProperty(String property);

    void setSessionProperty(String propertyKey, Object propertyValue);

    Set<String> getSessionPropertyKeys();

    /**
     * The check can itself fail with CloudInvocationException, which is not the same as a false
     * result; renew() is the way back from invalid.
     */
    boolean isValid() throws CloudInvocationException;

    /**
     * Makes the session usable again after it has become invalid.
     */
    void renew() throws CloudInvocationException;
}
