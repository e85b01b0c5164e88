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
        Map<String, String> op = RESTTriggerTest.singleResource();
        op.put("CORSAllowedOrigin", "https://a.example, https://b.example");
        String base = RESTTriggerTest.deploy("CORS", op, null, false);

        HttpResponse<String> pre = send("OPTIONS", base + "/orders/1", null, null,
            "Origin", "https://b.example", "Access-Control-Request-Method", "POST",
            "Access-Control-Request-Headers", "content-type,x-trace");
        assertEquals(200, pre.statusCode(), pre.body());
        assertEquals("https://b.example", pre.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("POST, OPTIONS", pre.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        assertEquals("content-type,x-trace", pre.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
        assertEquals("", pre.body());

        // an unknown origin is answered with the first configured one
        HttpResponse<String> post = send("POST", base + "/orders/1", "application/json", "{\"item\":\"x\"}",
            "Origin", "https://evil.example", "X-Trace", "t1");
        assertEquals(201, post.statusCode(), post.body());
        assertEquals("https://a.example", post.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("POST, OPTIONS", post.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        String allowed = post.headers().firstValue("Access-Control-Allow-Headers").orElse("");
        assertTrue(allowed.contains("X-Trace") && allowed.contains("Origin") && !allowed.contains("t1"), allowed);
    }

    @Test
    public void multiResourcePreflightListsTheVerbsOfTheMatchingResources() throws Exception {
        Map<String, String> op = map("targetOperation", "execute", "operations", "listOrders,createOrder,listItems",
            "listOrders.HttpVerb", "GET", "listOrders.ResourceURI", "/orders", "listOrders.CORSAllowedOrigin",
            "https://a.example", "createOrder.HttpVerb", "POST", "createOrder.ResourceURI", "/orders",
            "listItems.HttpVerb", "GET", "listItems.ResourceURI", "/items");
        String base = RESTTriggerTest.deploy("CORSMULTI", op, null, false);

        HttpResponse<String> pre = send("OPTIONS", base + "/orders", null, null,
            "Origin", "https://a.example", "Access-Control-Request-Headers", "content-type");
        assertEquals(200, pre.statusCode(), pre.body());
        assertEquals("https://a.example", pre.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("[GET, OPTIONS, POST, OPTIONS]",
            pre.headers().allValues("Access-Control-Allow-Methods").stream().sorted().collect(java.util.stream.Collectors.toList()).toString());
        // a resource without CORSAllowedOrigin gets no preflight answer of its own
        HttpResponse<String> items = send("OPTIONS", base + "/items", null, null, "Origin", "https://a.example");
        assertTrue(items.headers().firstValue("Access-Control-Allow-Origin").isEmpty(), items.headers().map().toString());
    }
}
