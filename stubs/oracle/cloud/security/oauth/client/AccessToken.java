/* Stand-in for the OAuth client's access token: the token endpoint's reply, its lifetime and how it is used on requests. */
package oracle.cloud.security.oauth.client;

import java.io.Serializable;

public class AccessToken implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How a token is put on a request when nothing else is configured. */
    public static final String DEFAULT_USAGE = "-H Authorization: ${token_type} ${access_token}";

    private final String accessToken;
    private final String tokenType;
    private String refreshToken;
    private final long expiresAt;
    private String accessTokenUsage = DEFAULT_USAGE;
    private String authContextId;

    /**
     * @param accessToken the token
     * @param tokenType its type (null: "Bearer")
     * @param expiresIn its lifetime in seconds from now (null: no known expiry)
     * @param refreshToken the refresh token, or null
     * @param scope the granted scope, or null (not kept)
     */
    public AccessToken(String accessToken, String tokenType, Long expiresIn, String refreshToken, String scope) {
        this.accessToken = accessToken;
        this.tokenType = tokenType == null || tokenType.isEmpty() || "bearer".equalsIgnoreCase(tokenType)
                ? "Bearer" : tokenType;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresIn == null ? -1L : System.currentTimeMillis() + expiresIn.longValue() * 1000L;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /** True while there is a token and it has not expired. */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty()
                && (expiresAt < 0 || System.currentTimeMillis() < expiresAt);
    }

    /**
     * How the token goes on a request: "-H Name: value" entries (headers) or "?name=value&..." (query
     * parameters), with ${access_token} and ${token_type} filled in.
     */
    public String getAccessTokenUsage() {
        return accessTokenUsage;
    }

    public void setAccessTokenUsage(String accessTokenUsage) {
        this.accessTokenUsage = accessTokenUsage == null || accessTokenUsage.trim().isEmpty()
                ? DEFAULT_USAGE : accessTokenUsage.trim();
    }

    /** The lookup id of the auth context the token belongs to, or null. */
    public String getAuthContextId() {
        return authContextId;
    }

    public void setAuthContextId(String authContextId) {
        this.authContextId = authContextId;
    }

    @Override
    public String toString() {
        return "AccessToken[type=" + tokenType + ", valid=" + isValid() + ", context=" + authContextId + "]";
    }
}
