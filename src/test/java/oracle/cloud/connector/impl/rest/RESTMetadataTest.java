package oracle.cloud.connector.impl.rest;

import static oracle.cloud.connector.impl.HttpTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import weblogic.servlet.internal.WebServer;

/** Metadata of a deployed REST trigger: the HTML page, Swagger 2 and OpenAPI 3 documents. */
public class RESTMetadataTest {

    @AfterAll
    static void stopServer() throws Exception {
        WebServer.stop();
    }

    @Test
    public void metadataDocumentsDescribeTheResource() throws Exception {
        String base = RESTTriggerTest.deploy("ORDERSMETA", RESTTriggerTest.singleResource(), null, false);

        HttpResponse<String> html = send("GET", base + "/metadata", null, null);
        assertEquals(200, html.statusCode(), html.body());
        assertTrue(html.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(html.body().contains("/orders/{id}"), html.body());

        HttpResponse<String> sw = send("GET", base + "/metadata/swagger", null, null);
        assertEquals(200, sw.statusCode(), sw.body());
        Swagger swagger = new SwaggerParser().parse(sw.body());
        assertNotNull(swagger, sw.body());
        io.swagger.models.Operation post = swagger.getPath("/orders/{id}").getPost();
        assertEquals("[body order, path id, query expand]", post.getParameters().stream()
            .map(p -> p.getIn() + " " + p.getName()).sorted().collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(swagger.getBasePath().endsWith("/ORDERSMETA/1.0"), swagger.getBasePath());
        assertEquals("ORDERSMETA", swagger.getInfo().getTitle());
        assertTrue(swagger.getDefinitions().get("order").getProperties().containsKey("item"), sw.body());

        HttpResponse<String> oa = send("GET", base + "/metadata/openapi?withExamples=true", null, null);
        assertEquals(200, oa.statusCode(), oa.body());
        SwaggerParseResult result = new OpenAPIV3Parser().readContents(oa.body());
        OpenAPI openapi = result.getOpenAPI();
        assertNotNull(openapi, oa.body() + result.getMessages());
        io.swagger.v3.oas.models.Operation op = openapi.getPaths().get("/orders/{id}").getPost();
        assertEquals(2, op.getParameters().size(), oa.body());
        assertNotNull(op.getResponses().get("500").getContent().get("application/json"), oa.body());
        assertTrue(openapi.getComponents().getSchemas().get("order").getProperties().containsKey("qty"), oa.body());
    }

    @Test
    public void swaggerGeneratorBuildsTheDocumentFromTheWsdl() throws Exception {
        java.util.Map<String, String> conn = new java.util.HashMap<String, String>();
        conn.put("cloud.adapter.sdk.version", "21.2.1");
        // the generator reads its WSDL with the web-services kit's factory (schemas as walker trees)
        javax.wsdl.Definition wsdl = new RESTSwaggerGenerator((javax.wsdl.Definition) null).parseWSDL("orders.wsdl",
            new org.xml.sax.InputSource(new java.io.StringReader(RESTTriggerTest.WSDL)));
        oracle.cloud.connector.impl.CloudInvocationContextImpl cic =
            new oracle.cloud.connector.impl.CloudInvocationContextImpl(wsdl, conn, RESTTriggerTest.singleResource());
        String url = "https://host.example:9443/ic/api/integration/v1/flows/rest/GEN/1.0/metadata/swagger";
        String json = new RESTSwaggerGenerator(RESTConfiguration.getInstance(new java.net.URI(url).getPath(), cic))
            .getSwagger(cic, url);
        Swagger swagger = new SwaggerParser().parse(json);
        assertNotNull(swagger, json);
        assertEquals("host.example:9443", swagger.getHost());
        assertEquals("/ic/api/integration/v1/flows/rest/GEN/1.0", swagger.getBasePath());
        io.swagger.models.Operation post = swagger.getPath("/orders/{id}").getPost();
        assertEquals("[body order, path id, query expand]", post.getParameters().stream()
            .map(p -> p.getIn() + " " + p.getName()).sorted().collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(swagger.getDefinitions().get("confirmation").getProperties().containsKey("id"), json);
        assertNotNull(post.getResponses().get("500"), json);
    }
}
