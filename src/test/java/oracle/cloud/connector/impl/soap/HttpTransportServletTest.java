/*
 * Deploys an echo SOAP endpoint on the embedded web server and exercises it over HTTP. deploy
 * drives a private WebCreatorModule to production and registers one endpoint whose receiver,
 * EchoReceiver, replies with a text summary of the payload, selected headers and attachment count.
 * The tests post SOAP 1.1, SOAP 1.2, multipart and invalid requests through call, or through a raw
 * socket, and check status, content type and body. module and url are static state set once before
 * all tests; the main endpoint is removed once after them. The last test adds and removes a second
 * endpoint on the same module, so it relies on deploy having run.
 */
package oracle.cloud.connector.impl.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.HttpTestSupport;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import weblogic.application.UpdateListener;
import weblogic.servlet.internal.WebServer;

/**
 * A SOAP endpoint deployed through WebCreatorModule.createEndPoint on the embedded
 * server, called over HTTP.
 */
public class HttpTransportServletTest {

    /**
     * Context path of the main endpoint, also the path part of url and the name passed to
     * deleteEndPoint.
     */
    private static final String CONTEXT = "test/soap/echo";
    /**
     * Resolved against the working directory, so the tests must run from a directory that holds
     * example/host/echo.wsdl.
     */
    private static final Path WSDL = Paths.get("example/host/echo.wsdl").toAbsolutePath();
    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static WebCreatorModule module;
    private static String url;

    /** Answers directly with what it received: payload, SOAP header, HTTP header, attachments. */
    public static class EchoReceiver extends BaseSOAPMessageReceiver {
        @Override
        public CloudMessage onMessage(CloudMessage message) throws Exception {
            Element in = (Element) message.getMessagePayload();
            // A payload element named fail makes the receiver throw, which
            // faultsAndRejectedRequests expects back as a SOAP fault with status 500 carrying this
            // message.
            if ("fail".equals(in.getLocalName())) {
                throw new Exception("receiver refused " + in.getTextContent());
            }
            // The reply text starts with local name and text, so <x:echo>hello</x:echo> gives
            // "echo=hello"; the matching headers follow in getHeaders order, then the attachment
            // count.
            StringBuilder sb = new StringBuilder(in.getLocalName() + "=" + in.getTextContent());
            for (MessageHeader h : message.getHeaders()) {
                // Only the SOAP header token and the HTTP header X-Test (in any case) are echoed,
                // so other headers the transport adds do not change the expected strings.
                if ("token".equals(h.getHeaderName()) || "X-Test".equalsIgnoreCase(h.getHeaderName())) {
                    sb.append(";").append(h.getHeaderName()).append("=").append(h.getValue());
                }
            }
            // A null attachment list counts as 0, so plain SOAP requests end with attachments=0.
            sb.append(";attachments=").append(message.getAttachments() == null ? 0 : message.getAttachments().size());
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets createElementNS keep the urn:t namespace and t prefix on
            // the reply element.
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().newDocument();
            Element reply = doc.createElementNS("urn:t", "t:reply");
            reply.setTextContent(sb.toString());
            doc.appendChild(reply);
            return CloudMessageFactory.newInstance().createCloudMessage(reply);
        }

        /**
         * run and release have nothing to do for this receiver.
         */
        @Override
        public void run() {
        }

        @Override
        public void release() {
        }
    }

    @BeforeAll
    static void deploy() throws Exception {
        // a module of its own (the factory's shared one also holds other tests' endpoints), driven
        // through its lifecycle as the server does; its endpoints join it as sub-modules
        module = new WebCreatorModule("soap-test");
        module.init(null, null, UpdateListener.Registration.NOOP);
        module.prepare();
        module.activate();
        module.start();
        module.adminToProduction();
        module.createEndPoint(context(CONTEXT));
        // The port is read from the embedded server, so url matches whatever port it is listening
        // on.
        url = "http://localhost:" + WebServer.getPort() + "/" + CONTEXT;
    }

