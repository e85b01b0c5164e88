/*
 * Runs an embedded Jetty server with two contexts, /on and /off. Each context puts
 * RequestBodyLengthLimitFilter in front of a servlet that reports how many body bytes it read. The
 * two contexts differ only in whether chunked bodies are allowed. post() sends a body either with
 * a fixed Content-Length or in chunks through HttpURLConnection, and postWithoutLength() writes a
 * raw request over a socket so that neither header is sent. The tests compare the resulting status
 * codes and the byte counts the servlet reports.
 */
package oracle.cloud.connector.impl.filter.bodylength;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The body length filter in front of a servlet that reads the whole body. Limits: 100
 * bytes for structured bodies, 1000 for the others; chunked bodies allowed under /on only.
 */
public class RequestBodyLengthLimitFilterTest {

    /**
     * The server is started once in start() and shared by every test until stop().
     */
    private static Server server;
    private static String base;

    /** Reads the body and answers with the number of bytes read. */
    public static class ReadingServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The count covers every byte the filter let through, so "read 100" shows the whole
            // body reached the servlet.
            long n = req.getInputStream().transferTo(OutputStream.nullOutputStream());
            resp.getWriter().write("read " + n);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // No port is set on the connector, so Jetty binds a free one. getLocalPort is only
        // meaningful after start(), which is why base is built last.
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(context("/on", true));
        contexts.addHandler(context("/off", false));
        server.setHandler(contexts);
        server.start();
        base = "http://localhost:" + connector.getLocalPort();
    }

    /**
     * The limits are 100 bytes for structured bodies and 1000 for the others. allowChunked becomes
     * the filter's chunked-transfer setting.
     */
    private static ServletContextHandler context(String path, boolean allowChunked) {
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath(path);
        FilterHolder filter = new FilterHolder(RequestBodyLengthLimitFilter.class);
        filter.setInitParameter(RequestBodyLengthLimitFilter.MAX_STRUCTURED_MESSAGE_BODY_LENGTH_PARAM, "100");
        filter.setInitParameter(RequestBodyLengthLimitFilter.MAX_UNSTRUCTURED_MESSAGE_BODY_LENGTH_PARAM, "1000");
        filter.setInitParameter(RequestBodyLengthLimitFilter.ALLOW_CHUNKED_TRANSFER_PARAM, String.valueOf(allowChunked));
        // The filter is mapped to REQUEST dispatches on every path, ahead of the servlet mapped to
        // the same pattern.
        ctx.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        ctx.addServlet(ReadingServlet.class, "/*");
        return ctx;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** Returns "status body". */
    private static String post(String path, String contentType, int length, boolean chunked) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // Chunked mode with 16-byte chunks sends no Content-Length. Fixed-length mode declares
        // exactly length bytes.
        if (chunked) {
            c.setChunkedStreamingMode(16);
        } else {
            c.setFixedLengthStreamingMode(length);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(new byte[length]);
        }
        int status = c.getResponseCode();
        // For error statuses HttpURLConnection throws from getInputStream, so the error stream is
        // read instead, and that stream may be null.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(buf);
        }
        // Error responses contribute only their code, so a refusal compares as a bare "413" or
        // "411".
        return status + (status < 400 ? " " + buf.toString("UTF-8") : "");
    }

    /** A POST with neither Content-Length nor chunked body; returns the status line. */
    private static String postWithoutLength(String extraHeader) throws Exception {
        // A raw socket is used so that the request carries neither Content-Length nor chunked
        // encoding. It connects to the same port as the connector above.
        try (Socket s = new Socket("localhost", server.getURI().getPort())) {
            // "Connection: close" makes the server close the socket after answering, which lets
            // readAllBytes return.
            s.getOutputStream().write(("POST /on/x HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml\r\n"
                + extraHeader + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Only the status line is kept, up to the first CR.
            return response.substring(0, response.indexOf('\r'));
        }
    }

    @Test
    void declaredLengthIsCheckedAgainstTheLimitOfItsContentType() throws Exception {
        // Exactly 100 bytes of text/xml is at the structured limit and passes. The soap+xml body
        // counts as structured even with a charset parameter, so 101 bytes is refused.
        // octet-stream falls under the 1000-byte limit, so 1001 bytes is refused.
        assertEquals("200 read 100", post("/on/x", "text/xml", 100, false));
        assertEquals("413", post("/on/x", "application/soap+xml; charset=utf-8", 101, false));
        assertEquals("413", post("/on/x", "application/octet-stream", 1001, false));
    }

    @Test
    void missingLengthIsRefusedAndChunkedBodiesAreCounted() throws Exception {
        assertEquals("HTTP/1.1 411 Length Required", postWithoutLength(""));
        // from an integration flow the body is counted instead
        assertEquals("HTTP/1.1 200 OK", postWithoutLength("X-Oracle-OIC-Flow: 1\r\n"));
        // Under /on, chunked bodies are counted as they arrive. 100 bytes passes, while 300 bytes
        // exceeds the structured limit of 100 even though it is below 1000. Under /off, a chunked
        // body is refused with 411 regardless of its size.
        assertEquals("200 read 100", post("/on/x", "text/xml", 100, true));
        assertEquals("413", post("/on/x", "text/xml", 300, true));
        assertEquals("411", post("/off/x", "text/xml", 10, true));
    }
}
