/*
 * Sends the example order request through ExampleSOAPConnection's cloud operation to an embedded
 * HTTP server that records each request and answers with a SOAP envelope. The server puts the
 * request path into a urn:trace Served SOAP header, so tests can tell which endpoint URL was
 * chosen. Path /empty gets an empty Body, and /unauthorized gets status 401. context() copies the
 * example target WSDL with its address rewritten to base + "/fromWsdl", which makes that address
 * the fallback when neither the connection nor the context sets endpointURL. @BeforeEach starts a
 * new server for each test and @AfterEach stops it.
 */
package oracle.cloud.connector.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import com.example.adapter.soap.ExampleSOAPConnection;
import com.sun.net.httpserver.HttpServer;

import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.RemoteApplicationAuthenticationException;
import oracle.cloud.connector.api.RemoteApplicationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Outbound SOAP through AbstractCloudApplicationConnection, CloudOperationImpl and SOAPEndpoint. */
public class SOAPOutboundTest {

    /**
     * Namespace of the getOrderResponse element in the server's reply.
     */
    static final String NS = "http://example.com/orders";

    HttpServer server;
    String base;
    /** path -> the request seen there: headers (lower-case names) and "body". */
    final Map<String, Map<String, String>> seen = new ConcurrentHashMap<String, Map<String, String>>();

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<String, String>();
            // Header names are lower-cased and only the first value is kept, so tests look up keys
            // such as "soapaction" and "x-trace".
            exchange.getRequestHeaders().forEach((k, v) -> request.put(k.toLowerCase(), v.get(0)));
            request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            seen.put(path, request);
            // The reply echoes the request path in the Served header; for /empty the Body element
            // has no children.
            byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
                + "<t:Served xmlns:t=\"urn:trace\">" + path + "</t:Served></s:Header><s:Body>"
                + (path.equals("/empty") ? "" : "<ord:getOrderResponse xmlns:ord=\"" + NS + "\"><ord:order><ord:orderId>1"
                + "</ord:orderId></ord:order></ord:getOrderResponse>") + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.getResponseHeaders().set("X-Reply", "yes");
            // Only /unauthorized gets 401; every other path, /empty included, gets 200.
            exchange.sendResponseHeaders(path.equals("/unauthorized") ? 401 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    CloudInvocationContextImpl context(Map<String, String> connectionProperties) throws Exception {
        // Each call rewrites the copy of target.wsdl and sets targetWSDLURL in the map the caller
        // passed, so that map is changed in place.
        Path wsdl = dir.resolve("target.wsdl");
        Files.write(wsdl, new String(Files.readAllBytes(new File("example/soap/target.wsdl").toPath()), StandardCharsets.UTF_8)
            .replace("http://localhost:18089/orders", base + "/fromWsdl").getBytes(StandardCharsets.UTF_8));
        connectionProperties.put("targetWSDLURL", wsdl.toUri().toString());
        // The integration WSDL is read with the WSDL factory implementation named here.
        Definition integration = WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl").newWSDLReader()
            .readWSDL(new File("example/soap/integration.wsdl").toURI().toString());
        Map<String, String> interaction = new HashMap<String, String>();
        interaction.put("targetOperation", "getOrder");
        // The operation path is the value the server receives as SOAPAction, in quotes.
        interaction.put("operationPath", "http://example.com/orders/getOrder");
        return new CloudInvocationContextImpl(integration, connectionProperties, interaction);
    }

    static CloudMessage request() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the request's ord: elements in their namespace in the payload
        // document.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new File("example/soap/requests/order-42.xml"));
        return CloudMessageFactory.newInstance().createCloudMessage(doc);
    }