    @AfterAll
    static void undeploy() throws Exception {
        // Only the main endpoint is removed here; deletedEndpointIsGoneAndCanBeCreatedAgain
        // deletes its own endpoint itself.
        module.deleteEndPoint(CONTEXT);
    }

    /**
     * Each call builds a fresh receiver, so an endpoint created again gets a new receiver object;
     * the WSDL text is its SOAP binding and the file's URI its external WSDL.
     */
    private static CloudAdapterEndpointContext context(String uri) throws Exception {
        EchoReceiver receiver = new EchoReceiver();
        receiver.setSOAPBindingWSDL(new String(Files.readAllBytes(WSDL), StandardCharsets.UTF_8));
        receiver.setExternalWSDL(WSDL.toUri());
        return HttpTestSupport.endpoint(uri, receiver,
            new CloudInvocationContextImpl(null, new HashMap<>(), new HashMap<>()));
    }

    private static String envelope(String ns, String header, String body) {
        return "<e:Envelope xmlns:e=\"" + ns + "\">" + (header == null ? "" : "<e:Header>" + header + "</e:Header>")
            + "<e:Body>" + body + "</e:Body></e:Envelope>";
    }

    /** Returns status, content type and body. */
    static String[] call(String method, String target, String contentType, String body, boolean chunked)
        throws Exception {
        // Each call opens its own connection; X-Test is set on every request so the replies can
        // show an HTTP header reaching the receiver.
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Test", "from-http");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            // A 32-byte chunk size sends these envelopes as several chunks with no Content-Length
            // header.
            if (chunked) {
                c.setChunkedStreamingMode(32);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; from 400 up getInputStream throws, so the error
        // stream is read instead, and it may be null when there is no error body.
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(buf);
        }
        // Index 0 holds the status, 1 the content type (null if the response has none), 2 the body
        // decoded as UTF-8.
        return new String[] {String.valueOf(status), c.getContentType(), buf.toString("UTF-8")};
    }

    @Test
    void soapRequestsReachTheReceiverAndGetItsReply() throws Exception {
        String[] r = call("POST", url, "text/xml; charset=utf-8", envelope(SOAP11,
            "<h:token xmlns:h=\"urn:h\">abc</h:token>", "<x:echo xmlns:x=\"urn:example:echo\">hello</x:echo>"), false);
        // The body is passed as the assertion message so a failure shows the server's reply.
        assertEquals("200", r[0], r[2]);
        assertTrue(r[1].startsWith("text/xml"), r[1]);
        // The expected text assumes getHeaders lists the SOAP header token before the HTTP header
        // X-Test.
        assertTrue(r[2].contains(SOAP11) && r[2].contains("echo=hello;token=abc;X-Test=from-http;attachments=0"), r[2]);

        // SOAP 1.2, sent chunked: let through by the body length filter
        r = call("POST", url, "application/soap+xml; charset=utf-8",
            envelope(SOAP12, null, "<x:echo xmlns:x=\"urn:example:echo\">chunked twelve</x:echo>"), true);
        assertEquals("200", r[0], r[2]);
        assertTrue(r[1].startsWith("application/soap+xml"), r[1]);
        assertTrue(r[2].contains(SOAP12) && r[2].contains("echo=chunked twelve;X-Test=from-http"), r[2]);

        // SOAP with an attachment
        String related = "--B\r\nContent-Type: text/xml\r\nContent-ID: <root>\r\n\r\n"
            + envelope(SOAP11, null, "<echo>with file</echo>")
            + "\r\n--B\r\nContent-Type: text/plain\r\nContent-ID: <file1>\r\n\r\nattached\r\n--B--\r\n";
        // start="<root>" points at the first part, the envelope, so only the text/plain part with
        // Content-ID file1 counts as an attachment.
        r = call("POST", url, "multipart/related; type=\"text/xml\"; start=\"<root>\"; boundary=B", related, false);
        assertEquals("200", r[0], r[2]);
        assertTrue(r[2].contains("echo=with file;X-Test=from-http;attachments=1"), r[2]);
    }

