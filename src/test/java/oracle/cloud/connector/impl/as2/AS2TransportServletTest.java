/*
 * Deploys an AS2 endpoint on the embedded server once for the class, then sends real HTTP requests
 * to it. EchoReceiver answers with the request body reversed, status 202 and an AS2-To header
 * copied from AS2-From, and it records the message it received. Its post-response handler
 * completes a future, so the test can check that the message post-processed is the same object the
 * receiver got. The metadata page is checked too, as is the refusal of a GET on the AS2 resource
 * with 405.
 */
package oracle.cloud.connector.impl.as2;

import static oracle.cloud.connector.impl.HttpTestSupport.endpoint;
import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.HttpTestSupport.send;
import static oracle.cloud.connector.impl.HttpTestSupport.sendBytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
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
import oracle.cloud.connector.impl.HttpTestSupport;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;
import oracle.cloud.connector.impl.soap.WebCreatorModuleFactory;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.sa.impl.fw.jca.work.WorkManagerImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * An AS2 endpoint deployed through createEndPoint on the embedded server.
 */
public class AS2TransportServletTest {

    /**
     * The context path the endpoint is deployed under; undeploy uses it to delete the endpoint.
     */
    private static final String CONTEXT = "ic/api/integration/v1/flows/as2/AS2_TEST/1.0";
    private static WorkManagerImpl workManager;
    private static String base;
    /**
     * One receiver is shared by both tests. A CompletableFuture completes only once, so
     * postProcessed keeps the first message handed to it.
     */
    private static final EchoReceiver receiver = new EchoReceiver();

    /** Answers 202 with the request body reversed and its AS2-From header; records what it got. */
    static class EchoReceiver extends BaseSOAPMessageReceiver {
        /**
         * Volatile, because the servlet side writes it and the test thread reads it.
         */
        volatile RESTCloudMessage received;
        final CompletableFuture<CloudMessage> postProcessed = new CompletableFuture<>();

        @Override
        public ReceiverProtocol getReceiverProtocol() {
            return ReceiverProtocol.AS2;
        }

        @Override
        public CloudMessage onMessage(CloudMessage message) throws Exception {
            received = (RESTCloudMessage) message;
            // The payload is read as raw bytes; for {0, 1, 2, 0xff, 'x'} the reply is {'x', 0xff,
            // 2, 1, 0}.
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
            // AS2-To carries the request's AS2-From value, such as partnerA.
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

    /**
     * Case-insensitive lookup that turns the value into a string with String.valueOf and returns
     * null when no header matches.
     */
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
        // The endpoint context gets this work manager, and undeploy shuts it down after the
        // endpoint is deleted.
        workManager = new WorkManagerImpl("as2-test", null);
        // The interaction properties make the endpoint accept POST on /as2; deploy returns the
        // base URL the tests call.
        CloudAdapterEndpointContext ctx = endpoint(CONTEXT, receiver,
            new CloudInvocationContextImpl(null, new HashMap<>(), map("HttpVerb", "POST", "ResourceURI", "/as2")));
        ctx.setWorkManager(workManager);
        base = HttpTestSupport.deploy(ctx);
    }

    @AfterAll
    static void undeploy() throws Exception {
        WebCreatorModuleFactory.getCreatorModule().deleteEndPoint(CONTEXT);
        workManager.shutdown();
    }

    @Test
    void binaryPostRoundTrip() throws Exception {
        // The body includes 0 and 0xff, so it would fail if the bytes were handled as text rather
        // than binary.
        byte[] body = {0, 1, 2, (byte) 0xff, 'x'};
        HttpResponse<byte[]> r = sendBytes("POST", base + "/as2", "application/pkcs7-mime", body, "AS2-From", "partnerA");
        assertEquals(202, r.statusCode());
        assertEquals("partnerA", r.headers().firstValue("AS2-To").orElse(null));
        assertArrayEquals(new byte[] {'x', (byte) 0xff, 2, 1, 0}, r.body());
        assertEquals(MessageType.BINARY, receiver.received.getPayloadMessageType());
        assertEquals("application/pkcs7-mime", header(receiver.received, "Content-Type"));
        // Waits up to 5 seconds because the handler completes the future on the server side, not
        // in this thread.
        assertSame(receiver.received, receiver.postProcessed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void metadataAndRefusedRequests() throws Exception {
        HttpResponse<String> r = send("GET", base + "/metadata", null, null);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("Receives AS2 business messages"));

        // A GET on the AS2 resource is refused, and the Allowed-Method header names POST.
        r = send("GET", base + "/as2", null, null, "AS2-From", "partnerA");
        assertEquals(405, r.statusCode());
        assertEquals("POST", r.headers().firstValue("Allowed-Method").orElse(null));
    }
}
