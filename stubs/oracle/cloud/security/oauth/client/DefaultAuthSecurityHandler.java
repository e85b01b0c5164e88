/* Stand-in for the OAuth client's default security handler: sends the provider's token requests with an OAuthHttpClient. */
package oracle.cloud.security.oauth.client;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.security.oauth.client.context.AuthContext;

public class DefaultAuthSecurityHandler implements OAuthSecurityHandler {

    private static final Logger LOGGER = Logger.getLogger(DefaultAuthSecurityHandler.class.getName());

    private OAuthSecurityProvider securityProvider;
    private OAuthHttpClient oauthClient = OAuthHttpClient.getDefault();
    private final Map<String, String> overrides = new LinkedHashMap<String, String>();

    @Override
    public void setSecurityProvider(OAuthSecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    /** The client that sends the token requests. */
    public void setOauthClient(OAuthHttpClient oauthClient) {
        this.oauthClient = oauthClient;
    }

    @Override
    public void setProperties(Properties properties) {
        overrides.clear();
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                overrides.put(name, properties.getProperty(name));
            }
        }
    }

    @Override
    public AccessToken requestAccessToken(boolean forceNew, Map<String, String> additionalParameters)
            throws Exception {
        if (!forceNew) {
            AccessToken current = securityProvider.getAuthContext().getAuthFlow().getAccessToken();
            if (current != null && current.isValid()) {
                return current;
            }
        }
        return send(securityProvider.createTokenRequest(overrides, additionalParameters), null);
    }

    @Override
    public AccessToken refreshAccessToken(boolean force, AccessToken accessToken) throws Exception {
        if (!force && accessToken != null && accessToken.isValid()) {
            return accessToken;
        }
        String refreshToken = accessToken == null ? null : accessToken.getRefreshToken();
        if (refreshToken == null) {
            AccessToken current = securityProvider.getAuthContext().getAuthFlow().getAccessToken();
            refreshToken = current == null ? null : current.getRefreshToken();
        }
        boolean twoLegged = !(securityProvider.getAuthContext().getAuthFlow() instanceof AuthContext.ThreeLegged);
        if (refreshToken == null) {
            if (twoLegged) {
                return requestAccessToken(true, null);
            }
            throw new IllegalStateException("No refresh token is available; the resource owner must authorize again");
        }
        try {
            return send(securityProvider.createRefreshRequest(refreshToken, overrides), refreshToken);
        } catch (IOException e) {
            if (!twoLegged) {
                throw e;
            }
            // A refused refresh token: a two legged flow can simply obtain a new token.
            LOGGER.log(Level.FINE, "Refreshing the access token failed, requesting a new one: " + e.getMessage());
            return requestAccessToken(true, null);
        }
    }

    @Override
    public boolean doRefresh() {
        AccessToken current = securityProvider.getAuthContext().getAuthFlow().getAccessToken();
        return current != null && current.getRefreshToken() != null && securityProvider.canRefresh(overrides);
    }

    private AccessToken send(OAuthSecurityProvider.TokenRequest req, String previousRefreshToken) throws IOException {
        LOGGER.log(Level.FINE, "Requesting an access token from " + req.url);
        OAuthHttpClient.Response resp = oauthClient.send(req.method, req.url, req.headers, req.body);
        AccessToken token = securityProvider.createAccessToken(resp);
        if (token.getRefreshToken() == null && previousRefreshToken != null) {
            token.setRefreshToken(previousRefreshToken);
        }
        token.setAccessTokenUsage(securityProvider.getAccessTokenUsage(overrides));
        token.setAuthContextId(securityProvider.getAuthContext().getId());
        return token;
    }
}
