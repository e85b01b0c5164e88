/* Stand-in for the OAuth client's helpers: token usage parsing, form encoding and reading token endpoint replies. */
package oracle.cloud.security.oauth.client.util;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.cloud.connectivity.NVPair;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.context.AuthContext;

public final class OAuthUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OAuthUtil() {
    }

    /** "a=1&b=${access_token}" -> [a=1, b=${access_token}] (values are taken as written). */
    public static List<NVPair> getQueryParamsAsList(String query) {
        List<NVPair> list = new ArrayList<NVPair>();
        if (query == null) {
            return list;
        }
        for (String part : query.split("&")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = (eq < 0 ? part : part.substring(0, eq)).trim();
            String value = eq < 0 ? "" : part.substring(eq + 1).trim();
            list.add(new NVPair(name, value));
        }
        return list;
    }

    /** "Name: value" -> (Name, value). */
    public static NVPair getHeaderAsNVPair(String header) {
        if (header == null || header.indexOf(':') <= 0) {
            throw new IllegalArgumentException("Not a header of the form 'Name: value': " + header);
        }
        int colon = header.indexOf(':');
        return new NVPair(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
    }

    /** Replaces every occurrence of the literal text target in source by replacement (null: ""). */
    public static String replaceAll(String target, String source, String replacement) {
        if (source == null || target == null || target.isEmpty()) {
            return source;
        }
        return source.replace(target, replacement == null ? "" : replacement);
    }

    /** True for the standard two legged policies (client credentials, resource owner password). */
    public static boolean isBasicTwoLeggedSecurityPolicy(String securityPolicy, String pluginId) {
        return AuthContext.FlowType.OAUTH_CLIENT_CREDENTIALS.name().equals(securityPolicy)
                || AuthContext.FlowType.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.name().equals(securityPolicy);
    }

    public static String urlEncode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** name=value&... with form encoding; null values are left out. */
    public static String formEncode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    /** The fields of a JSON object or of a form-encoded body. */
    private static Map<String, Object> parseTokenResponse(String body) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        if (body == null || body.trim().isEmpty()) {
            return fields;
        }
        String b = body.trim();
        if (b.startsWith("{")) {
            JsonNode node = MAPPER.readTree(b);
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode v = e.getValue();
                fields.put(e.getKey(), v.isValueNode() ? (v.isNull() ? null : v.asText()) : v.toString());
            }
        } else {
            for (String part : b.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /**
     * Reads a token endpoint reply (RFC 6749 section 5.1: access_token, token_type, expires_in, refresh_token,
     * scope).
     *
     * @throws IOException when the reply is an error (section 5.2) or has no access token
     */
    public static AccessToken parseAccessToken(String body) throws IOException {
        Map<String, Object> f = parseTokenResponse(body);
        if (f.get("error") != null) {
            throw new IOException("Token endpoint error: " + f.get("error")
                    + (f.get("error_description") != null ? " - " + f.get("error_description") : ""));
        }
        String token = str(f.get("access_token"));
        if (token == null) {
            token = str(f.get("accessToken"));
        }
        if (token == null) {
            throw new IOException("The token endpoint's reply has no access_token");
        }
        Long expiresIn = null;
        String exp = str(f.get("expires_in"));
        if (exp != null) {
            try {
                expiresIn = Long.valueOf(exp.trim());
            } catch (NumberFormatException ignore) {
                // no usable lifetime
            }
        }
        return new AccessToken(token, str(f.get("token_type")), expiresIn, str(f.get("refresh_token")),
                str(f.get("scope")));
    }

    private static String str(Object o) {
        return o == null || o.toString().isEmpty() ? null : o.toString();
    }
}
