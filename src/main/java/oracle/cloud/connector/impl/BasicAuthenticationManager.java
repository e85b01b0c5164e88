/*
 * Supplies a username and password for basic authentication, resolving them lazily and caching the
 * result until reset. A backup map is consulted first and used only when it holds both values.
 * Otherwise, if a credential store wrapper was given, the credentials come from that store under
 * the key and map name. The constructor resolves once straight away and logs the outcome. reset
 * clears the cache and, in an on-premises context, triggers at most one store reload until
 * reloadCredentials re-arms it.
 */
package oracle.cloud.connector.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connector.api.AuthenticationManager;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

/**
 * {@link BasicAuthenticationManager} authentication manager that supplies username and
 * password from a backup store or from existing CSF keys.
 */
public class BasicAuthenticationManager implements AuthenticationManager {

    public final static String USERNAME_PROPERTY = "username";
    public final static String PASSWORD_PROPERTY = "password";

    /**
     * Map name used whenever the constructor receives a null csfMap, so csfMap is never null after
     * construction.
     */
    private static final String DEFAULT_CSF_MAP = "SOA";
    private String csfKey;
    private String csfMap;
    private Map<String, String> backupStore;
    private CredentialStoreFrameworkWrapper csfWrapper;
    private Map<String, String> credentialMap;
    /**
     * True once a store reload has been attempted. While it stays true, reset makes no further
     * reloads; reloadCredentials sets it back to false.
     */
    private AtomicBoolean credentialsReloaded =new AtomicBoolean( );

    /**
     * Constructor
     *
     * @param csfKey credential store key.
     * @param csfMap credential store map.
     */
    public BasicAuthenticationManager(String csfKey, String csfMap) {
        // The wrapper is left null through this constructor and the next, so only the backup store
        // can supply credentials. With this one the resolved map is always empty.
        this(csfKey, csfMap, null);
    }

    /**
     * Constructor
     *
     * @param csfKey      credential store key.
     * @param csfMap      credential store map.
     * @param backupStore backup properties.
     */
    public BasicAuthenticationManager(String csfKey, String csfMap,
                                      Map<String, String> backupStore) {
        this(null, csfKey, csfMap, backupStore);
    }

    /**
     * Constructor
     *
     * @param csfWrapper  credential store wrapper
     * @param csfKey      credential store key.
     * @param csfMap      credential store map.
     * @param backupStore backup properties.
     */
    public BasicAuthenticationManager(CredentialStoreFrameworkWrapper csfWrapper, String csfKey,
                                      String csfMap, Map<String, String> backupStore) {
        this.csfWrapper = csfWrapper;
        this.csfMap = csfMap != null ? csfMap : DEFAULT_CSF_MAP;
        this.backupStore = backupStore;
        this.csfKey = csfKey;
        AuthUtil.logDebug("[BasicAuthenticationManager]csfMap = "+csfMap);
        AuthUtil.logDebug("[BasicAuthenticationManager]csfKey = "+AuthUtil.mask(csfKey));
        Map<String,String> authenticationProperties = getAuthenticationProperties();
        AuthUtil.logDebug("[BasicAuthenticationManager]Credentials:");
        AuthUtil.logDebug(authenticationProperties);

    }

    /**
     * Get the CSF key.
     *
     * @return csf key
     */
    public String getCredentialStoreKey() {
        return this.csfKey;

    }

    /**
     * Get the CSF map name.
     *
     * @return csf map
     */
    public String getCredentialStoreName() {
        return this.csfMap;

    }

    /**
     * A null cache triggers resolution, and the resolved map, even when empty, is kept until
     * reset, so later store changes are not seen. When the store lookup fails it yields null, the
     * cache stays null and the next call tries again.
     */
    @Override
    public Map<String, String> getAuthenticationProperties() {
        if (this.credentialMap == null) {
            credentialMap = new HashMap<>();
            if (backupStore != null) {
                String userName = backupStore.get(USERNAME_PROPERTY);
                String password = backupStore.get(PASSWORD_PROPERTY);
                if (userName != null && password != null) {
                    this.credentialMap.put(USERNAME_PROPERTY, userName);
                    this.credentialMap.put(PASSWORD_PROPERTY, password);
                }
            }

            // The store is asked only when the backup map produced nothing. A backup map holding a
            // username but no password therefore falls through to the store.
            if (csfMap != null && csfKey != null && credentialMap.size() == 0 &&
                    csfWrapper != null) {
                credentialMap = getCSFCredentials();
            }
        }
        return credentialMap;
    }

    /**
     * When on-premises, with a wrapper and no earlier reload, the store is refreshed first. In
     * every case the cache is dropped, so the next getAuthenticationProperties call resolves
     * afresh.
     */
    @Override
    public void reset() {
        if (CommonUtils.isOnPremContext()) {
            AuthUtil.logDebug("[BasicAuthenticationManager reset]csfWrapper reloadCredentials = "+csfWrapper);
            if (csfWrapper != null && !credentialsReloaded.get()) {
                reloadCSFCredentials();
            }

        }
        credentialMap = null;
    }
    public void reloadCredentials()
    {
        credentialsReloaded.set( false );
    }
    /**
     * Refresh errors are logged, not thrown. The flag is set even when the refresh failed or the
     * key or map was missing, so the wrapper's reloadCredentials still runs. reset will not retry
     * until the flag is cleared.
     */
    private void reloadCSFCredentials() {
        try {
            if (!credentialsReloaded.get()) {
                AuthUtil.logDebug("[BasicAuthenticationManager reloadCSFCredentials]csfWrapper = "+csfWrapper);
                String key = this.getCredentialStoreKey();
                String map = this.getCredentialStoreName();
                boolean isKey = !CommonUtils.isNull(key);
                boolean isMap = !CommonUtils.isNull(map);
                if (isKey && isMap) {
                    try {
                        oracle.tip.adapter.cloud.CloudAdapterUtil.refreshCSFCred(key, map);
                    } catch (Exception e) {
                        AuthUtil.logError("Failed to refresh credentials for csfKey: "+AuthUtil.mask(key)+
                                " csfMap: "+map+": "+e.getMessage());
                    }
                } else {
                    AuthUtil.logError("Unable to refresh credentials for csfKey: "+AuthUtil.mask(key)+
                            " csfMap: "+map);
                }
                credentialsReloaded.set( true );
                csfWrapper.reloadCredentials();
            }

        } catch (Exception e) {
            AuthUtil.logError("Failed to refresh or reload CSF"+e.getMessage());
        }
    }
    /**
     * Returns null rather than throwing when the wrapper lookup fails, after logging the message.
     */
    private Map<String, String> getCSFCredentials() {
        try {
            AuthUtil.logDebug("[BasicAuthenticationManager getCSFCredentials]csfWrapper = "+csfWrapper);
           return  csfWrapper.getCSFCredentials(csfMap,csfKey);
        } catch (Exception e) {
            AuthUtil.logError("Failed to getCSFCredentials: "+e.getMessage());
        }
        return null;
    }

    /**
     * Both getters resolve credentials if the cache is empty and then read from the cached map.
     */
    public String getUsername() {
        Map<String, String> credentials = getAuthenticationProperties();
        return credentials.get(USERNAME_PROPERTY);
    }

    public String getPassword() {
        Map<String, String> credentials = getAuthenticationProperties();
        return credentials.get(PASSWORD_PROPERTY);

    }
}
