/*
 * Tests session handling and JWT generation. LoginSession and LoginManager stand in for an adapter
 * that logs in by POSTing form credentials through the REST endpoint, then puts the returned id on
 * each call with SESSION_HEADER. RefreshTokenSessionManager stands in for the three-legged path:
 * it exchanges a refresh token from the credential store for an access token. Tests drive calls
 * through OutboundAuthTestSupport.call against a local Server that counts requests and keeps the
 * last one, and they check how many requests reached it. The JWT test checks the token's
 * SHA256withRSA signature with the TrustService default key and then reads its claims.
 */
package oracle.cloud.connector.impl;

import static oracle.cloud.connector.impl.OutboundAuthTestSupport.call;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.context;
import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.onBothStacks;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.onRequest;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.JwtTokenGenerationException;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.api.SessionManager;
import oracle.cloud.connector.api.TokenGenerationContext;
import oracle.cloud.connector.api.TokenGenerationContextKey;
import oracle.cloud.connector.api.TokenType;
import oracle.cloud.connector.impl.OutboundAuthTestSupport.Server;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.rest.security.oauth.ResourceOwnerPasswordCredentials;
import oracle.security.jps.service.trust.TrustService;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Sessions (a login through the REST endpoint, ConcurrentSession's locking, RESTSession expiry
 * and renewal on the three legged path) and JWT generation.
 */
public class SessionTest {

    /** An adapter's session: valid for ttl milliseconds, renewed by logging in again. */
    static class LoginSession extends ConcurrentSession {
        /**
         * Volatile, because tests change it on the main thread while isValid may run on a pool
         * thread.
         */
        volatile long ttl = 60000;

        LoginSession(SessionManager manager, String id) {
            super(manager, id);
        }

        @Override
        protected boolean internalIsValid() {
            // The strict comparison means a ttl of 0 makes the session stale as soon as it is
            // checked.
            return System.currentTimeMillis() < getEstablishedTime() + ttl;
        }

        @Override
        protected boolean internalInvalidate(SessionManager manager) {
            // Invalidating makes no remote call and always reports success.
            return true;
        }

        @Override
        protected String internalRenew(SessionManager manager) throws CloudInvocationException {
            // With no manager, renewal returns the fixed id "local" without any network traffic;
            // otherwise it logs in again and returns the new id.
            return manager == null ? "local" : ((LoginManager)manager).login();
        }
    }

    /** An adapter's session manager: logs in with a POST to the login URL through the REST endpoint. */
    static class LoginManager extends AbstractRemoteSessionManager {
        final String loginUrl;
        /**
         * Holds the caller's operationPath from getSessionRequestMessage until
         * createSessionInstance restores it. The two must run in that order for each login, or
         * later calls keep pointing at the login URL.
         */
        String savedPath;

        LoginManager(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        @Override
        public boolean isGlobal() {
            return false;
        }

        @Override
        protected CloudMessage getSessionRequestMessage() throws CloudInvocationException {
            // Points the shared context at the login URL as a POST for the login request only.
            savedPath = (String)getContext().getContextObject("operationPath");
            getContext().setContextObject("operationPath", loginUrl);
            getContext().setContextObject("targetOperation", "POST");
            Map<String, String> credentials = getContext().getAuthenticationManager().getAuthenticationProperties();
            RESTCloudMessage message = new RESTCloudMessage(CloudMessageFactory.newInstance()
                .createCloudMessage(MessageType.XML));
            // Builds the form body from the connection's credentials; for alice/pw it is
            // user=alice&password=pw, which the test server checks exactly.
            message.setMessagePayload(("user=" + credentials.get("username") + "&password="
                + credentials.get("password")).getBytes(StandardCharsets.UTF_8));
            message.addMessageHeader(RESTUtil.buildHeader("Content-Type", "application/x-www-form-urlencoded"));
            return message;
        }

        @Override
        protected Session createSessionInstance(CloudMessage response) throws CloudInvocationException {
            // Restores the saved path and sets the verb to GET, which is the verb the test calls
            // use.
            getContext().setContextObject("operationPath", savedPath);
            getContext().setContextObject("targetOperation", "GET");
            Document doc = response.getMessagePayloadAsDocument();
            // The session id is the text of the first id element; for
            // <session><id>S-X</id></session> it is S-X.
            return new LoginSession(this, doc.getElementsByTagName("id").item(0).getTextContent());
        }

        String login() throws CloudInvocationException {
            // Establishes a new session through the base class and returns only its id;
            // internalRenew calls this.
            return ((LoginSession)establishSession()).getSessionID();
        }
    }

