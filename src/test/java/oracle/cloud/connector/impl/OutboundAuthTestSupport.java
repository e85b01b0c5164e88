/*
 * Test helpers for outbound REST calls that carry authentication. A Server on a free loopback port
 * records each request as a Request. It answers 200 with a chosen body when a Check accepts the
 * request, and otherwise 401 with a JSON error. context builds an invocation context from
 * connection and operation maps and a minimal WSDL. call runs that context through an anonymous
 * subclass of the example REST connection that supplies the given handlers and session manager;
 * when a manager is given, its session is initialized and established on the context before the
 * operation is invoked. onBothStacks repeats a test body with the Jersey 2 switch property off and
 * then on, and clears the property afterward.
 */
package oracle.cloud.connector.impl;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.Headers;
import com.example.adapter.rest.ExampleRESTConnection;
import com.sun.net.httpserver.HttpServer;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.SessionManager;
import oracle.tip.adapter.cloud.CloudInteractionSpec;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.xml.sax.InputSource;

/**
 * A local HTTP server that records each request and answers 200 when its check
 * accepts it (else 401), and an outbound REST call through the example adapter's REST connection
 * with the given handler chain.
 */
public final class OutboundAuthTestSupport {

    /** A recorded request. */
    public static final class Request {
        public String method;
        public String uri;
        /**
         * Holds the exchange's header object itself; header returns the first value for a name, or
         * null when the request has no such header.
         */
        public Headers headers;
        /**
         * The whole request body, read before the check runs; text decodes it as UTF-8.
         */
        public byte[] body;

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The decoded fields of a query or form text. */
        public static Map<String, String> fields(String text) {
            // Splits on "&" and each pair on its first "=", then URL-decodes both sides. A null or
            // empty text gives an empty map, a name without "=" maps to the empty string, and a
            // repeated name keeps its last value. For example, "b=2&a=x%20y&c" gives {a=x y, b=2,
            // c=}; the TreeMap keeps the names sorted.
            Map<String, String> q = new TreeMap<String, String>();
            for (String p : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
                String[] nv = p.split("=", 2);
                // The split limit of 2 keeps any later "=" inside the value, so "k=a=b" maps k to
                // "a=b".
                q.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                    nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
            return q;
        }

        public Map<String, String> form() {
            return fields(text());
        }

        public Map<String, String> query() {
            // Uses the raw query so that fields decodes it only once; a URI without a query gives
            // null here, and fields turns that into an empty map.
            return fields(URI.create(uri).getRawQuery());
        }
    }

    /** A server-side check of a request. */
    public interface Check {
        /**
         * Server treats an exception thrown here as a refusal and answers 401; the exception does
         * not reach the client as a server failure.
         */
        boolean test(Request r) throws Exception;
    }

    public static final class Server implements AutoCloseable {
        final HttpServer http;
        /**
         * Set by the server thread on each handled request and read by the test thread, hence
         * volatile; last is the latest request and status the code last sent.
         */
        public volatile Request last;
        public volatile int count;
        public volatile int status;

        public Server() throws Exception {
            // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        /** Answers requests to path with an XML body when check accepts them. */
        public Server on(String path, Check check) {
            return on(path, check, "application/xml", "<ok/>");
        }

        /**
         * Registers a handler for path and, by HttpServer's prefix matching, for the paths below
         * it; HttpServer rejects a second registration of the same path.
         */
        public Server on(String path, Check check, String contentType, String reply) {
            http.createContext(path, ex -> {
                Request r = new Request();
                r.method = ex.getRequestMethod();
                r.uri = ex.getRequestURI().toString();
                r.headers = ex.getRequestHeaders();
                // The request is recorded and counted before the check runs, so refused requests
                // also appear in last and count.
                r.body = ex.getRequestBody().readAllBytes();
                last = r;
                count++;
                boolean ok;
                try {
                    ok = check.test(r);
                } catch (Exception e) {
                    ok = false;
                }
                // Accepted requests get the given reply and content type; refused ones get a fixed
                // JSON error with status 401.
                byte[] b = (ok ? reply : "{\"error\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", ok ? contentType : "application/json");
                status = ok ? 200 : 401;
                // Declares the exact byte length before writing; an empty reply would give 0,
                // which HttpServer treats as a chunked body of unknown length.
                ex.sendResponseHeaders(status, b.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(b);
                }
            });
            return this;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            http.stop(0);
        }
    }

    private OutboundAuthTestSupport() {
    }

