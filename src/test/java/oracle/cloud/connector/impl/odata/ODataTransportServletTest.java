/*
 * Deploys one EchoReceiver under CONTEXT on the embedded server through HttpTestSupport, with an
 * invocation context describing a single GET resource /airports({Code}). EchoReceiver wraps each
 * request with ODataUtil and flattens the wrapped XML into one JSON string, so the tests can see
 * which key, query and template parameters reached the integration. The tests also fetch
 * $metadata, the HTML metadata page and requests refused on media type. deploy() must set the
 * receiver's context before the endpoint is created, and undeploy() deletes the endpoint by the
 * same CONTEXT.
 */
package oracle.cloud.connector.impl.odata;

import static oracle.cloud.connector.impl.HttpTestSupport.endpoint;
import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.HttpTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.HttpTestSupport;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.soap.WebCreatorModuleFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;


/**
 * An OData endpoint deployed through createEndPoint on the embedded server.
 */
public class ODataTransportServletTest {

    /**
     * The same path is used to create the endpoint and to delete it in undeploy().
     */
    private static final String CONTEXT = "ic/api/integration/v1/flows/odata/ODATA_TEST/1.0";
    /**
     * A minimal CSDL document, which the $metadata test expects back unchanged.
     */
    private static final String CSDL =
        "<edmx:Edmx xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\" Version=\"4.0\"/>";
    /**
     * The instance is static so that deploy() can give it a context and deploy it once for all
     * tests.
     */
    private static final EchoReceiver receiver = new EchoReceiver();
    private static String base;

    /**
     * Wraps the request with ODataUtil as the integration would get it and answers with each
     * parameter of the wrapped message as "section/name=value" lines in a JSON string.
     */
    public static class EchoReceiver extends BaseODataMessageReceiver {
        /**
         * This is assigned in deploy() before the endpoint serves anything, and onMessage passes
         * it to ODataUtil for wrapping.
         */
        CloudInvocationContext context;

        @Override
        public CloudMessage onMessage(CloudMessage message) throws Exception {
            CloudMessage wrapped = ODataUtil.wrapRestRequestWithinOperationNode((RESTCloudMessage) message, context);
            Element root = wrapped.getMessagePayloadAsDocument().getDocumentElement();
            // The root's local name is the target operation, so the echo starts with "getAirport".
            StringBuilder lines = new StringBuilder(root.getLocalName());
            // Only two levels are walked, sections and then their parameters. Each parameter
            // becomes " Section/name=text", for example " QueryParameters/city=San Francisco".
            for (Node section = root.getFirstChild(); section != null; section = section.getNextSibling()) {
                for (Node p = section.getFirstChild(); p != null; p = p.getNextSibling()) {
                    lines.append(' ').append(section.getLocalName()).append('/').append(p.getLocalName())
                        .append('=').append(p.getTextContent());
                }
            }
            // The flattened text is wrapped in double quotes so that the reply is a valid JSON
            // string.
            RESTCloudMessage reply =
                new RESTCloudMessage(CloudMessageFactory.newInstance().createCloudMessage(MessageType.JSON));
            reply.setMessagePayload(("\"" + lines + "\"").getBytes(StandardCharsets.UTF_8));
            reply.setPayloadMessageType(MessageType.JSON);
            return reply;
        }

        /**
         * Both QNames use urn:airports, the target namespace that deploy() gives the WSDL
         * definition.
         */
        @Override
        protected QName getRequestElementQName() {
            return new QName("urn:airports", "request");
        }

        @Override
        protected QName getResponseElementQName() {
            return new QName("urn:airports", "response");
        }

        /**
         * The receiver starts no work of its own and holds nothing to release.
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
        // A new, empty WSDL definition carrying only the target namespace is enough for this
        // receiver.
        Definition wsdl = WSDLFactory.newInstance().newDefinition();
        wsdl.setTargetNamespace("urn:airports");
        // map() takes alternating keys and values. Only city is declared as a query parameter, and
        // AllowedRequestMediaType is what the Accept header is checked against.
        receiver.context = new CloudInvocationContextImpl(wsdl, new HashMap<>(), map("HttpVerb", "GET", "ResourceURI",
            "/airports({Code})", "AllowedRequestMediaType", "application/json,application/xml", "targetOperation",
            "getAirport", "QueryParameters", "city", "odataGeneratedCSDL", CSDL));
        base = HttpTestSupport.deploy(endpoint(CONTEXT, receiver, receiver.context));
    }

    @AfterAll
    static void undeploy() throws Exception {
        WebCreatorModuleFactory.getCreatorModule().deleteEndPoint(CONTEXT);
    }

    private static HttpResponse<String> get(String path, String accept) throws Exception {
        // An Accept header is added only when one is given. Otherwise the request carries none.
        return accept == null ? send("GET", base + path, null, null) : send("GET", base + path, null, null, "Accept", accept);
    }

    @Test
    void keyRequestReachesReceiverAndReplyIsWritten() throws Exception {
        // The key 'SFO' shows up twice: as KeyParameters/airports_Code (entity set plus key name)
        // and as TemplateParameters/Code from {Code}. The %20 in the query arrives decoded, and
        // $format is not passed on as a parameter.
        HttpResponse<String> r = get("/airports('SFO')?$format=json&city=San%20Francisco", "application/json");
        assertEquals(200, r.statusCode());
        String type = r.headers().firstValue("Content-Type").orElse(null);
        assertTrue(type.startsWith("application/json"), type);
        assertEquals("\"getAirport KeyParameters/airports_Code='SFO' QueryParameters/city=San Francisco"
            + " TemplateParameters/Code='SFO'\"", r.body());

        // $metadata is answered with the configured CSDL, byte for byte.
        r = get("/$metadata", null);
        assertEquals(200, r.statusCode());
        assertEquals(CSDL, r.body());
    }

    @Test
    void metadataPageAndRefusedRequests() throws Exception {
        // /metadata without the dollar sign returns an HTML page that names each configured
        // resource.
        HttpResponse<String> r = get("/metadata", null);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("<h2>Resource /airports({Code})</h2>"), r.body());
        // Accept is checked against the allowed media types
        assertEquals(406, get("/airports('SFO')", "text/csv").statusCode());
        // $format only knows json and xml
        assertEquals(406, get("/airports('SFO')?$format=csv", null).statusCode());
    }
}