    /** The adapter's handler that puts the session id on each call. */
    static final CloudMessageHandler SESSION_HEADER = onRequest((c, m) -> m.addMessageHeader(
        RESTUtil.buildHeader("X-Session", ((LoginSession)c.getSession()).getSessionID())));

    @Test
    public void remoteLoginAndSessionRenewal() throws Exception {
        try (Server server = new Server()) {
            // The login endpoint answers only to this exact form body, and /items only to an
            // X-Session header starting with "S-".
            server.on("/login", r -> r.text().equals("user=alice&password=pw"), "application/xml",
                "<session><id>S-X</id></session>");
            server.on("/items", r -> r.header("X-Session").startsWith("S-"));
            String url = server.url("/items");
            onBothStacks(() -> {
                CloudInvocationContextImpl ctx = context(map("connectionUrl", url, "username", "alice", "password",
                    "pw"), map("HttpVerb", "GET"), url);
                ctx.setContextObject("endpointType", "REST");
                // Request counts are taken relative to this value, so the checks do not depend on
                // requests made earlier.
                int before = server.count;
                // There is no session yet, so the manager logs in first: one login plus one call
                // adds two requests.
                call(ctx, new LoginManager(server.url("/login")), SESSION_HEADER);
                assertEquals(before + 2, server.count); // login, then the call
                assertEquals("S-X", server.last.header("X-Session"));

                // an expired session is invalidated and renewed by a new login before the call
                LoginSession session = (LoginSession)ctx.getSession();
                // A ttl of 0 makes the session stale. No manager is passed, so renewal goes
                // through the manager the session already holds: a new login plus the call brings
                // the total to four. The session object stays the same.
                session.ttl = 0;
                call(ctx, null, SESSION_HEADER);
                assertEquals(before + 4, server.count);
                assertSame(session, ctx.getSession());
                assertEquals("S-X", server.last.header("X-Session"));
            });
        }
    }

    @Test
    public void concurrentSessionLockRules() throws Exception {
        // A null manager makes renew() return "local" without a server.
        LoginSession session = new LoginSession(null, "s1");
        session.setSessionProperty("k", "v");
        // ConcurrentSession refuses changing the id and clearing properties.
        assertThrows(UnsupportedOperationException.class, () -> session.update("s2"));
        assertThrows(UnsupportedOperationException.class, () -> session.clearSessionProperties());
        // a stale session: isValid gives up its read lock before invalidating, so it cannot deadlock
        session.ttl = 0;
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // Runs on another thread with a 5-second limit, so a deadlock fails the test instead
            // of hanging it. A stale isValid returns false and invalidates the session, which
            // clears the id but keeps its properties.
            assertFalse(pool.submit(session::isValid).get(5, TimeUnit.SECONDS));
            assertEquals(null, session.getSessionID());
            assertEquals("v", session.getSessionProperty("k"));
            // The ttl is restored before renewing, so isValid afterwards reports the renewed
            // session as valid.
            session.ttl = 60000;
            pool.submit(() -> {
                session.renew();
                return null;
            }).get(5, TimeUnit.SECONDS);
            assertEquals("local", session.getSessionID());
            assertTrue(session.isValid());
        } finally {
            pool.shutdownNow();
        }
    }

    /** An adapter's session manager for the three legged flow: exchanges the stored refresh token. */
    static class RefreshTokenSessionManager extends RESTSessionManager {
        final String tokenUrl;
        /**
         * Counts sessions established, which gives ids session-1, session-2 and so on.
         */
        int count;

        RefreshTokenSessionManager(String tokenUrl) {
            this.tokenUrl = tokenUrl;
        }

        @Override
        public Session establishSession() throws CloudInvocationException {
            try {
                // The refresh token is read from credential map oracle.cloud.adapter under key
                // three-key, where the test stores rt-1.
                String refreshToken = new CredentialStoreFrameworkWrapperImpl()
                    .getCSFCredentials("oracle.cloud.adapter", "three-key").get("refresh_token");
                String token = new ResourceOwnerPasswordCredentials().generateAccessTokenFromRefreshToken(map(
                    "oauth.access.token.uri", tokenUrl, "oauth.client.id", "client", "oauth.client.secret", "secret"),
                    refreshToken);
                // Pre-increment makes the first session session-1.
                RESTSession session = new RESTSession("session-" + (++count));
                session.setSessionManager(this);
                session.setSessionProperty("OAUTH_CREDENTIALS_ACCESS_TOKEN", token);
                session.setSessionProperty("OAUTH_ACCESS_TOKEN_EXP_TIME", "3600");
                session.setSessionProperty("OAUTH_CREDENTIALS_REFRESH_TOKEN", refreshToken);
                return session;
            } catch (Exception e) {
                // Any failure, from the credential lookup or the token request, is wrapped in a
                // CloudInvocationException.
                throw new CloudInvocationException(e);
            }
        }
    }

