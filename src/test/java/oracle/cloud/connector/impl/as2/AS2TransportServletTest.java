package oracle.cloud.connector.impl.as2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.PostResponseHandler;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;
import oracle.cloud.connector.impl.soap.WebCreatorModule;
import oracle.cloud.connector.impl.soap.WebCreatorModuleFactory;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.sa.impl.fw.jca.work.WorkManagerImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.j2ee.descriptor.wl.CustomModuleBean;
import weblogic.servlet.internal.WebServer;

/**
 * Job 14: an AS2 endpoint deployed through createEndPoint on the embedded server.
 */
public class AS2TransportServletTest {

    private static final String CONTEXT = "ic/api/integration/v1/flows/as2/AS2_TEST/1.0";
    private static WebCreatorModule module;
    private static WorkManagerImpl workManager;
    private static String base;
    private static final EchoReceiver receiver = new EchoReceiver();

    /** Answers 202 with the request body reversed and its AS2-From header; records what it got. */
    static class EchoReceiver extends BaseSOAPMessageReceiver {
        volatile RESTCloudMessage received;
        final CompletableFuture<CloudMessage> postProcessed = new CompletableFuture<>();

        @Override
        public ReceiverProtocol getReceiverProtocol() {
            return ReceiverProtocol.AS2;
        }

        @Override
        public CloudMessage onMessage(CloudMessage message) throws Exception {
            received = (RESTCloudMessage) message;
            byte[] body = (byte[]) message.getMessagePayload();
            byte[] reversed = new byte[body.length];
            for (int i = 0; i < body.length; i++) {
                reversed[i] = body[body.length - 1 - i];
            }
            RESTCloudMessage reply =
                new RESTCloudMessage(CloudMessageFactory.newInstance().createCloudMessage(MessageType.BINARY));
            reply.setMessagePayload(reversed);
            reply.setPayloadMessageType(MessageType.BINARY);
            reply.setStatus(202);
            reply.addMessageHeader(CloudAdapterUtil.buildHeader("Content-Type", "application/octet-stream"));
            reply.addMessageHeader(CloudAdapterUtil.buildHeader("AS2-To", header(received, "AS2-From")));
            return reply;
        }

        @Override
        public PostResponseHandler getPostResponseHandler() {
            // The servlet also calls it after a metadata page, with no request message.
            return m -> {
                if (m != null) {
                    postProcessed.complete(m);
                }
            };
        }

        @Override
        public void run() {
        }

        @Override
        public void release() {
        }
    }

    private static String header(CloudMessage message, String name) {
        for (MessageHeader h : message.getHeaders()) {
            if (h.getHeaderName().equalsIgnoreCase(name)) {
                return String.valueOf(h.getValue());
            }
        }
        return null;
    }

    @BeforeAll
    static void deploy() throws Exception {
        Map<String, String> ops = new HashMap<>();
        ops.put("HttpVerb", "POST");
        ops.put("ResourceURI", "/as2");
        receiver.setLogger(new DefaultLoggingServiceImpl());
        workManager = new WorkManagerImpl("as2-test", null);
        CloudAdapterEndpointContext ctx = new CloudAdapterEndpointContext();
        ctx.setContextURI(CONTEXT);
        ctx.setCloudInvocationContext(new CloudInvocationContextImpl(null, new HashMap<>(), ops));
        ctx.setCloudMessageReceiver(receiver);
        ctx.setLogger(receiver.getLogger());
        ctx.setWorkManager(workManager);
        ctx.setActivated(true);
        CustomModuleBean bean = new CustomModuleBean();
        bean.setUri("as2-test");
        module = (WebCreatorModule) new WebCreatorModuleFactory().createModule(bean);
        module.createEndPoint(ctx);
        base = "http://localhost:" + WebServer.getPort() + "/" + CONTEXT;
    }

    @AfterAll
    static void undeploy() throws Exception {
        module.deleteEndPoint(CONTEXT);
        workManager.shutdown();
    }

    /** Returns status, the named response header and the body. */
    private static Object[] send(String method, String path, String contentType, byte[] body, String header)
        throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("AS2-From", "partnerA");
        if (body != null) {
            c.setDoOutput(true);
            if (contentType != null) {
                c.setRequestProperty("Content-Type", contentType);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return new Object[] {status, c.getHeaderField(header), out.toByteArray()};
    }

    @Test
    void binaryPostRoundTrip() throws Exception {
        byte[] body = {0, 1, 2, (byte) 0xff, 'x'};
        Object[] r = send("POST", "/as2", "application/pkcs7-mime", body, "AS2-To");
        assertEquals(202, r[0]);
        assertEquals("partnerA", r[1]);
        assertArrayEquals(new byte[] {'x', (byte) 0xff, 2, 1, 0}, (byte[]) r[2]);
        assertEquals(MessageType.BINARY, receiver.received.getPayloadMessageType());
        assertEquals("application/pkcs7-mime", header(receiver.received, "Content-Type"));
        assertSame(receiver.received, receiver.postProcessed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void metadataAndRefusedRequests() throws Exception {
        Object[] r = send("GET", "/metadata", null, null, "Content-Type");
        assertEquals(200, r[0]);
        assertTrue(new String((byte[]) r[2], StandardCharsets.UTF_8).contains("Receives AS2 business messages"));

        // HttpURLConnection always sends a Content-Type with a body, so this request is written by hand.
        int port = WebServer.getPort();
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(10000);
            String request = "POST /" + CONTEXT + "/as2 HTTP/1.1\r\nHost: localhost:" + port
                + "\r\nContent-Length: 3\r\nConnection: close\r\n\r\nabc";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer.startsWith("HTTP/1.1 415 "), answer);
            assertTrue(answer.endsWith("Unsupported Media Type"), answer);
        }

        r = send("GET", "/as2", null, null, "Allowed-Method");
        assertEquals(405, r[0]);
        assertEquals("POST", r[1]);
    }
}
