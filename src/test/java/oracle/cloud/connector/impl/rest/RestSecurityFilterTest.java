package oracle.cloud.connector.impl.rest;

import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.HttpTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

import com.sun.net.httpserver.HttpServer;

import oracle.cloud.connector.api.TokenGenerationContext;
import oracle.cloud.connector.api.TokenGenerationContextKey;
import oracle.cloud.connector.impl.JwtTokenGenerator;
import oracle.security.jps.util.JpsAuth;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import weblogic.security.principal.WLSUserImpl;
import weblogic.servlet.internal.WebServer;

/** The security filter of secured REST triggers: basic challenge, parent-flow JWT, OBO validation. */
public class RestSecurityFilterTest {

    static final String JSON = "{\"item\":\"pen\",\"qty\":2}";

    @AfterAll
    static void stopServer() throws Exception {
        WebServer.stop();
    }

    static String deploySecured(String name, String policy) throws Exception {
        return RESTTriggerTest.deploy(name, RESTTriggerTest.singleResource(),
            map("rest.inbound.security.configurable", "true", "security", policy), true);
    }

    @Test
    public void basicAuthPolicyChallengesRequestsWithoutCredentials() throws Exception {
        String url = deploySecured("BASIC", "oracle/wss_http_token_service_policy") + "/orders/3";
        HttpResponse<String> r = send("POST", url, "application/json", JSON);
        assertEquals(401, r.statusCode(), r.body());
        assertEquals("Basic realm=\"owsm\"", r.headers().firstValue("WWW-Authenticate").orElse(null));
        String basic = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8));
        r = send("POST", url, "application/json", JSON, "Authorization", basic);
        assertEquals(201, r.statusCode(), r.body());
        // metadata needs no credentials
        assertEquals(200, send("GET", url.replace("/orders/3", "/metadata"), null, null).statusCode());
    }

    @Test
    public void parentFlowTokenRunsTheRequestAsItsSubject() throws Exception {
        String url = deploySecured("CHILD", "oracle/wss_http_token_service_policy") + "/orders/4";
        System.setProperty("oic.cloudadapter.sdk.idcs.optimization", "true");
        String token;
        try {
            JpsAuth.grantAppRole("icswebapp", "integrationserviceruntime", "parent-user");
            Subject parent = new Subject();
            parent.getPrincipals().add(new WLSUserImpl("parent-user"));
            final TokenGenerationContext ctx = new TokenGenerationContext();
            ctx.setValue(TokenGenerationContextKey.USER_NAME, "parent-user");
            ctx.setValue(TokenGenerationContextKey.IS_LOCAL, Boolean.TRUE);
            token = Subject.doAs(parent, (PrivilegedExceptionAction<String>) () -> JwtTokenGenerator.getInstance().getToken(ctx));
        } finally {
            System.clearProperty("oic.cloudadapter.sdk.idcs.optimization");
        }
        HttpResponse<String> r = send("POST", url, "application/json", JSON,
            "X-Oracle-OIC-Flow", "1", "Authorization", "Bearer " + token);
        assertEquals(201, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"user\":\"parent-user\""), r.body());

        String[] parts = token.split("\\.");
        String forged = parts[0] + "." + parts[1] + "." + parts[2].substring(0, parts[2].length() - 4) + "AAAA";
        r = send("POST", url, "application/json", JSON, "X-Oracle-OIC-Flow", "1", "Authorization", "Bearer " + forged);
        assertEquals(401, r.statusCode(), r.body());
    }

    @Test
    public void oboPolicyValidatesWithItsServiceAndKeepsTheBody() throws Exception {
        String url = deploySecured("OBO", "ics/http_oci_obo_token_policy") + "/orders/5";
        JpsAuth.grantAppRole("icswebapp", "integrationserviceruntime", "obo-user");
        AtomicReference<String> validated = new AtomicReference<String>();
        HttpServer validator = HttpServer.create(new InetSocketAddress("localhost", 7003), 0);
        validator.createContext("/oic/ocisignature/validate", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            validated.set(body.toString("UTF-8"));
            boolean ok = validated.get().contains("\"httpMethod\":\"POST\"");
            byte[] answer = "{\"userName\":\"obo-user\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(ok ? 200 : 403, ok ? answer.length : -1);
            if (ok) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        validator.start();
        try {
            HttpResponse<String> r = send("POST", url, "application/json", JSON);
            assertEquals(201, r.statusCode(), r.body());
            assertTrue(r.body().contains("\"user\":\"obo-user\"") && r.body().contains("\"body\":" + JSON), r.body());
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(JSON.getBytes(StandardCharsets.UTF_8));
            assertTrue(validated.get().contains("\"sha256DigestBody\":\"" + Base64.getEncoder().encodeToString(digest) + "\""),
                validated.get());
            // the validator's refusal is the answer
            assertEquals(403, send("PUT", url, "application/json", JSON).statusCode());
        } finally {
            validator.stop(0);
        }
    }
}
