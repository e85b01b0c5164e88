/*
 * Stand-in for the OAuth client's security provider: knows, from an auth context, how to ask the token endpoint
 * for a token (the grant's request, RFC 6749 sections 4.1.3, 4.3, 4.4, 6, or a configured curl-like request) and
 * how to read the reply.
 */
package oracle.cloud.security.oauth.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)}");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Template variables that stand for a setting, with the setting's names. */
    private static final Map<String, String[]> VARIABLES = Map.of(
            "client_id", AuthContext.CLIENT_ID,
            "client_secret", AuthContext.CLIENT_SECRET,
            "username", AuthContext.USERNAME,
            "password", AuthContext.PASSWORD,
            "scope", AuthContext.SCOPE,
            "refresh_token", AuthContext.REFRESH_TOKEN,
            "code", AuthContext.AUTH_CODE,
            "redirect_uri", AuthContext.REDIRECT_URI,
            "access_token_uri", AuthContext.TOKEN_URI);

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

    /** True when a refresh request can be built (a token endpoint or a refresh request template is known). */
    public boolean canRefresh(Map<String, String> overrides) {
        Map<String, String> p = merge(overrides, null);
        return AuthContext.get(p, AuthContext.REFRESH_REQUEST) != null || AuthContext.get(p, AuthContext.TOKEN_URI) != null;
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
        return tokenRequest(AuthContext.TOKEN_REQUEST, authContext.getAuthFlow().getGrantType(),
                merge(overrides, additionalParameters), additionalParameters);
    }

    /** The request that exchanges the refresh token for a new token (RFC 6749 section 6). */
    public TokenRequest createRefreshRequest(String refreshToken, Map<String, String> overrides) throws IOException {
        Map<String, String> extra = new LinkedHashMap<String, String>();
        extra.put("refresh_token", refreshToken);
        return tokenRequest(AuthContext.REFRESH_REQUEST, GrantType.REFRESH_TOKEN, merge(overrides, extra), extra);
    }

    /**
     * The configured template's request (under templateNames), else the standard one for the grant; the
     * additional parameters, if any, are sent as given.
     */
    private TokenRequest tokenRequest(String[] templateNames, GrantType grant, Map<String, String> p,
            Map<String, String> additionalParameters) throws IOException {
        String template = AuthContext.get(p, templateNames);
        if (template != null) {
            return fromTemplate(template, p);
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("grant_type", grant.getValue());
        switch (grant) {
        case PASSWORD:
            params.put("username", require(p, "user name", AuthContext.USERNAME));
            params.put("password", require(p, "password", AuthContext.PASSWORD));
            break;
        case AUTHORIZATION:
            params.put("code", require(p, "authorization code (the resource owner must authorize first)",
                    AuthContext.AUTH_CODE));
            params.put("redirect_uri", AuthContext.get(p, AuthContext.REDIRECT_URI));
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
        boolean post = "client_secret_post".equalsIgnoreCase(AuthContext.get(p, AuthContext.CLIENT_AUTH));
        if (clientId != null) {
            if (clientSecret != null && !post) {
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

    /**
     * A request from a curl-like template: {@code [curl] [-X METHOD] URL [-H 'Name: value']... [-d 'body' | --data-urlencode 'name=value']...
     * [-u user:password]}, with ${name} filled in from the settings (client_id, client_secret, username, password,
     * scope, refresh_token, code, redirect_uri, or any property name).
     */
    private TokenRequest fromTemplate(String template, Map<String, String> p) throws IOException {
        TokenRequest req = new TokenRequest();
        List<String> data = new ArrayList<String>();
        String method = null;
        List<String> tokens = tokenize(template);
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
            if ("curl".equals(t)) {
                continue;
            } else if (t.equals("-X") || t.equals("--request")) {
                method = fill(next, p);
                i++;
            } else if (t.equals("-H") || t.equals("--header")) {
                String h = fill(next, p);
                int colon = h == null ? -1 : h.indexOf(':');
                if (colon > 0) {
                    req.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                i++;
            } else if (t.equals("--data-urlencode")) {
                String d = fill(next, p);
                int eq = d == null ? -1 : d.indexOf('=');
                data.add(eq < 0 ? OAuthUtil.urlEncode(d) : d.substring(0, eq + 1) + OAuthUtil.urlEncode(d.substring(eq + 1)));
                i++;
            } else if (t.equals("-d") || t.startsWith("--data")) {
                data.add(fill(next, p));
                i++;
            } else if (t.equals("-u") || t.equals("--user")) {
                req.headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        fill(next, p).getBytes(StandardCharsets.UTF_8)));
                i++;
            } else if (t.equals("--url")) {
                req.url = fill(next, p);
                i++;
            } else if (!t.startsWith("-") && req.url == null) {
                req.url = fill(t, p);
            }
        }
        if (req.url == null) {
            throw new IOException("The token request template has no URL: " + template);
        }
        if (!data.isEmpty()) {
            req.body = String.join("&", data).getBytes(StandardCharsets.UTF_8);
            boolean hasType = false;
            for (String h : req.headers.keySet()) {
                hasType |= h.equalsIgnoreCase("Content-Type");
            }
            if (!hasType) {
                req.headers.put("Content-Type", FORM);
            }
        }
        req.method = method != null ? method : (req.body != null ? "POST" : "GET");
        return req;
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean inToken = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else if (c == '\\' && quote == '"' && i + 1 < s.length()) {
                    cur.append(s.charAt(++i));
                } else {
                    cur.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inToken = true;
            } else if (Character.isWhitespace(c) || (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '\n')) {
                if (inToken) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    inToken = false;
                }
            } else {
                cur.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            out.add(cur.toString());
        }
        return out;
    }

    private static String fill(String text, Map<String, String> p) {
        if (text == null) {
            return null;
        }
        Matcher m = VAR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = variable(m.group(1).trim(), p);
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String variable(String name, Map<String, String> p) {
        String[] names = VARIABLES.get(name);
        return names != null ? AuthContext.get(p, names) : p.get(name);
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