    /** Stores credentials in the host's credential store. */
    public static void store(String csfMap, String csfKey, String... kv) {
        // kv is passed to HttpTestSupport.map as it is, and the resulting map is stored under
        // csfMap and csfKey.
        CredentialStoreFrameworkWrapperImpl.storeCredentials(csfMap, csfKey, HttpTestSupport.map(kv));
    }

    /** The integration WSDL (the calls send and expect no typed body). */
    static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:t'>"
        + "<types><schema xmlns='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'/></types></definitions>";

    /** The invocation context the host builds for an operation on url (the verb is "HttpVerb"). */
    public static CloudInvocationContextImpl context(Map<String, String> conn, Map<String, String> ops, String url)
        throws Exception {
        CloudInteractionSpec spec = new CloudInteractionSpec();
        // The context URI is null because the WSDL text comes from a string rather than from a
        // location.
        spec.setDefinition(WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl").newWSDLReader()
            .readWSDL(null, new InputSource(new StringReader(WSDL))));
        spec.setOperationProperties(ops);
        // Gives the spec an instance of the credential-store wrapper class whose static
        // storeCredentials is called by store.
        spec.setCSFWraper(new CredentialStoreFrameworkWrapperImpl());
        CloudInvocationContextImpl ctx = new CloudInvocationContextImpl(spec, conn);
        // targetOperation is copied from the "HttpVerb" entry of ops, and is null when ops lacks
        // that key; operationPath receives the full url.
        ctx.setContextObject("targetOperation", ops.get("HttpVerb"));
        ctx.setContextObject("operationPath", url);
        return ctx;
    }

    /**
     * Invokes the operation as the host does: the session manager (if any) establishes the session
     * of the context, then the operation runs the handler chain and the REST endpoint.
     */
    public static CloudMessage call(CloudInvocationContextImpl ctx, SessionManager sessionManager,
                                    CloudMessageHandler... handlers) throws Exception {
        // The anonymous connection returns the handlers and session manager passed here in place
        // of its own, so the operation built from it receives this chain and manager.
        ExampleRESTConnection connection = new ExampleRESTConnection() {
            @Override
            protected List<CloudMessageHandler> getMessageHandlers() {
                // A fixed-size list over the varargs array; calling with no handlers gives an
                // empty list.
                return Arrays.asList(handlers);
            }

            @Override
            public SessionManager getSessionManager() {
                return sessionManager;
            }
        };
        // The session is set up before the operation is created: initialize first, then
        // establishSession. With a null manager this step is skipped and the context gets no
        // session here.
        if (sessionManager != null) {
            sessionManager.initialize(ctx);
            ctx.setSession(sessionManager.establishSession());
        }
        // The request payload is a bare <r/> element, since the WSDL defines no typed body.
        CloudMessage request = CloudMessageFactory.newInstance().createCloudMessage(DocumentBuilderFactory
            .newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<r/>"))).getDocumentElement());
        return connection.getCloudOperation(ctx).invoke(request);
    }

    /** An adapter's message handler that changes each request. */
    public static CloudMessageHandler onRequest(RequestChange change) {
        // The handler applies change to each request and then returns true; responses and errors
        // pass through untouched with true. A CloudInvocationException from change propagates out
        // of handleRequestMessage.
        return new CloudMessageHandler() {
            @Override
            public boolean handleRequestMessage(CloudInvocationContext c, CloudMessage m)
                throws CloudInvocationException {
                change.apply(c, m);
                return true;
            }

            @Override
            public boolean handleResponseMessage(CloudInvocationContext c, CloudMessage m) {
                return true;
            }

            @Override
            public boolean handleErrorMessage(CloudInvocationContext c, CloudMessage m) {
                return true;
            }
        };
    }

    public interface RequestChange {
        void apply(CloudInvocationContext c, CloudMessage m) throws CloudInvocationException;
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body on each REST stack: Jersey 1, then Jersey 2. */
    public static void onBothStacks(Body body) throws Exception {
        try {
            // Sets the property to "false" and then "true", so the body runs once per stack. If
            // the first run throws, the second is skipped. finally clears the property even on
            // failure; any earlier value is not restored.
            for (String jersey2 : new String[] { "false", "true" }) {
                System.setProperty("oic.adapters.rest.jersey2.migration", jersey2);
                body.run();
            }
        } finally {
            System.clearProperty("oic.adapters.rest.jersey2.migration");
        }
    }
}
