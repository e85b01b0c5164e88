/*
 * Stand-in for the OAuth client's security provider: knows, from an auth context, how to ask the token endpoint
 * for a token (the grant's request, RFC 6749 sections 4.3, 4.4, 6) and how to read the reply.
 */
package oracle.cloud.security.oauth.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

public class OAuthSecurityProvider {

    /** The grant a provider uses to obtain a new token. */
    public static class GrantTypeDefinition {
        public final GrantType grantType;

        GrantTypeDefinition(GrantType grantType) {
            this.grantType = grantType;
        }
    }

    /** A token request ready to send. */
    public static class TokenRequest {
        public String method = "POST";
        public String url;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body;
    }

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AuthContext authContext;

    public OAuthSecurityProvider(AuthContext authContext) {
        this.authContext = authContext;
    }

    public AuthContext getAuthContext() {
        return authContext;
    }

    public GrantTypeDefinition getGrantTypeDefinition() {
        return new GrantTypeDefinition(authContext.getAuthFlow().getGrantType());
    }

    /** The token usage configured for the context (default: Authorization header). */
    public String getAccessTokenUsage(Map<String, String> overrides) {
        String usage = AuthContext.get(merge(overrides, null), AuthContext.TOKEN_USAGE);
        return usage == null ? AccessToken.DEFAULT_USAGE : usage;
    }

    /** True when a refresh request can be built (a token endpoint is known). */
    public boolean canRefresh(Map<String, String> overrides) {
        return AuthContext.get(merge(overrides, null), AuthContext.TOKEN_URI) != null;
    }

    /**
     * The request for a new token with the flow's grant.
     *
     * @param overrides settings that take precedence over the context's (e.g. the connection's present
     *            properties), or null
     * @param additionalParameters further parameters for the request (e.g. "code" for the authorization code
     *            grant), or null
     */
    public TokenRequest createTokenRequest(Map<String, String> overrides, Map<String, String> additionalParameters)
            throws IOException {
        return tokenRequest(authContext.getAuthFlow().getGrantType(), merge(overrides, additionalParameters),
                additionalParameters);
    }

    /** The request that exchanges the refresh token for a new token (RFC 6749 section 6). */
    public TokenRequest createRefreshRequest(String refreshToken, Map<String, String> overrides) throws IOException {
        Map<String, String> extra = new LinkedHashMap<String, String>();
        extra.put("refresh_token", refreshToken);
        return tokenRequest(GrantType.REFRESH_TOKEN, merge(overrides, extra), extra);
    }

    /** The standard request for the grant; the additional parameters, if any, are sent as given. */
    private TokenRequest tokenRequest(GrantType grant, Map<String, String> p, Map<String, String> additionalParameters)
            throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("grant_type", grant.getValue());
        switch (grant) {
        case PASSWORD:
            params.put("username", require(p, "user name", AuthContext.USERNAME));
            params.put("password", require(p, "password", AuthContext.PASSWORD));
            break;
        case REFRESH_TOKEN:
            params.put("refresh_token", require(p, "refresh token", AuthContext.REFRESH_TOKEN));
            break;
        case JWT_BEARER:
            params.put("assertion", require(p, "assertion", "assertion"));
            break;
        default:
            break;
        }
        params.put("scope", AuthContext.get(p, AuthContext.SCOPE));
        if (additionalParameters != null) {
            params.putAll(additionalParameters);
        }
        return standardRequest(p, params);
    }

    /** Reads the token endpoint's reply. */
    public AccessToken createAccessToken(OAuthHttpClient.Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("The token endpoint answered HTTP " + response.getStatus() + ": "
                    + abbreviate(response.getBody()));
        }
        return OAuthUtil.parseAccessToken(response.getBody());
    }

    private TokenRequest standardRequest(Map<String, String> p, Map<String, String> params) throws IOException {
        TokenRequest req = new TokenRequest();
        req.url = require(p, "token endpoint", AuthContext.TOKEN_URI);
        String clientId = AuthContext.get(p, AuthContext.CLIENT_ID);
        String clientSecret = AuthContext.get(p, AuthContext.CLIENT_SECRET);
        if (clientId != null) {
            if (clientSecret != null) {
                req.headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)));
            } else {
                params.put("client_id", clientId);
                params.put("client_secret", clientSecret);
            }
        }
        String contentType = AuthContext.get(p, AuthContext.CONTENT_TYPE);
        if (contentType != null && contentType.toLowerCase().startsWith("application/json")) {
            Map<String, String> json = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    json.put(e.getKey(), e.getValue());
                }
            }
            try {
                req.body = MAPPER.writeValueAsBytes(json);
            } catch (JsonProcessingException e) {
                throw new IOException(e);
            }
            req.headers.put("Content-Type", contentType);
        } else {
            req.body = OAuthUtil.formEncode(params).getBytes(StandardCharsets.UTF_8);
            req.headers.put("Content-Type", FORM);
        }
        return req;
    }

    private Map<String, String> merge(Map<String, String> overrides, Map<String, String> extra) {
        Map<String, String> m = new LinkedHashMap<String, String>(authContext.getProperties());
        if (overrides != null) {
            for (Map.Entry<String, String> e : overrides.entrySet()) {
                if (e.getValue() != null && !e.getValue().isEmpty()) {
                    m.put(e.getKey(), e.getValue());
                }
            }
        }
        if (extra != null) {
            m.putAll(extra);
        }
        return m;
    }

    private static String require(Map<String, String> p, String what, String... names) {
        String v = AuthContext.get(p, names);
        if (v == null) {
            throw new IllegalStateException("The OAuth settings have no " + what + " (" + String.join("/", names) + ")");
        }
        return v;
    }

    private static String abbreviate(String s) {
        return s == null ? "" : s.length() > 500 ? s.substring(0, 500) + "..." : s;
    }
}
