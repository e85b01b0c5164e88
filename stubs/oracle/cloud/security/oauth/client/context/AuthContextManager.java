/*
 * Stand-in for the OAuth client's auth context manager: creates auth contexts, keeps them by lookup id (in memory,
 * per JVM) and stores new access tokens in them.
 */
package oracle.cloud.security.oauth.client.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.security.oauth.client.AccessToken;

public class AuthContextManager {

    private static final Map<String, AuthContext> STORE = new ConcurrentHashMap<String, AuthContext>();
    private static final AuthContextManager DEFAULT = new AuthContextManager(null);

    private final AuthContext boundContext;

    protected AuthContextManager(AuthContext boundContext) {
        this.boundContext = boundContext;
    }

    public static AuthContextManager getDefaultAuthContextManager() {
        return DEFAULT;
    }

    /** A manager whose {@link #update(AccessToken)} stores tokens in the given context. */
    public static AuthContextManager getDefaultAuthContextManager(AuthContext authContext) {
        return authContext == null ? DEFAULT : new AuthContextManager(authContext);
    }

    /** The context kept under the lookup id, or null. */
    public AuthContext lookupAuthContext(String lookupId) {
        return lookupId == null ? null : STORE.get(lookupId);
    }

    /** A new context from the properties (see {@link AuthContext#create(Map)}); it is kept only once persisted. */
    public AuthContext createAuthContext(Map<String, String> properties) {
        return AuthContext.create(properties);
    }

    /** Keeps the context under its lookup id, replacing any earlier one. */
    public void persist(AuthContext authContext) {
        STORE.put(authContext.getId(), authContext);
    }

    public AuthContext remove(String lookupId) {
        return STORE.remove(lookupId);
    }

    /**
     * Stores the token in its auth context: the context this manager is bound to, else the kept context named by
     * the token's auth context id.
     */
    public void update(AccessToken accessToken) {
        AuthContext target = boundContext != null ? boundContext : lookupAuthContext(accessToken.getAuthContextId());
        if (target == null) {
            throw new IllegalStateException("No auth context found for the access token (context id "
                    + accessToken.getAuthContextId() + ")");
        }
        accessToken.setAuthContextId(target.getId());
        target.getAuthFlow().setAccessToken(accessToken);
    }
}