    @Test
    public void restSessionExpiryAndRenewal() throws Exception {
        try (Server server = new Server()) {
            // The token endpoint answers only when the form's refresh_token is rt-1 and returns
            // at-new; /items accepts any bearer token starting with "at-".
            server.on("/token", r -> r.form().get("refresh_token").equals("rt-1"),
                "application/json", "{\"access_token\":\"at-new\",\"token_type\":\"bearer\"}");
            server.on("/items", r -> r.header("Authorization").startsWith("Bearer at-"));
            String url = server.url("/items");
            store("oracle.cloud.adapter", "three-key", "refresh_token", "rt-1");
            Map<String, String> conn = map("connectionUrl", url, "csfkey", "three-key", "securityPolicy",
                "OAUTH_AUTHORIZATION_CODE_CREDENTIALS");
            onBothStacks(() -> {
                RefreshTokenSessionManager manager = new RefreshTokenSessionManager(server.url("/token"));
                CloudInvocationContextImpl ctx = context(conn, map("HttpVerb", "GET"), url);
                // The first session is established directly, which sets count to 1. Its token is
                // then overwritten with at-old, so the first call shows the handler sends the
                // session's stored token.
                RESTSession session = (RESTSession)manager.establishSession();
                session.setSessionProperty("OAUTH_CREDENTIALS_ACCESS_TOKEN", "at-old");
                ctx.setSession(session);
                call(ctx, null, new RESTMessageSecurityHandler());
                assertEquals("Bearer at-old", server.last.header("Authorization"));
                assertEquals(1, manager.count);

                // the token is about to expire: the session is renewed in place with a new token
                session.setSessionProperty("OAUTH_ACCESS_TOKEN_EXP_TIME", "30");
                call(ctx, null, new RESTMessageSecurityHandler());
                assertEquals("Bearer at-new", server.last.header("Authorization"));
                assertEquals(2, manager.count);
                assertEquals("session-2", session.getSessionID());
                assertTrue(session.isValid());

                // no token at all: refused before any request is sent
                session.removeSessionProperty("OAUTH_CREDENTIALS_ACCESS_TOKEN");
                int requests = server.count;
                CloudInvocationException e = assertThrows(CloudInvocationException.class,
                    () -> call(ctx, null, new RESTMessageSecurityHandler()));
                assertTrue(String.valueOf(e.getMessage()).contains("Unauthorised"), e.getMessage());
                assertEquals(requests, server.count);
            });
        }
    }

    @Test
    public void jwtSignedByTrustService() throws Exception {
        // Requests a token for user jdoe that expires in 120 seconds.
        TokenGenerationContext tgc = new TokenGenerationContext();
        tgc.setValue(TokenGenerationContextKey.USER_NAME, "jdoe");
        tgc.setValue(TokenGenerationContextKey.EXPIRY, "120");
        String jwt = MultiTokenGeneratorFactory.getTokenGenerator(TokenType.JWT).getToken(tgc);

        // A JWT is header.payload.signature in base64url, and the signature covers the ASCII bytes
        // of header.payload.
        String[] parts = jwt.split("\\.");
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(TrustService.getDefault().getPublicKey(TrustService.DEFAULT_KEY_ALIAS));
        rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(rs256.verify(Base64.getUrlDecoder().decode(parts[2])));
        Map<?, ?> claims = new ObjectMapper().readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
        assertEquals("jdoe", claims.get("sub"));
        assertEquals("www.oracle.com", claims.get("iss"));
        assertEquals("jdoe@oracle.com", claims.get("oracle:apps:attributes:email"));
        // exp is in epoch seconds; allowing between 100 and 120 seconds leaves room for time spent
        // between issuing and checking.
        long exp = ((Number)claims.get("exp")).longValue() - System.currentTimeMillis() / 1000;
        assertTrue(exp > 100 && exp <= 120, "exp in " + exp);

        // A context without a user name and an expiry that is not a plain number, such as "2h",
        // both raise JwtTokenGenerationException.
        TokenGenerationContext noUser = new TokenGenerationContext();
        assertThrows(JwtTokenGenerationException.class,
            () -> MultiTokenGeneratorFactory.getTokenGenerator(TokenType.JWT).getToken(noUser));
        tgc.setValue(TokenGenerationContextKey.EXPIRY, "2h");
        assertThrows(JwtTokenGenerationException.class,
            () -> MultiTokenGeneratorFactory.getTokenGenerator(TokenType.JWT).getToken(tgc));
    }
}
