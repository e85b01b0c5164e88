/* Stand-in for the host's credential store access: credentials are name/value maps found by map name and key. */
package oracle.tip.adapter.api;

import java.util.Map;

public interface CredentialStoreFrameworkWrapper {

    /**
     * The credentials stored under the map name and key, or null when there are none.
     * @throws Exception when the store cannot be read
     */
    Map<String, String> getCSFCredentials(String mapName, String key) throws Exception;

    /**
     * As getCSFCredentials(mapName, key); when reload is true the store is re-read first, and when
     * copy is true the caller gets its own copy of the entries.
     */
    Map<String, String> getCSFCredentials(String mapName, String key, boolean reload, boolean copy) throws Exception;

    /** Re-reads the store. */
    void reloadCredentials();
}
