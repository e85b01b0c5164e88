/*
 * Stand-in for the OAuth client's auth context: the settings of one connection's OAuth flow (token endpoint,
 * client, grant, token usage), keyed by a lookup id, and the flow that holds the current access token.
 */
package oracle.cloud.security.oauth.client.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.GrantType;

public class AuthContext {

    /** The flows (security policies) an auth context can drive. */
    public enum FlowType {
        OAUTH_CLIENT_CREDENTIALS,
        OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS,
        OAUTH_AUTHORIZATION_CODE_CREDENTIALS,
        CUSTOM_TWO_LEGGED,
        CUSTOM_THREE_LEGGED,
        /** A flow defined by the adapter plugin's security provider. */
        EXTENSIBLE;

        /** The flow type of that name, or null. */
        public static FlowType fromName(String name) {
            if (name == null) {
                return null;
            }
            for (FlowType f : values()) {
                if (f.name().equalsIgnoreCase(name.trim())) {
                    return f;
                }
            }
            return null;
        }
    }

    // Property names (a setting may have more than one name, see get(String...)).
    private static final String[] LOOKUP_ID = { "csfkey" };
    private static final String[] FLOW_TYPE = { "securityPolicy" };
    public static final String[] TOKEN_URI = { "oauth.access.token.uri" };
    public static final String[] CLIENT_ID = { "oauth.client.id" };
    public static final String[] CLIENT_SECRET = { "oauth.client.secret" };
    public static final String[] SCOPE = { "oauth.scope", "scope" };
    public static final String[] CONTENT_TYPE = { "oauth.request.content.type" };
    public static final String[] USERNAME = { "username" };
    public static final String[] PASSWORD = { "password" };
    public static final String[] REFRESH_TOKEN = { "oauth.refresh.token", "refresh_token" };
    private static final String[] GRANT_TYPE = { "grant_type" };
    public static final String[] TOKEN_USAGE = { "accessTokenUsage" };

    /** A flow and its current access token. */
    public abstract static class AuthFlow {
        private volatile AccessToken accessToken;

        public AccessToken getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        /** The grant used to obtain a new token. */
        public abstract GrantType getGrantType();
    }

    /** The standard two legged flows: client credentials and resource owner password. */
    public abstract static class AbstractBasicTwoLegged extends AuthFlow {
    }

    public static class ClientCredentialsFlow extends AbstractBasicTwoLegged {
        public GrantType getGrantType() {
            return GrantType.CLIENT_CREDENTIALS;
        }
    }

    public static class ResourceOwnerPasswordFlow extends AbstractBasicTwoLegged {
        public GrantType getGrantType() {
            return GrantType.PASSWORD;
        }
    }

    /** A custom two legged flow: a configured grant, no resource owner involved. */
    public static class AdvancedTwoLegged extends AuthFlow {
        private final GrantType grantType;

        public AdvancedTwoLegged(GrantType grantType) {
            this.grantType = grantType == null ? GrantType.CLIENT_CREDENTIALS : grantType;
        }

        public GrantType getGrantType() {
            return grantType;
        }
    }

    /** Authorization code flows (standard or custom): the first token needs the resource owner's code. */
    public static class ThreeLegged extends AuthFlow {
        public GrantType getGrantType() {
            return GrantType.AUTHORIZATION;
        }
    }

    /** A flow whose grant the adapter plugin's security provider defines. */
    public static class ExtensibleAuthFlow extends AuthFlow {
        private final GrantType grantType;

        public ExtensibleAuthFlow(GrantType grantType) {
            this.grantType = grantType == null ? GrantType.CLIENT_CREDENTIALS : grantType;
        }

        public GrantType getGrantType() {
            return grantType;
        }
    }

    private final String id;
    private final Map<String, String> properties;
    private final AuthFlow authFlow;

    private AuthContext(String id, Map<String, String> properties, AuthFlow authFlow) {
        this.id = id == null ? UUID.randomUUID().toString() : id;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
        this.authFlow = authFlow;
    }

    /**
     * Builds a context from properties: the lookup id from "csfkey", the flow from "securityPolicy" (a
     * {@link FlowType} name; without one: resource owner password when a user name is given, else client
     * credentials; "genericAuthPolicy"=true: extensible).
     */
    public static AuthContext create(Map<String, String> properties) {
        Map<String, String> props = properties == null ? new LinkedHashMap<String, String>() : properties;
        FlowType type = FlowType.fromName(get(props, FLOW_TYPE));
        GrantType grant = GrantType.fromValue(get(props, GRANT_TYPE));
        if (type == null) {
            if (Boolean.parseBoolean(props.get("genericAuthPolicy"))) {
                type = FlowType.EXTENSIBLE;
            } else if (Boolean.parseBoolean(props.get("threeLeggedAuthPolicy"))) {
                type = FlowType.CUSTOM_THREE_LEGGED;
            } else if (get(props, USERNAME) != null) {
                type = FlowType.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS;
            } else {
                type = FlowType.OAUTH_CLIENT_CREDENTIALS;
            }
        }
        AuthFlow flow;
        switch (type) {
        case OAUTH_CLIENT_CREDENTIALS:
            flow = new ClientCredentialsFlow();
            break;
        case OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS:
            flow = new ResourceOwnerPasswordFlow();
            break;
        case OAUTH_AUTHORIZATION_CODE_CREDENTIALS:
        case CUSTOM_THREE_LEGGED:
            flow = new ThreeLegged();
            break;
        case CUSTOM_TWO_LEGGED:
            flow = new AdvancedTwoLegged(grant);
            break;
        default:
            flow = new ExtensibleAuthFlow(grant);
        }
        return new AuthContext(get(props, LOOKUP_ID), props, flow);
    }

    /** The first non-empty value among the names. */
    public static String get(Map<String, String> props, String... names) {
        if (props == null) {
            return null;
        }
        for (String n : names) {
            String v = props.get(n);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /** The lookup id (usually the connection's csfkey). */
    public String getId() {
        return id;
    }

    public AuthFlow getAuthFlow() {
        return authFlow;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

}
