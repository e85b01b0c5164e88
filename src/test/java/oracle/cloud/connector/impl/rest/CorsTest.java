/*
 * Deploys REST triggers with CORSAllowedOrigin through RESTTriggerTest.deploy and checks the CORS
 * headers on preflight OPTIONS requests and on an actual POST. The multi-resource case checks that
 * only the operation matching the request path contributes its origin and method. The web server
 * is stopped once after the tests.
 */
package oracle.cloud.connector.impl.rest;

import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.HttpTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import weblogic.servlet.internal.WebServer;

/** CORS on deployed REST triggers configured with CORSAllowedOrigin. */
public class CorsTest {

    @AfterAll
    static void stopServer() throws Exception {
        WebServer.stop();
    }

    @Test
    public void preflightIsAnsweredAndRequestsCarryTheAllowHeaders() throws Exception {
        // The single-resource operation map is mutable, so the allowed origins can be added to it
        // before deploying.
        Map<String, String> op = RESTTriggerTest.singleResource();
        op.put("CORSAllowedOrigin", "https://a.example, https://b.example");
        String base = RESTTriggerTest.deploy("CORS", op, null, false);

        // A preflight from the second listed origin asks for POST and two request headers.
        HttpResponse<String> pre = send("OPTIONS", base + "/orders/1", null, null,
            "Origin", "https://b.example", "Access-Control-Request-Method", "POST",
            "Access-Control-Request-Headers", "content-type,x-trace");
        assertEquals(200, pre.statusCode(), pre.body());
        assertEquals("https://b.example", pre.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // The allowed methods are the resource's verb followed by OPTIONS.
        assertEquals("POST, OPTIONS", pre.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        // The requested headers are echoed back exactly as they were sent.
        assertEquals("content-type,x-trace", pre.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
        // A preflight response has an empty body.
        assertEquals("", pre.body());

        // an unknown origin is answered with the first configured one
        HttpResponse<String> post = send("POST", base + "/orders/1", "application/json", "{\"item\":\"x\"}",
            "Origin", "https://evil.example", "X-Trace", "t1");
        // The POST itself still reaches the resource and is answered with 201.
        assertEquals(201, post.statusCode(), post.body());
        assertEquals("https://a.example", post.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("POST, OPTIONS", post.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        String allowed = post.headers().firstValue("Access-Control-Allow-Headers").orElse("");
        // The allowed headers list names of the request's headers, such as X-Trace and Origin, and
        // never a header value such as t1.
        assertTrue(allowed.contains("X-Trace") && allowed.contains("Origin") && !allowed.contains("t1"), allowed);

        // on a multi-resource trigger only the operations that the path routes to take part
        String multi = RESTTriggerTest.deploy("CORSMULTI", map("targetOperation", "execute", "operations",
            "getOrder,createOrder", "getOrder.HttpVerb", "GET", "getOrder.ResourceURI", "/orders/{id}",
            "getOrder.CORSAllowedOrigin", "https://a.example", "createOrder.HttpVerb", "POST",
            "createOrder.ResourceURI", "/orders", "createOrder.CORSAllowedOrigin", "https://b.example"), null, false);
        // /orders/7 matches only getOrder's /orders/{id}, so only its origin and GET appear, each
        // exactly once.
        pre = send("OPTIONS", multi + "/orders/7", null, null, "Origin", "https://a.example",
            "Access-Control-Request-Method", "GET");
        assertEquals(200, pre.statusCode(), pre.body());
        assertEquals("[https://a.example]", pre.headers().allValues("Access-Control-Allow-Origin").toString());
        assertEquals("[GET, OPTIONS]", pre.headers().allValues("Access-Control-Allow-Methods").toString());
    }
}
