/*
 * Runs UCMFileDownloadService's download and search against an in-process HttpServer standing in
 * for the document service. start serves a generated WSDL on GET; for SOAP posts, answer parses
 * the envelope, checks the WS-Security UsernameToken or takes the Authorization header, records
 * who called which service with which fields in seen, and replies with a fixed document whose
 * dDocName is DOC42. The tests read seen by index, so their assertions depend on the order of
 * requests; the server and seen are new for each test. A second context, /app, plays the adapter's
 * own target service and only records "app".
 */
package oracle.cloud.connector.impl.ucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.wsdl.Definition;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.CloudMessageFactoryImpl;
import oracle.cloud.connector.impl.SOAPEndpoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GET_FILE and GET_SEARCH_RESULTS sent to a local document service that checks the
 * WS-Security header (or the bearer token).
 */
public class UCMFileDownloadServiceTest {

    /**
     * Namespace of the Service, Field and response elements in both the WSDL and the answers.
     */
    private static final String UCM = "http://www.oracle.com/UCM";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /**
     * Bound to port 0 so the system picks a free port; all URLs are derived from it in start.
     */
    private HttpServer server;
    private String wsdlUrl;
    private String appWsdlUrl;
    /** One line per request: "user|password|service|fields" or "bearer|token|service|fields". */
    private final List<String> seen = new CopyOnWriteArrayList<String>();