    /**
     * Matches the header name without regard to case and returns null when no header matches. When
     * a header's value is a List it returns the first element, so HTTP headers and SOAP headers
     * compare as plain strings.
     */
    static String header(CloudMessage message, String name) {
        for (MessageHeader h : message.getHeaders()) {
            if (h.getHeaderName().equalsIgnoreCase(name)) {
                return h.getValue() instanceof List ? String.valueOf(((List<?>) h.getValue()).get(0)) : String.valueOf(h.getValue());
            }
        }
        return null;
    }

    @Test
    public void headersReachTheServerAndTheReplyComesBack() throws Exception {
        CloudMessage message = request();
        // Adds one HTTP header and one SOAP header element, Trace, whose id child holds t-1; both
        // must reach the server.
        message.addMessageHeader(CloudAdapterUtil.buildHeader("X-Trace", "abc"));
        message.addMessageHeader(new SOAPHeaderBuilder(new QName("urn:trace", "Trace"), false, null)
            .addChild(new QName("urn:trace", "id"), "t-1").build());

        CloudMessage reply = new ExampleSOAPConnection().getCloudOperation(context(new HashMap<String, String>())).invoke(message);

        Map<String, String> request = seen.get("/fromWsdl");
        assertEquals("abc", request.get("x-trace"));
        assertEquals("\"http://example.com/orders/getOrder\"", request.get("soapaction"));
        assertTrue(request.get("body").contains("Trace xmlns") && request.get("body").contains(">t-1<"), request.get("body"));
        assertTrue(request.get("body").contains(">42</ord:orderId>"), request.get("body"));

        // The reply payload is the element inside the SOAP Body. Its headers carry both the HTTP
        // header X-Reply and the SOAP header Served from the envelope.
        assertEquals("getOrderResponse", reply.getMessagePayloadAsDocument().getDocumentElement().getLocalName());
        assertEquals("yes", header(reply, "X-Reply"));
        assertEquals("/fromWsdl", header(reply, "Served"));
    }

    @Test
    public void endpointURLComesFromContextThenConnectionThenTargetWSDL() throws Exception {
        Map<String, String> connection = new HashMap<String, String>();
        connection.put("endpointURL", base + "/fromConnection");
        CloudMessage reply = new ExampleSOAPConnection().getCloudOperation(context(connection)).invoke(request());
        assertEquals("/fromConnection", header(reply, "Served"));

        connection = new HashMap<String, String>();
        connection.put("endpointURL", base + "/fromConnection");
        CloudInvocationContextImpl ctx = context(connection);
        ctx.setContextObject("endpointURL", base + "/fromContext");
        reply = new ExampleSOAPConnection().getCloudOperation(ctx).invoke(request());
        assertEquals("/fromContext", header(reply, "Served"));
    }

    @Test
    public void unauthorizedIsAnAuthenticationException() throws Exception {
        Map<String, String> connection = new HashMap<String, String>();
        connection.put("endpointURL", base + "/unauthorized");
        RemoteApplicationAuthenticationException e = assertThrows(RemoteApplicationAuthenticationException.class,
            () -> new ExampleSOAPConnection().getCloudOperation(context(connection)).invoke(request()));
        // A 401 status becomes an authentication exception whose application message has the XML
        // payload type.
        assertEquals(MessageType.XML, e.getApplicationMessage().getPayloadMessageType());
    }

    @Test
    public void emptyBodyIsAnEmptyReplyOnlyWhenAllowed() throws Exception {
        Map<String, String> connection = new HashMap<String, String>();
        connection.put("endpointURL", base + "/empty");
        assertThrows(RemoteApplicationException.class,
            () -> new ExampleSOAPConnection().getCloudOperation(context(connection)).invoke(request()));

        CloudInvocationContextImpl ctx = context(connection);
        ctx.setContextObject("allowEmptySoapBody", Boolean.TRUE);
        CloudMessage reply = new ExampleSOAPConnection().getCloudOperation(ctx).invoke(request());
        assertNull(reply.getMessagePayloadAsDocument().getDocumentElement());
        assertEquals("/empty", header(reply, "Served"));
    }
}
