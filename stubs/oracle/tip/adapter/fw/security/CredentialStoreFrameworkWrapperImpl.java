/*
 * Stand-in for the host's credential store: an in-memory map shared by all instances. The host
 * (or a test) fills it with storeCredentials; at first use it reads the properties file named by
 * the system property credential.store.file, whose lines are map/key/name=value.
 */
package oracle.tip.adapter.fw.security;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

public class CredentialStoreFrameworkWrapperImpl implements CredentialStoreFrameworkWrapper {

    private static final Map<String, Map<String, String>> STORE = load(System.getProperty("credential.store.file"));

    private static String id(String mapName, String key) {
        return mapName + "\u0000" + key;
    }

    /** The credentials of the file's lines map/key/name=value (none without a file). */
    private static Map<String, Map<String, String>> load(String file) {
        Map<String, Map<String, String>> store = new ConcurrentHashMap<String, Map<String, String>>();
        if (file != null) {
            Properties lines = new Properties();
            try (Reader in = Files.newBufferedReader(Paths.get(file))) {
                lines.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String line : lines.stringPropertyNames()) {
                String[] mapKeyName = line.split("/", 3);
                store.computeIfAbsent(id(mapKeyName[0], mapKeyName[1]), k -> new HashMap<String, String>())
                    .put(mapKeyName[2], lines.getProperty(line));
            }
        }
        return store;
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