    @BeforeEach
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/idcws/GenericSoapPort";
        // This WSDL URL is what the service receives as ucmUrl in context.
        wsdlUrl = address + "?WSDL";
        appWsdlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app?WSDL";
        server.createContext("/app", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                // The /app WSDL advertises /app itself as its address, so a client built from it
                // posts back to this context.
                reply(exchange, 200, "text/xml", wsdl(appWsdlUrl.replace("?WSDL", "")));
            } else {
                // The request body is read fully before replying; only the "app" entry in seen
                // matters for this context.
                exchange.getRequestBody().readAllBytes();
                seen.add("app");
                reply(exchange, 200, "text/xml;charset=UTF-8", "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                      + "<env:Body><GenericResponse xmlns=\"" + UCM + "\"/></env:Body></env:Envelope>");
            }
        });
        server.createContext("/idcws/GenericSoapPort", exchange -> {
            try {
                if ("GET".equals(exchange.getRequestMethod())) {
                    reply(exchange, 200, "text/xml", wsdl(address));
                } else {
                    // Any exception from answer, such as a rejected WS-Security header or a
                    // missing element, becomes a 500 SOAP fault carrying its toString.
                    reply(exchange, 200, "text/xml;charset=UTF-8", answer(exchange));
                }
            } catch (Exception e) {
                reply(exchange, 500, "text/xml;charset=UTF-8", fault(e.toString()));
            }
        });
        server.start();
    }

    @AfterEach
    public void stop() {
        server.stop(0);
    }

    /**
     * sendResponseHeaders with the exact byte length sets Content-Length; closing the body stream
     * completes the exchange.
     */
    private static void reply(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Checks the security of the request and answers with the service and the fields it got. */
    private String answer(HttpExchange exchange) throws Exception {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        String who;
        Element security = first(doc, WSSE, "Security");
        if (security != null) {
            Element token = first(security, WSSE, "UsernameToken");
            // first returns null for a missing element, and the calls below then throw, so a
            // Security header lacking any of these elements ends in a 500 fault.
            Element password = first(token, WSSE, "Password");
            Element nonce = first(token, WSSE, "Nonce");
            Element stamp = first(security, WSU, "Timestamp");
            Instant created = Instant.parse(first(token, WSU, "Created").getTextContent());
            Instant expires = Instant.parse(first(stamp, WSU, "Expires").getTextContent());
            // Accepts only a PasswordText password, a nonce that decodes to 16 bytes, a token
            // Created equal to the Timestamp's Created, and an Expires later than Created.
            if (!password.getAttribute("Type").endsWith("#PasswordText")
                || java.util.Base64.getDecoder().decode(nonce.getTextContent()).length != 16
                || !created.equals(Instant.parse(first(stamp, WSU, "Created").getTextContent()))
                || !expires.isAfter(created)) {
                throw new IllegalStateException("bad WS-Security header");
            }
            // For the default context this gives "alice|secret1".
            who = first(token, WSSE, "Username").getTextContent() + "|" + password.getTextContent();
        } else {
            // With no Security header the raw Authorization value is recorded, e.g. "bearer|Bearer
            // tok-1".
            who = "bearer|" + exchange.getRequestHeaders().getFirst("Authorization");
        }
        Element service = first(doc, UCM, "Service");
        StringBuilder fields = new StringBuilder();
        // Every Field under Service is appended with a trailing semicolon, so one field dID=1234
        // gives "dID=1234;".
        NodeList list = service.getElementsByTagNameNS(UCM, "Field");
        for (int i = 0; i < list.getLength(); i++) {
            Element f = (Element) list.item(i);
            fields.append(f.getAttribute("name")).append('=').append(f.getTextContent()).append(';');
        }
        // An entry reads like "alice|secret1|GET_FILE|dID=1234;".
        seen.add(who + "|" + service.getAttribute("IdcService") + "|" + fields);
        // The reply is the same for every request apart from echoing IdcService: StatusCode 0 and
        // dDocName DOC42.
        return "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
            + "<ns2:GenericResponse xmlns:ns2=\"" + UCM + "\"><ns2:Service IdcService=\""
            + service.getAttribute("IdcService") + "\"><ns2:Document>"
            + "<ns2:Field name=\"StatusCode\">0</ns2:Field><ns2:Field name=\"dDocName\">DOC42</ns2:Field>"
            + "</ns2:Document></ns2:Service></ns2:GenericResponse></env:Body></env:Envelope>";
    }

    /**
     * Takes a Document or an Element because each declares getElementsByTagNameNS on its own;
     * returns the first descendant match in document order, or null if there is none.
     */
    private static Element first(Object parent, String ns, String name) {
        NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS(ns, name)
            : ((Element) parent).getElementsByTagNameNS(ns, name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /**
     * Builds a SOAP 1.1 Server fault whose faultstring holds the text.
     */
    private static String fault(String text) {
        return "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body><env:Fault>"
            + "<faultcode>env:Server</faultcode><faultstring>" + text.replace("<", "&lt;").replace("&", "&amp;")
            + "</faultstring></env:Fault></env:Body></env:Envelope>";
    }

    /**
     * A minimal document-literal WSDL with one operation; address becomes the soap:address
     * location, so the client posts to the path that served the WSDL.
     */
    private static String wsdl(String address) {
        return "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + UCM + "\" targetNamespace=\"" + UCM + "\">"
            + "<types><xsd:schema targetNamespace=\"" + UCM + "\" elementFormDefault=\"qualified\">"
            + "<xsd:element name=\"GenericRequest\" type=\"xsd:anyType\"/>"
            + "<xsd:element name=\"GenericResponse\" type=\"xsd:anyType\"/></xsd:schema></types>"
            + "<message name=\"GenericRequest\"><part name=\"parameters\" element=\"tns:GenericRequest\"/></message>"
            + "<message name=\"GenericResponse\"><part name=\"parameters\" element=\"tns:GenericResponse\"/></message>"
            + "<portType name=\"GenericSoapPortType\"><operation name=\"GenericSoapOperation\">"
            + "<input message=\"tns:GenericRequest\"/><output message=\"tns:GenericResponse\"/></operation></portType>"
            + "<binding name=\"GenericSoapBinding\" type=\"tns:GenericSoapPortType\">"
            + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
            + "<operation name=\"GenericSoapOperation\"><soap:operation soapAction=\"urn:GenericSoap/GenericSoapOperation\"/>"
            + "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>"
            + "<service name=\"GenericSoapService\"><port name=\"GenericSoapPort\" binding=\"tns:GenericSoapBinding\">"
            + "<soap:address location=\"" + address + "\"/></port></service></definitions>";
    }

    /**
     * extra is applied last, so it can add or override properties, e.g. ucmUser.
     */
    private CloudInvocationContext context(Map<String, String> extra) {
        Map<String, String> connection = new HashMap<String, String>();
        connection.put("ucmUrl", wsdlUrl);
        connection.put("username", "alice");
        connection.put("password", "secret1");
        connection.putAll(extra);
        return new CloudInvocationContextImpl(null, connection, new HashMap<String, String>());
    }

    /**
     * Scans every Field in the payload and returns the text of the first one whose name attribute
     * matches, or null.
     */
    private static String field(CloudMessage response, String name) throws Exception {
        NodeList list = response.getMessagePayloadAsDocument().getElementsByTagNameNS(UCM, "Field");
        for (int i = 0; i < list.getLength(); i++) {
            if (name.equals(((Element) list.item(i)).getAttribute("name"))) {
                return list.item(i).getTextContent();
            }
        }
        return null;
    }

    @Test
    public void downloadsAndSearchesWithWsSecurity() throws Exception {
        UCMFileDownloadService service = new UCMFileDownloadService();
        CloudInvocationContext ctx = context(new HashMap<String, String>());
        // The dID context object becomes the single dID field of GET_FILE.
        ctx.setContextObject("dID", "1234");
        CloudMessage response = service.downloadFile(ctx);
        assertEquals("DOC42", field(response, "dDocName"));
        // The test expects validateStatus not to throw for a response whose StatusCode is 0.
        service.validateStatus(ctx, response);
        assertEquals("alice|secret1|GET_FILE|dID=1234;", seen.get(0));

        // the user named by "ucmUser" is sent in place of the connection's user
        CloudInvocationContext searchCtx = context(Map.of("ucmUser", "ucm_reader"));
        searchCtx.setContextObject("QueryText", "dDocTitle <substring> `invoice`");
        assertNotNull(service.searchFile(searchCtx));
        // The search sends SortField=dID and SortOrder=ASC after the query, and still uses the
        // connection's password.
        assertEquals("ucm_reader|secret1|GET_SEARCH_RESULTS|QueryText=dDocTitle <substring> `invoice`;"
                     + "SortField=dID;SortOrder=ASC;", seen.get(1));

        // the adapter's own target WSDL in the shared context is put back after the call, so a
        // later operation on that context still goes to the adapter's service
        Definition appWsdl = CloudAdapterUtil.parseDefinition(appWsdlUrl, ctx);
        ctx.setContextObject("wsdlDefinition", appWsdl);
        service.downloadFile(ctx);
        assertSame(appWsdl, ctx.getContextObject("wsdlDefinition"));
        SOAPEndpoint app = new SOAPEndpoint();
        app.initialize(ctx);
        app.invoke(CloudMessageFactoryImpl.newInstance().createCloudMessage(
            AbstractUCMService.createRootElement("GenericRequest", UCM).getOwnerDocument()));
        // seen[2] is the GET_FILE from the downloadFile call above; an "app" entry at index 3
        // shows the endpoint built from ctx posted to /app.
        assertEquals("app", seen.get(3));
    }

    @Test
    public void bearerTokenBlankQueryAndMissingCredentials() throws Exception {
        UCMFileDownloadService service = new UCMFileDownloadService();
        CloudInvocationContext ctx = context(new HashMap<String, String>());
        ctx.setContextObject("dID", "77");
        // With a token the request is expected to carry an Authorization header and no Security
        // header, so answer records the bearer value.
        service.downloadFile(ctx, "tok-1");
        assertEquals("bearer|Bearer tok-1|GET_FILE|dID=77;", seen.get(0));

        // a blank query is refused before anything is sent
        assertThrows(CloudInvocationException.class, () -> service.searchFile(context(new HashMap<String, String>())));
        // without credentials no WS-Security header can be built
        Map<String, String> noUser = new HashMap<String, String>();
        noUser.put("ucmUrl", wsdlUrl);
        CloudInvocationContext anonymous = new CloudInvocationContextImpl(null, noUser, new HashMap<String, String>());
        assertThrows(CloudInvocationException.class, () -> service.downloadFile(anonymous));
        // Only the first download reached the server; neither refused call sent a request.
        assertEquals(1, seen.size());
    }
}
