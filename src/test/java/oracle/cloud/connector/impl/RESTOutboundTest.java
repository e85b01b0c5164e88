/*
 * Runs outbound REST operations through the example REST connection against a local HttpServer,
 * once for each Jersey stack selected by the jersey2 migration system property. Before each test a
 * server starts on a loopback port. handle records each request as one text line and answers with
 * the status, content type and reply held in the test's volatile fields, gzipped when gzip is set.
 * invoke reads the orders WSDL, merges operation overrides into a default JSON POST to /orders,
 * builds the message from a file or from inline XML, and invokes it. Tests change the reply fields
 * between calls and assert on the recorded lines, the translated response or the thrown fault.
 */
package oracle.cloud.connector.impl;

import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import com.example.adapter.rest.ExampleRESTConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.RemoteApplicationAuthenticationException;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.impl.rest.ClientResponseHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class RESTOutboundTest {

    /**
     * Resolved against the process's working directory; orders.wsdl and createOrder.xml are read
     * from here.
     */
    static final String DIR = "example/rest/";

    HttpServer server;
    /**
     * Written on server threads and read on the test thread, so a copy-on-write list is used. Each
     * entry has the form method, URI, Content-Type, X-Trace and body, separated by single spaces,
     * for example "POST /api/orders?priority=high application/json null {...}", with "null" for an
     * absent header.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Reply settings read by handle on every request. A value set for one case stays in force for
     * later calls in the same test until it is reset. JUnit creates a new test instance per method
     * by default, so each test starts with these values.
     */
    volatile int status = 200;
    volatile String contentType = "application/json";
    volatile byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
    volatile boolean gzip;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so any URI the adapter builds reaches handle.
        server.createContext("/", this::handle);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // Clears both properties that tests set, so the next test does not inherit a stack choice
        // or a size limit.
        System.clearProperty("oic.adapters.rest.jersey2.migration");
        System.clearProperty("adapter.maxStructuredMessageBodyLength");
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            // The body is drained completely before answering, so the recorded line holds the full
            // request text.
            in.transferTo(body);
        }
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
            + ex.getRequestHeaders().getFirst("Content-Type") + " " + ex.getRequestHeaders().getFirst("X-Trace") + " "
            + body.toString("UTF-8"));
        ex.getResponseHeaders().set("Content-Type", contentType);
        byte[] data = reply;
        // When gzip is set, the reply bytes are compressed and Content-Encoding announces it, so
        // the client must unzip the body to read the JSON; the length sent is that of the
        // compressed bytes.
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(reply);
            }
            data = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // An empty reply is sent with length -1, which HttpServer takes as no body; 0 would
        // instead mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    CloudMessage invoke(Map<String, String> ops, String requestFile) throws Exception {
        return invoke(ops, requestFile, null);
    }

    CloudMessage invoke(Map<String, String> ops, String requestFile, Map<String, Attachment> attachments) throws Exception {
        WSDLFactory factory = WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl");
        Definition wsdl = factory.newWSDLReader().readWSDL(new File(DIR + "orders.wsdl").toURI().toString());
        // The connection URL ends in /api, so the resource /orders arrives at the server as
        // /api/orders.
        Map<String, String> conn = map("connectionUrl", "http://localhost:" + server.getAddress().getPort() + "/api");
        Map<String, String> op = map("targetOperation", "createOrder", "HttpVerb", "POST", "ResourceURI", "/orders",
            "RequestMediaType", "application/json", "ResponseMediaType", "application/json", "RequestElementName", "order",
            "ResponseElementName", "orderResponse");
        // ops is applied after the defaults, so every key it holds replaces a default; for
        // example, map("RequestMediaType", "multipart/form-data") changes only the request type
        // and keeps POST and the JSON response.
        op.putAll(ops);
        // The context takes the WSDL definition, the connection map and the operation map, in that
        // order.
        CloudInvocationContextImpl context = new CloudInvocationContextImpl(wsdl, conn, op);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps each element's namespace URI and local name in the parsed
        // request.
        dbf.setNamespaceAware(true);
        // Text that starts with "<" is parsed as inline XML; anything else is a file name under
        // DIR.
        Document request = requestFile.startsWith("<")
            ? dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(requestFile)))
            : dbf.newDocumentBuilder().parse(new File(DIR + requestFile));
        // Without attachments the message carries only the XML payload.
        CloudMessage message = attachments == null ? CloudMessageFactory.newInstance().createCloudMessage(request)
            : CloudMessageFactory.newInstance().createCloudMessage(request, attachments);
        return new ExampleRESTConnection().getCloudOperation(context).invoke(message);
    }

    static String xml(CloudMessage message) throws Exception {
        // Prints the response payload as XML text so assertions can search it as a string.
        return CloudAdapterUtil.printXML(message.getMessagePayloadAsDocument());
    }

    @Test
    public void jsonCallOnBothStacks() throws Exception {
        reply = "{\"id\":7,\"status\":\"new\",\"item\":[\"pen\"]}".getBytes(StandardCharsets.UTF_8);
        // The query "priority=high" and the array "pen","ink" appear neither in the defaults nor
        // in the reply, so the sent request takes them from createOrder.xml.
        for (String jersey2 : new String[] {"false", "true"}) {
            System.setProperty("oic.adapters.rest.jersey2.migration", jersey2);
            requests.clear();
            String out = xml(invoke(map(), "createOrder.xml"));
            assertEquals(1, requests.size());
            // The fourth field is null because this call sends no X-Trace header.
            assertTrue(requests.get(0).startsWith("POST /api/orders?priority=high application/json null"), requests.get(0));
            assertTrue(requests.get(0).contains("\"item\":[\"pen\",\"ink\"]"), requests.get(0));
            assertTrue(out.contains("createOrderResponse"), out);
            // Accepts the status element with or without a namespace prefix in the printed XML.
            assertTrue(out.contains("<status>new</status>") || out.contains(":status>new<"), out);
        }
    }

    static Map<String, Attachment> attachment(String name, String type, String content) {
        Map<String, Attachment> map = new HashMap<String, Attachment>();
        // The attachment is keyed by its name, and its content is a stream over the UTF-8 bytes of
        // content.
        map.put(name, new AttachmentImpl(name, type, null, name, null, null,
            new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
        return map;
    }

    @Test
    public void httpErrorsAndUnreachablePortBecomeFaults() throws Exception {
        for (String jersey2 : new String[] {"false", "true"}) {
            System.setProperty("oic.adapters.rest.jersey2.migration", jersey2);
            // A 404 becomes a RemoteApplicationException whose message starts with a
            // genericRestFault element holding the status code and includes the reply text.
            status = 404;
            reply = "{\"message\":\"no such order\"}".getBytes(StandardCharsets.UTF_8);
            RemoteApplicationException e = assertThrows(RemoteApplicationException.class,
                () -> invoke(map(), "createOrder.xml"));
            assertTrue(e.getMessage().startsWith("<genericRestFault><errorCode>404</errorCode>"), e.getMessage());
            assertTrue(e.getMessage().contains("no such order"), e.getMessage());
            // The same reply sent with status 401 maps to the authentication subtype instead.
            status = 401;
            assertThrows(RemoteApplicationAuthenticationException.class, () -> invoke(map(), "createOrder.xml"));
        }
        // With the server stopped, nothing listens on the port, so each call fails to connect; the
        // fault then carries the endpoint invocation error text rather than an HTTP code.
        server.stop(0);
        for (String jersey2 : new String[] {"false", "true"}) {
            System.setProperty("oic.adapters.rest.jersey2.migration", jersey2);
            RemoteApplicationException e = assertThrows(RemoteApplicationException.class,
                () -> invoke(map(), "createOrder.xml"));
            assertTrue(e.getMessage().contains("Error while invoking the REST endpoint"), e.getMessage());
        }
    }

    @Test
    public void formMultipartBinaryAndGzipOnBothStacks() throws Exception {
        for (String jersey2 : new String[] {"false", "true"}) {
            System.setProperty("oic.adapters.rest.jersey2.migration", jersey2);
            // gzip reply
            requests.clear();
            // The response can contain "zipped" only if the client decompressed the gzip body
            // before translating it.
            gzip = true;
            reply = "{\"id\":8,\"status\":\"zipped\"}".getBytes(StandardCharsets.UTF_8);
            String out = xml(invoke(map(), "createOrder.xml"));
            assertTrue(out.contains(">zipped<"), jersey2 + out);
            gzip = false;
            // query parameters posted as form content
            requests.clear();
            // With postQueryParamsAsContent, the query parameter travels as a form body, so the
            // recorded line ends with "priority=high" and carries the form content type instead of
            // JSON.
            invoke(map("postQueryParamsAsContent", "true"), "createOrder.xml");
            assertTrue(requests.get(0).contains("application/x-www-form-urlencoded") && requests.get(0).endsWith(" priority=high"),
                jersey2 + requests.get(0));
            // multipart form data with an attachment
            requests.clear();
            // The multipart body must hold both the XML payload (its <id>7</id> comes from
            // createOrder.xml) and the text of the attachment.
            invoke(map("RequestMediaType", "multipart/form-data", "multipartRequestPayloadType", "application/xml"),
                "createOrder.xml", attachment("doc.txt", "text/plain", "attached text"));
            assertTrue(requests.get(0).contains("multipart/form-data") && requests.get(0).contains("attached text")
                && requests.get(0).contains("<id>7</id>"), jersey2 + requests.get(0));
            // raw bytes out and in
            requests.clear();
            // The octet-stream content type applies only to this raw call; it is set back right
            // after the call so that the next loop pass gets JSON again.
            contentType = "application/octet-stream";
            reply = "binary reply".getBytes(StandardCharsets.UTF_8);
            // With raw bytes both ways, the request body is the attachment's content "raw bytes",
            // and the raw reply comes back as a response attachment whose payload holds a
            // streamReference.
            CloudMessage response = invoke(map("isRequestRawBytes", "true", "isResponseRawBytes", "true",
                "RequestMediaType", "application/octet-stream"), "createOrder.xml", attachment("raw", "application/octet-stream", "raw bytes"));
            contentType = "application/json";
            assertTrue(requests.get(0).endsWith(" raw bytes"), jersey2 + requests.get(0));
            Attachment stored = response.getAttachments().values().iterator().next();
            assertEquals("binary reply", new String(stored.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(xml(response).contains("streamReference"), xml(response));
        }
        // the response handler reads a gzip Jersey 2 reply unzipped
        gzip = true;
        // After the loop, reply still holds "binary reply" and gzip is on again. A plain Jersey 2
        // client GET therefore receives a compressed body, and getPayloadJersey2 must return it
        // decompressed.
        javax.ws.rs.core.Response zipped = javax.ws.rs.client.ClientBuilder.newClient()
            .target("http://localhost:" + server.getAddress().getPort() + "/api").request().get();
        assertEquals("binary reply", new String((byte[]) new ClientResponseHandler(zipped).getPayloadJersey2(), StandardCharsets.UTF_8));
    }

    /**
     * Builds a one-part multipart body with boundary XB. For example, type application/json and
     * body {} give "--XB\r\nContent-Type: application/json\r\n\r\n{}\r\n--XB--\r\n".
     */
    static byte[] multipart(String type, String body) {
        return ("--XB\r\nContent-Type: " + type + "\r\n\r\n" + body + "\r\n--XB--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void multipartRepliesOnBothStacks() throws Exception {
        // Set once for the whole test, so it matches the XB boundary that multipart writes into
        // every reply.
        contentType = "multipart/mixed; boundary=XB";
        for (String jersey2 : new String[] {"false", "true"}) {
            System.setProperty("oic.adapters.rest.jersey2.migration", jersey2);
            reply = multipart("application/json", "{\"id\":7,\"status\":\"multi\"}");
            String out = xml(invoke(map("ResponseMediaType", "multipart/mixed", "multipartResponsePayloadType",
                "application/json"), "createOrder.xml"));
            assertTrue(out.contains(">multi<"), jersey2 + out);
            // the part's line breaks are kept
            reply = multipart("application/xml", "<orderResponse xmlns=\"urn:example:orders\"><id>7</id>"
                + "<status>line 1\nline 2</status></orderResponse>");
            // The XML part's status contains a newline that must survive parsing of the multipart
            // reply.
            out = xml(invoke(map("ResponseMediaType", "multipart/mixed", "multipartResponsePayloadType",
                "application/xml"), "createOrder.xml"));
            assertTrue(out.contains(">line 1\nline 2<"), jersey2 + out);
        }
    }

    @Test
    public void headersConnectivityPropertiesAndSizeLimitOnBothStacks() throws Exception {
        // The request carries a custom X-Trace header, plus a relative URI and a PATCH method in
        // ConnectivityProperties, which take the place of the default POST to /orders.
        String request = "<createOrder xmlns='urn:x'><HTTPHeaders><CustomHTTPHeaders><X-Trace>abc</X-Trace></CustomHTTPHeaders></HTTPHeaders>"
            + "<ConnectivityProperties><RestAPI><RelativeURI>/orders/special</RelativeURI><Http><Method>PATCH</Method></Http></RestAPI>"
            + "</ConnectivityProperties><order xmlns='urn:example:orders'><id>7</id><item>pen</item></order></createOrder>";
        reply = "{\"id\":7,\"status\":\"new\"}".getBytes(StandardCharsets.UTF_8);
        for (String jersey2 : new String[] {"false", "true"}) {
            System.setProperty("oic.adapters.rest.jersey2.migration", jersey2);
            requests.clear();
            invoke(map(), request);
            // The overrides reach the server: method PATCH, the path under /api, X-Trace value abc
            // as the fourth field, and a JSON body built from the order element.
            assertTrue(requests.get(0).startsWith("PATCH /api/orders/special application/json abc {\"id\":7"), jersey2 + requests.get(0));
            // a plus sign in the path is sent as it is
            requests.clear();
            invoke(map(), request.replace("/orders/special", "/orders/c++"));
            assertTrue(requests.get(0).startsWith("PATCH /api/orders/c++ "), jersey2 + requests.get(0));
            // an absolute endpoint that is no URI stops the call instead of sending it to the configured one
            requests.clear();
            String badEndpoint = request.replace("<RelativeURI>/orders/special</RelativeURI>",
                "<AbsoluteEndpointURI>http://localhost/orders/{bad</AbsoluteEndpointURI>");
            RemoteApplicationException bad = assertThrows(RemoteApplicationException.class, () -> invoke(map(), badEndpoint));
            assertTrue(bad.getMessage().contains("Could not process connectivity properties"), bad.getMessage());
            assertEquals(0, requests.size(), jersey2 + requests);
        }
        // a relative URI that Jersey 2 cannot parse stops the call instead of going to the configured endpoint
        requests.clear();
        assertThrows(RemoteApplicationException.class, () -> invoke(map(), request.replace("/orders/special", "/orders/{bad")));
        assertEquals(0, requests.size(), requests.toString());
        // the Jersey 1 path reads the structured payload limit on every call (Jersey 2 once, at class load)
        System.setProperty("oic.adapters.rest.jersey2.migration", "false");
        // Ten bytes is less than the JSON this request produces, so the Jersey 1 call is refused
        // with the threshold message; stop clears the property afterward.
        System.setProperty("adapter.maxStructuredMessageBodyLength", "10");
        RemoteApplicationException e = assertThrows(RemoteApplicationException.class, () -> invoke(map(), request));
        assertTrue(e.getMessage().contains("exceeds the maximum allowed threshold of 10 bytes"), e.getMessage());
    }
}
