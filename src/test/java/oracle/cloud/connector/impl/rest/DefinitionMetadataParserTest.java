package oracle.cloud.connector.impl.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The endpoint URL of a REST operation read from a Swagger 2.0 or OpenAPI 3 document at
 * the connection URL.
 */
public class DefinitionMetadataParserTest {

    private HttpServer server;
    private String base;
    /**
     * Handlers run on server threads, hence the concurrent map.
     */
    private final Map<String, String> accepts = new ConcurrentHashMap<String, String>();

    @BeforeEach
    public void start() throws Exception {
        // Port 0 takes a free port. The port is then written into both documents so the resolved
        // URLs match base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // basePath ends in "/" and ResourceName starts with one, yet the result is
        // "/api/v1/orders" with a single slash.
        String swagger = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"t\",\"version\":\"1\"},"
            + "\"host\":\"127.0.0.1:" + server.getAddress().getPort() + "\",\"basePath\":\"/api/v1/\","
            + "\"schemes\":[\"http\"],\"paths\":{}}";
        // The {port} variable resolves to its default, so the server URL becomes base + "/v2/",
        // and with /orders base + "/v2/orders".
        String openapi = "openapi: 3.0.1\ninfo:\n  title: t\n  version: '1'\nservers:\n"
            + "  - url: http://127.0.0.1:{port}/v2/\n    variables:\n      port:\n        default: '"
            + server.getAddress().getPort() + "'\npaths: {}\n";
        serve("/swagger.json", swagger);
        serve("/openapi.yaml", openapi);
        serve("/notadoc", "just text");
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            // ConcurrentHashMap refuses null values, so a missing Accept header is recorded as the
            // string "null".
            accepts.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
    }

    @AfterEach
    public void stop() {
        server.stop(0);
    }

    private CloudInvocationContext context(String connectionType, String documentPath) {
        Map<String, String> connection = new HashMap<String, String>();
        connection.put("connectionUrl", base + documentPath);
        Map<String, String> operation = new HashMap<String, String>();
        operation.put("connectionType", connectionType);
        operation.put("ResourceName", "/orders");
        operation.put("ResourceURI", "/fallback");
        // No WSDL is needed; only the connection and operation properties are read.
        return new CloudInvocationContextImpl(null, connection, operation);
    }

    @Test
    public void resolvesEndpointFromBothDocumentKinds() throws Exception {
        CloudInvocationContext swaggerCtx = context("swagger", "/swagger.json");
        assertEquals(base + "/api/v1/orders", RESTUtil.getEndpointURI(swaggerCtx));
        // the resolved URL is kept on the context
        assertEquals(base + "/api/v1/orders", swaggerCtx.getContextObject("endpointURL"));
        // The Swagger document is requested with Accept application/json.
        assertEquals("application/json", accepts.get("/swagger.json"));

        assertEquals(base + "/v2/orders", RESTUtil.getEndpointURI(context("openapi", "/openapi.yaml")));
    }

    @Test
    public void otherKindsAndBadDocuments() throws Exception {
        // a kind without a document parser falls back to ResourceURI
        assertEquals("/fallback", new DefinitionMetadataParser("raml", context("raml", "/swagger.json")).getEndpointUrl());
        // so does an OpenAPI kind whose connection has no URL
        CloudInvocationContext noUrl = context("openapi", "");
        // The key is removed so it is absent, not empty.
        noUrl.getCloudConnectionProperties().remove("connectionUrl");
        assertEquals("/fallback", new DefinitionMetadataParser("openapi", noUrl).getEndpointUrl());
        // a document that is not Swagger, or an unreachable one, is an endpoint resolution fault
        assertThrows(CloudInvocationException.class, () -> RESTUtil.getEndpointURI(context("swagger", "/notadoc")));
        // /missing has no handler, so the server answers 404. That case is expected as
        // IllegalStateException rather than CloudInvocationException.
        assertThrows(IllegalStateException.class, () -> RESTUtil.getEndpointURI(context("openapi", "/missing")));
        assertThrows(CloudInvocationException.class, () -> RESTUtil.getEndpointURI(context("openapi", "/notadoc")));
    }
}