    @Test
    void faultsAndRejectedRequests() throws Exception {
        // the receiver fails: a SOAP fault with its message and status 500
        String[] r = call("POST", url, "text/xml", envelope(SOAP11, null, "<fail>now</fail>"), false);
        assertEquals("500", r[0]);
        assertTrue(r[2].contains("Fault") && r[2].contains("receiver refused now"), r[2]);
        // not a SOAP media type
        assertEquals("415", call("POST", url, "application/json", "{}", false)[0]);
        // not a SOAP envelope: a client fault
        r = call("POST", url, "application/soap+xml", "<not-soap/>", false);
        // The request was sent as application/soap+xml, so the client fault is expected under the
        // SOAP 1.2 code Sender.
        assertEquals("400", r[0]);
        assertTrue(r[2].contains("Sender"), r[2]);
        // no Content-Length and not chunked: refused by the endpoint's body length filter
        try (Socket s = new Socket("localhost", WebServer.getPort())) {
            // A raw socket is used because this request carries neither Content-Length nor chunked
            // encoding; Connection: close makes the server end the stream so readAllBytes returns.
            s.getOutputStream().write(("POST /" + CONTEXT + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // ISO-8859-1 maps each byte to one char, so the status line is compared exactly as
            // sent.
            String head = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(head.startsWith("HTTP/1.1 411"), head);
        }
    }

    @Test
    void wsdlAndImportedSchemaAreServed() throws Exception {
        String[] r = call("GET", url + "?wsdl", null, null, false);
        assertEquals("200", r[0]);
        assertTrue(r[2].contains("EchoService"), r[2]);
        Matcher m = Pattern.compile("schemaLocation=\"([^\"]+)\"").matcher(r[2]);
        assertTrue(m.find(), r[2]);
        // The attribute value is XML-escaped in the served WSDL, so &amp; is turned back into &
        // before it is used as a URL.
        String location = m.group(1).replace("&amp;", "&");
        // The schema location must be rewritten to this endpoint's URL with a ?SCHEMA query, not
        // left pointing at the file on disk.
        assertTrue(location.startsWith(url) && location.contains("?SCHEMA"), location);
        r = call("GET", location, null, null, false);
        assertEquals("200", r[0]);
        assertTrue(r[2].contains("<xsd:element name=\"reply\">"), r[2]);
        // The encoded query reads ?SCHEMA/file:/none.xsd; a schema location the endpoint does not
        // serve must give 404.
        assertEquals("404", call("GET", url + "?SCHEMA%2Ffile%3A%2Fnone.xsd", null, null, false)[0]);
    }

    @Test
    void deletedEndpointIsGoneAndCanBeCreatedAgain() throws Exception {
        // A separate path keeps this test from touching CONTEXT, which the other tests use.
        String uri = "test/soap/other";
        String other = "http://localhost:" + WebServer.getPort() + "/" + uri;
        String request = envelope(SOAP11, null, "<echo>again</echo>");
        module.createEndPoint(context(uri));
        assertEquals("200", call("POST", other, "text/xml", request, false)[0]);
        module.deleteEndPoint(uri);
        assertEquals("404", call("POST", other, "text/xml", request, false)[0]);
        // created again (from standby): served again
        module.createEndPoint(context(uri));
        String[] r = call("POST", other, "text/xml", request, false);
        assertEquals("200", r[0], r[2]);
        assertTrue(r[2].contains("echo=again"), r[2]);
        module.deleteEndPoint(uri);
        // After the second delete even the WSDL request gives 404, so nothing of the endpoint is
        // still served.
        assertEquals("404", call("GET", other + "?wsdl", null, null, false)[0]);
    }
}
