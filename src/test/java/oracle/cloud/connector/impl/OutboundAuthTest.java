/*
 * Exercises RESTMessageSecurityHandler on real HTTP calls to a local Server that checks each
 * request with a predicate; the tests read its last request and a request count. Credentials go
 * into a credential store through store(map, key, name, value, ...), and connection properties
 * point at them with csfkey. context and call build and run one REST invocation, with an optional
 * session manager. The tests cover basic authentication, the OAuth client-credentials and password
 * flows, the advanced two-legged flow with a session and token expiry, and API keys sent in the
 * query or in a header. Every check runs inside onBothStacks.
 */
package oracle.cloud.connector.impl;

import static oracle.cloud.connector.impl.OutboundAuthTestSupport.call;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.context;
import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.onBothStacks;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.impl.OutboundAuthTestSupport.Server;
import oracle.cloud.security.oauth.client.AbstractSecurityHandlerFactory;
import oracle.cloud.security.oauth.client.AbstractSecurityProviderFactory;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.context.AuthContextManager;

import org.junit.jupiter.api.Test;

/**
 * RESTMessageSecurityHandler on real REST calls: basic, the own OAuth flows, the advanced
 * OAuth flows through the auth context and RESTSessionManager, API keys.
 */
public class OutboundAuthTest {

    /** The adapter's connection factory, also its OAuth security provider and handler factory. */
    public static class OAuthFactory implements CloudApplicationConnectionFactory, AbstractSecurityProviderFactory,
        AbstractSecurityHandlerFactory {
        @Override
        public CloudApplicationConnection getConnection() {
            return null;
        }

        @Override
        public Map<String, Object> getConnectionFactoryProperties() {
            return null;
        }
    }

    /**
     * Builds the expected Authorization value: "Basic " followed by the Base64 of user:password in
     * UTF-8.
     */
    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static void get(Map<String, String> conn, String url) throws Exception {
        // Runs a GET through the handler alone, with no session manager.
        call(context(conn, map("HttpVerb", "GET"), url), null, new RESTMessageSecurityHandler());
    }

    @Test
    public void basicFromPropertiesOrCredentialStore() throws Exception {
        try (Server server = new Server()) {
            // The predicate only requires some Authorization header; the value that was sent is
            // checked through server.last.
            String url = server.on("/items", r -> r.header("Authorization") != null).url("/items");
            // Stores credentials in the SOA map under the key basic-key; they are used when a
            // connection names that key instead of giving username and password.
            store("SOA", "basic-key", "username", "bob", "password", "pw2");
            onBothStacks(() -> {
                get(map("connectionUrl", url, "username", "alice", "password", "s3cret"), url);
                assertEquals(basic("alice", "s3cret"), server.last.header("Authorization"));
                get(map("connectionUrl", url, "csfkey", "basic-key"), url);
                // With a csfkey and no username, the stored bob/pw2 pair is sent.
                assertEquals(basic("bob", "pw2"), server.last.header("Authorization"));
                // no credentials: no Authorization header, and the server's 401 fails the call
                assertThrows(CloudInvocationException.class, () -> get(map("connectionUrl", url), url));
                assertNull(server.last.header("Authorization"));
            });
        }
    }

