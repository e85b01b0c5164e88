package oracle.cloud.connector.impl.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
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

        HttpResponse<String> pre = RESTTriggerTest.send("OPTIONS", base + "/orders/1", null, null,
            "Origin", "https://b.example", "Access-Control-Request-Method", "POST",
            "Access-Control-Request-Headers", "content-type,x-trace");
        assertEquals(200, pre.statusCode(), pre.body());
        assertEquals("https://b.example", pre.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("POST, OPTIONS", pre.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        assertEquals("content-type,x-trace", pre.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
        assertEquals("", pre.body());

        // an unknown origin is answered with the first configured one
        HttpResponse<String> post = RESTTriggerTest.send("POST", base + "/orders/1", "application/json", "{\"item\":\"x\"}",
            "Origin", "https://evil.example", "X-Trace", "t1");
        assertEquals(201, post.statusCode(), post.body());
        assertEquals("https://a.example", post.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("POST, OPTIONS", post.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        String allowed = post.headers().firstValue("Access-Control-Allow-Headers").orElse("");
        assertTrue(allowed.contains("X-Trace") && allowed.contains("Origin") && !allowed.contains("t1"), allowed);
    }

    @Test
    public void multiResourcePreflightListsTheVerbsOfTheMatchingResources() throws Exception {
        Map<String, String> op = new HashMap<String, String>();
        op.put("targetOperation", "execute");
        op.put("operations", "listOrders,createOrder,listItems");
        op.put("listOrders.HttpVerb", "GET");
        op.put("listOrders.ResourceURI", "/orders");
        op.put("listOrders.CORSAllowedOrigin", "https://a.example");
        op.put("createOrder.HttpVerb", "POST");
        op.put("createOrder.ResourceURI", "/orders");
        op.put("listItems.HttpVerb", "GET");
        op.put("listItems.ResourceURI", "/items");
        String base = RESTTriggerTest.deploy("CORSMULTI", op, null, false);

        HttpResponse<String> pre = RESTTriggerTest.send("OPTIONS", base + "/orders", null, null,
            "Origin", "https://a.example", "Access-Control-Request-Headers", "content-type");
        assertEquals(200, pre.statusCode(), pre.body());
        assertEquals("https://a.example", pre.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("[GET, OPTIONS, POST, OPTIONS]",
            pre.headers().allValues("Access-Control-Allow-Methods").stream().sorted().collect(java.util.stream.Collectors.toList()).toString());
        // a resource without CORSAllowedOrigin gets no preflight answer of its own
        HttpResponse<String> items = RESTTriggerTest.send("OPTIONS", base + "/items", null, null, "Origin", "https://a.example");
        assertTrue(items.headers().firstValue("Access-Control-Allow-Origin").isEmpty(), items.headers().map().toString());
    }
}
