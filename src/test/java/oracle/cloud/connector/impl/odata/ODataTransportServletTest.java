package oracle.cloud.connector.impl.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.soap.WebCreatorModule;
import oracle.cloud.connector.impl.soap.WebCreatorModuleFactory;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.j2ee.descriptor.wl.CustomModuleBean;
import weblogic.servlet.internal.WebServer;

/**
 * Job 13: an OData endpoint deployed through createEndPoint on the embedded server.
 */
public class ODataTransportServletTest {

    private static final String CONTEXT = "ic/api/integration/v1/flows/odata/ODATA_TEST/1.0";
    private static final String CSDL =
        "<edmx:Edmx xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\" Version=\"4.0\"/>";
    private static final EchoReceiver receiver = new EchoReceiver();
    private static WebCreatorModule module;
    private static String base;

    /**
     * Wraps the request with ODataUtil as the integration would get it and answers with each
     * parameter of the wrapped message as "section/name=value" lines in a JSON string.
     */
    public static class EchoReceiver extends BaseODataMessageReceiver {
        CloudInvocationContext context;

        @Override
        public CloudMessage onMessage(CloudMessage message) throws Exception {
            CloudMessage wrapped = ODataUtil.wrapRestRequestWithinOperationNode((RESTCloudMessage) message, context);
            Element root = wrapped.getMessagePayloadAsDocument().getDocumentElement();
            StringBuilder lines = new StringBuilder(root.getLocalName());
            for (Node section = root.getFirstChild(); section != null; section = section.getNextSibling()) {
                for (Node p = section.getFirstChild(); p != null; p = p.getNextSibling()) {
                    lines.append(' ').append(section.getLocalName()).append('/').append(p.getLocalName())
                        .append('=').append(p.getTextContent());
                }
            }
            RESTCloudMessage reply =
                new RESTCloudMessage(CloudMessageFactory.newInstance().createCloudMessage(MessageType.JSON));
            reply.setMessagePayload(("\"" + lines + "\"").getBytes(StandardCharsets.UTF_8));
            reply.setPayloadMessageType(MessageType.JSON);
            return reply;
        }

        @Override
        protected QName getRequestElementQName() {
            return new QName("urn:airports", "request");
        }

        @Override
        protected QName getResponseElementQName() {
            return new QName("urn:airports", "response");
        }

        @Override
        public void run() {
        }

        @Override
        public void release() {
        }
    }

    @BeforeAll
    static void deploy() throws Exception {
        Map<String, String> ops = new HashMap<>();
        ops.put("HttpVerb", "GET");
        ops.put("ResourceURI", "/airports({Code})");
        ops.put("AllowedRequestMediaType", "application/json,application/xml");
        ops.put("targetOperation", "getAirport");
        ops.put("QueryParameters", "city");
        ops.put("odataGeneratedCSDL", CSDL);
        receiver.setLogger(new DefaultLoggingServiceImpl());
        CloudAdapterEndpointContext ctx = new CloudAdapterEndpointContext();
        ctx.setContextURI(CONTEXT);
        Definition wsdl = WSDLFactory.newInstance().newDefinition();
        wsdl.setTargetNamespace("urn:airports");
        receiver.context = new CloudInvocationContextImpl(wsdl, new HashMap<>(), ops);
        ctx.setCloudInvocationContext(receiver.context);
        ctx.setCloudMessageReceiver(receiver);
        ctx.setLogger(receiver.getLogger());
        ctx.setActivated(true);
        CustomModuleBean bean = new CustomModuleBean();
        bean.setUri("odata-test");
        module = (WebCreatorModule) new WebCreatorModuleFactory().createModule(bean);
        module.createEndPoint(ctx);
        base = "http://localhost:" + WebServer.getPort() + "/" + CONTEXT;
    }

    @AfterAll
    static void undeploy() throws Exception {
        module.deleteEndPoint(CONTEXT);
    }

    private static String[] get(String path, String accept) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (accept != null) {
            c.setRequestProperty("Accept", accept);
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return new String[] {String.valueOf(status), c.getContentType(), out.toString("UTF-8")};
    }

    @Test
    void keyRequestReachesReceiverAndReplyIsWritten() throws Exception {
        String[] r = get("/airports('SFO')?$format=json&city=San%20Francisco", "application/json");
        assertEquals("200", r[0]);
        assertTrue(r[1].startsWith("application/json"), r[1]);
        assertEquals("\"getAirport KeyParameters/airports_Code='SFO' QueryParameters/city=San Francisco"
            + " TemplateParameters/Code='SFO'\"", r[2]);

        r = get("/$metadata", null);
        assertEquals("200", r[0]);
        assertEquals(CSDL, r[2]);
    }

    @Test
    void metadataPageAndRefusedRequests() throws Exception {
        String[] r = get("/metadata", null);
        assertEquals("200", r[0]);
        assertTrue(r[2].contains("<h2>Resource /airports({Code})</h2>"), r[2]);
        // Accept is checked against the allowed media types
        assertEquals("406", get("/airports('SFO')", "text/csv")[0]);
        // $format only knows json and xml
        assertEquals("406", get("/airports('SFO')?$format=csv", null)[0]);
    }
}