    @Test
    public void ownClientCredentialsAndPasswordFlows() throws Exception {
        try (Server server = new Server()) {
            // The token endpoint needs the client's basic credentials and a form equal to one of
            // the two maps; because the maps must be equal, any missing or extra field, such as a
            // scope other than read, is refused.
            server.on("/token", r -> basic("client", "secret").equals(r.header("Authorization"))
                && (r.form().equals(map("grant_type", "client_credentials", "scope", "read")) || r.form().equals(
                    map("grant_type", "password", "username", "carol", "password", "pw3", "scope", "read"))),
                "application/json", "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            String url = server.on("/items", r -> "Bearer tok-1".equals(r.header("Authorization"))).url("/items");
            String token = server.url("/token");
            // The flow is chosen by securityPolicy inside the stored entry, not by the connection
            // properties, which carry only the URL and csfkey.
            store("SOA", "cc-key", "securityPolicy", "OAUTH_CLIENT_CREDENTIALS", "oauth.access.token.uri", token,
                "oauth.client.id", "client", "oauth.client.secret", "secret", "oauth.scope", "read");
            store("SOA", "ropc-key", "securityPolicy", "OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS",
                "oauth.access.token.uri", token, "oauth.client.id", "client", "oauth.client.secret", "secret",
                "oauth.scope", "read", "username", "carol", "password", "pw3");
            // Same flow with a wrong client secret, so the token request is refused.
            store("SOA", "bad-key", "securityPolicy", "OAUTH_CLIENT_CREDENTIALS", "oauth.access.token.uri", token,
                "oauth.client.id", "client", "oauth.client.secret", "wrong");
            onBothStacks(() -> {
                for (String key : new String[] { "cc-key", "ropc-key" }) {
                    get(map("connectionUrl", url, "csfkey", key), url);
                    // The key is the failure message, showing which entry broke.
                    assertEquals("Bearer tok-1", server.last.header("Authorization"), key);
                }
                // a refused token request gives no token: the call goes without one and is refused
                assertThrows(CloudInvocationException.class, () -> get(map("connectionUrl", url, "csfkey", "bad-key"),
                    url));
                assertNull(server.last.header("Authorization"));
            });
        }
    }

    @Test
    public void advancedTwoLeggedThroughAuthContextAndSession() throws Exception {
        try (Server server = new Server()) {
            server.on("/token", r -> basic("client", "secret").equals(r.header("Authorization"))
                && r.form().get("grant_type").equals("client_credentials"), "application/json",
                "{\"access_token\":\"tok-A\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            String url = server.on("/items", r -> "Bearer tok-A".equals(r.header("Authorization"))).url("/items");
            // Drops any auth context left under adv-key by earlier runs, so the first call has to
            // create it.
            AuthContextManager.getDefaultAuthContextManager().remove("adv-key");
            // Only the client id and secret are stored; the policy, the token URI and the
            // connection factory class come from the connection properties.
            store("SOA", "adv-key", "oauth.client.id", "client", "oauth.client.secret", "secret");
            Map<String, String> conn = map("connectionUrl", url, "csfkey", "adv-key", "securityPolicy",
                "OAUTH_CLIENT_CREDENTIALS", "cloudAdapterName", "REST", "CloudConnectorConnectionFactory",
                OAuthFactory.class.getName(), "oauth.access.token.uri", server.url("/token"));
            onBothStacks(() -> {
                // the session manager obtains the token (creating the auth context) and keeps it in the session
                CloudInvocationContextImpl ctx = context(conn, map("HttpVerb", "GET"), url);
                call(ctx, new RESTSessionManager(), new RESTMessageSecurityHandler());
                assertEquals("Bearer tok-A", server.last.header("Authorization"));
                Session session = ctx.getSession();
                // The token is kept as an AccessToken under the session property ACCESS_TOKEN.
                assertEquals("tok-A", ((AccessToken)session.getSessionProperty("ACCESS_TOKEN")).getAccessToken());

                // an expired token (in session and auth context) is replaced by a fresh one
                int before = server.count;
                // An expires_in of 0 makes the token invalid from the start; the test expects it
                // to be replaced.
                AccessToken expired = new AccessToken("old", "Bearer", 0L, null, null);
                expired.setAuthContextId("adv-key");
                // Both the auth context and the session get the expired token, so neither can
                // supply a valid one.
                AuthContextManager.getDefaultAuthContextManager().update(expired);
                session.setSessionProperty("ACCESS_TOKEN", expired);
                // There is no session manager this time, so the handler itself has to catch the
                // expiry and fetch a new token.
                call(ctx, null, new RESTMessageSecurityHandler());
                assertEquals("Bearer tok-A", server.last.header("Authorization"));
                assertEquals(before + 2, server.count); // token request, then the call
                // The session ends up holding the fresh, valid token.
                assertTrue(((AccessToken)session.getSessionProperty("ACCESS_TOKEN")).isValid());
            });
        }
    }

    @Test
    public void apiKeyUsage() throws Exception {
        try (Server server = new Server()) {
            // Either form of the key satisfies the predicate; the assertions tell which one was
            // used.
            String url = server.on("/items", r -> r.uri.contains("api_key=k-123")
                || "k-456".equals(r.header("X-API-Key"))).url("/items");
            // accessTokenUsage is a template in which ${api-key} is replaced by accessToken, and a
            // leading ? adds it to the query, so the URL ends in ?api_key=k-123. These entries sit
            // in the oracle.cloud.adapter map, not in SOA.
            store("oracle.cloud.adapter", "key-q", "accessToken", "k-123", "accessTokenUsage", "?api_key=${api-key}");
            // A curl-style -H 'Name: value' usage sends the key as that header instead, here
            // X-API-Key: k-456.
            store("oracle.cloud.adapter", "key-h", "accessToken", "k-456", "accessTokenUsage",
                "-H 'X-API-Key: ${api-key}'");
            onBothStacks(() -> {
                get(map("connectionUrl", url, "csfkey", "key-q", "securityPolicy", "CUSTOM_SINGLE_TOKEN"), url);
                assertTrue(server.last.uri.endsWith("?api_key=k-123"), server.last.uri);
                get(map("connectionUrl", url, "csfkey", "key-h", "securityPolicy", "CUSTOM_SINGLE_TOKEN"), url);
                assertEquals("k-456", server.last.header("X-API-Key"));

                // without a csfkey there is no security context to take a token from
                CloudInvocationContextImpl ctx = context(map("connectionUrl", url, "securityPolicy",
                    "CUSTOM_TWO_LEGGED"), map("HttpVerb", "GET"), url);
                // The session is set directly because no session manager runs in this call.
                ctx.setSession(new RESTSession("none"));
                CloudInvocationException e = assertThrows(CloudInvocationException.class,
                    () -> call(ctx, null, new RESTMessageSecurityHandler()));
                // String.valueOf keeps contains from throwing on a null message; the message also
                // serves as the failure text.
                assertTrue(String.valueOf(e.getMessage()).contains("credential store key"), e.getMessage());
            });
        }
    }
}
