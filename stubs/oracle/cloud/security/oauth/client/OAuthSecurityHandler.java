/* Stand-in for the OAuth client's security handler: obtains and refreshes access tokens for a security provider. */
package oracle.cloud.security.oauth.client;

import java.util.Map;
import java.util.Properties;

public interface OAuthSecurityHandler {

    void setSecurityProvider(OAuthSecurityProvider securityProvider);

    /** Settings that take precedence over the auth context's (e.g. the connection's present properties). */
    void setProperties(Properties properties);

    /**
     * Obtains a token with the provider's grant.
     *
     * @param forceNew true to always ask the token endpoint; false to return the auth context's token while it is
     *            valid
     * @param additionalParameters further request parameters (e.g. "code"), or null
     */
    AccessToken requestAccessToken(boolean forceNew, Map<String, String> additionalParameters) throws Exception;

    /**
     * Exchanges the token's refresh token for a new token.
     *
     * @param force true to refresh even while the token is valid
     * @param accessToken the token to refresh
     */
    AccessToken refreshAccessToken(boolean force, AccessToken accessToken) throws Exception;

    /** True when the current token can be refreshed (it has a refresh token and the provider can build the request). */
    boolean doRefresh();
}
