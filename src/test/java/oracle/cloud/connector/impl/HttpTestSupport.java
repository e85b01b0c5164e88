/*
 * Helpers shared by the HTTP tests. map builds property maps from name/value pairs. endpoint and
 * deploy register an activated inbound endpoint with the host's web creator module and return its
 * URL, so endpoint's context has to exist before deploy reads its context URI. send and sendBytes
 * issue requests through one shared HttpClient.
 */
package oracle.cloud.connector.impl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;
import oracle.cloud.connector.impl.soap.WebCreatorModule;
import oracle.cloud.connector.impl.soap.WebCreatorModuleFactory;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import weblogic.j2ee.descriptor.wl.CustomModuleBean;
import weblogic.servlet.internal.WebServer;

/** Test support: inbound endpoints deployed as the host does, HTTP requests, property maps. */
public final class HttpTestSupport {

    /**
     * One client serves every request and is created once with the class.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private HttpTestSupport() {
    }

    public static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        // Pairs are read two at a time: an odd count throws ArrayIndexOutOfBoundsException on the
        // last name, and a repeated name keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The host's record of the activated endpoint at contextURI whose messages go to receiver. */
    public static CloudAdapterEndpointContext endpoint(String contextURI, BaseSOAPMessageReceiver receiver,
                                                       CloudInvocationContext context) {
        // A receiver without a logger gets the default one, and the context then shares that same
        // logger.
        if (receiver.getLogger() == null) {
            receiver.setLogger(new DefaultLoggingServiceImpl());
        }
        CloudAdapterEndpointContext ctx = new CloudAdapterEndpointContext();
        ctx.setContextURI(contextURI);
        ctx.setCloudInvocationContext(context);
        ctx.setCloudMessageReceiver(receiver);
        ctx.setLogger(receiver.getLogger());
        ctx.setActivated(true);
        return ctx;
    }

    /** Deploys the endpoint through the host's web creator module; returns its URL. */
    public static String deploy(CloudAdapterEndpointContext ctx) throws Exception {
        ((WebCreatorModule) new WebCreatorModuleFactory().createModule(new CustomModuleBean())).createEndPoint(ctx);
        return "http://localhost:" + WebServer.getPort() + "/" + ctx.getContextURI();
    }

    /** Sends a request with the given headers (name, value, ...); a null body sends none. */
    public static HttpResponse<String> send(String method, String url, String contentType, String body,
                                            String... headers) throws Exception {
        // The string body is encoded as UTF-8 and the response body is decoded as a string;
        // sendBytes keeps both as raw bytes.
        return HTTP.send(request(method, url, contentType,
            body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<byte[]> sendBytes(String method, String url, String contentType, byte[] body,
                                                 String... headers) throws Exception {
        return HTTP.send(request(method, url, contentType, body, headers), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpRequest request(String method, String url, String contentType, byte[] body, String... headers) {
        // A null body becomes noBody(), so a GET carries no content.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method,
            body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        // header() adds a value rather than replacing one, so a name given twice is sent with both
        // values; an odd count throws on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return b.build();
    }
}
