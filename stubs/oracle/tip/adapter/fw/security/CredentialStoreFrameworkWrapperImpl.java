/*
 * Stand-in for the host's credential store: an in-memory map shared by all instances. The host
 * (or a test) fills it with storeCredentials.
 */
package oracle.tip.adapter.fw.security;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

public class CredentialStoreFrameworkWrapperImpl implements CredentialStoreFrameworkWrapper {

    private static final Map<String, Map<String, String>> STORE = new ConcurrentHashMap<String, Map<String, String>>();

    private static String id(String mapName, String key) {
        return mapName + "\u0000" + key;
    }

    /** Stores (a copy of) the credentials under the map name and key; null credentials remove the entry. */
    public static void storeCredentials(String mapName, String key, Map<String, String> credentials) {
        if (credentials == null) {
            STORE.remove(id(mapName, key));
        } else {
            STORE.put(id(mapName, key), new HashMap<String, String>(credentials));
        }
    }

    public Map<String, String> getCSFCredentials(String mapName, String key) {
        return getCSFCredentials(mapName, key, false, false);
    }

    public Map<String, String> getCSFCredentials(String mapName, String key, boolean reload, boolean copy) {
        if (reload) {
            reloadCredentials();
        }
        Map<String, String> credentials = STORE.get(id(mapName, key));
        if (credentials == null) {
            return null;
        }
        return copy ? new HashMap<String, String>(credentials) : credentials;
    }

    /** Nothing to re-read: the map is the store. */
    public void reloadCredentials() {
    }
}
