package oracle.cloud.connector.api;

import java.util.Map;

/**
 * Supplies the credentials used to authenticate against a cloud application.
 */
public interface AuthenticationManager {

    /**
     * Returns the credentials, for example the "username" and "password" entries.
     */
    Map<String, String> getAuthenticationProperties();

    /**
     * Drops cached credentials so that the next call reads them again.
     */
    void reset();
}
