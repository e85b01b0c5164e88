package oracle.cloud.connector.impl.rest;

import static oracle.cloud.connector.impl.HttpTestSupport.endpoint;
import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.HttpTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.CloudEndpointFactoryImpl;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.HttpTestSupport;
import oracle.cloud.connector.impl.RESTCloudMessage;

import com.example.adapter.inbound.ExampleRESTReceiver;
import com.example.adapter.rest.ExampleRESTMessageHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import weblogic.servlet.internal.WebServer;

/**
 * REST triggers deployed through the web creator module onto the embedded server, with a receiver
 * that answers from what it received.
 */
public class RESTTriggerTest {

    static final String WSDL_NS = "http://xmlns.oracle.com/cloud/adapter/REST/orders";
    static final String PAYLOAD_NS = "http://example.com/orders";
    static final String FLOWS = "/ic/api/integration/v1/flows/rest/";

    static final String WSDL =
        "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:tns='" + WSDL_NS + "' xmlns:p='" + PAYLOAD_NS + "'"
        + " targetNamespace='" + WSDL_NS + "'><types>"
        + "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='" + PAYLOAD_NS + "' elementFormDefault='qualified'>"
        + "<xsd:element name='order'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='item' type='xsd:string'/><xsd:element name='qty' type='xsd:int'/>"
        + "</xsd:sequence></xsd:complexType></xsd:element>"
        + "<xsd:element name='confirmation'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='id' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
        + "</xsd:schema>"
        + "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='http://xml.oracle.com/types/REST/orders'>"
        + "<xsd:complexType name='TemplateParameters'><xsd:sequence><xsd:element name='id' type='xsd:int'/></xsd:sequence></xsd:complexType>"
        + "<xsd:complexType name='QueryParameters'><xsd:sequence><xsd:element name='expand' type='xsd:string'/></xsd:sequence></xsd:complexType>"
        + "</xsd:schema></types>"
        + "<message name='req'><part name='body' element='p:order'/></message>"
        + "<message name='resp'><part name='body' element='p:confirmation'/></message>"
        + "<portType name='OrdersPT'><operation name='execute'><input message='tns:req'/><output message='tns:resp'/>"
        + "</operation></portType></definitions>";

    /** Answers every request with its method, path, template and query parameters and body. */
    public static class EchoReceiver extends BaseRESTMessageReceiver {
        CloudInvocationContext context;

        @Override
        public CloudMessage onMessage(CloudMessage message) throws Exception {
            RESTCloudMessage in = (RESTCloudMessage) message;
            Object payload = in.getMessagePayload();
            String body = payload instanceof byte[] ? new String((byte[]) payload, StandardCharsets.UTF_8) : "null";
            if (in.getRequestedOperation() != null) {
                // what the integration receives from a multi-resource trigger
                Element wrapped = (Element) new IntegrationMessageConductor(context).toIntegrationCloudMessage(in).getMessagePayload();
                body = "\"" + wrapped.getLocalName() + "/" + wrapped.getFirstChild().getLocalName() + "="
                    + wrapped.getFirstChild().getTextContent() + "\"";
            }
            String json = "{\"user\":\"" + oracle.tip.adapter.cloud.CloudAdapterUtil.getAuthenticatedUserName()
                + "\",\"op\":\"" + in.getRequestedOperation() + "\",\"method\":\"" + in.getMethod()
                + "\",\"template\":\"" + in.getTemplateParameters() + "\",\"query\":\"" + in.getQueryParameters()
                + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}";
            RESTCloudMessage out = new RESTCloudMessage(
                CloudMessageFactory.newInstance().createCloudMessage(MessageType.JSON));
            out.setMessagePayload(json.getBytes(StandardCharsets.UTF_8));
            out.setPayloadMessageType(MessageType.JSON);
            out.setStatus(201);
            out.addMessageHeader(oracle.cloud.connector.impl.CloudAdapterUtil.buildHeader("X-Echo", "yes"));
            return out;
        }

        @Override
        protected QName getRequestElementQName() {
            return new QName(PAYLOAD_NS, "order");
        }

        @Override
        protected QName getResponseElementQName() {
            return new QName(PAYLOAD_NS, "confirmation");
        }

        public void release() {
        }

        public void run() {
        }
    }

    static Definition wsdl() throws Exception {
        File f = File.createTempFile("orders", ".wsdl");
        f.deleteOnExit();
        Files.write(f.toPath(), WSDL.getBytes(StandardCharsets.UTF_8));
        WSDLReader reader = WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl").newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        return reader.readWSDL(f.toURI().toString());
    }

    /** Single resource POST /orders/{id} taking and giving JSON. */
    static Map<String, String> singleResource() {
        return map("targetOperation", "execute", "HttpVerb", "POST", "ResourceURI", "/orders/{id}",
            "RequestMediaType", "application/json", "ResponseMediaType", "application/json", "QueryParameters", "expand",
            "RequestElementName", "order", "RequestElementNS", PAYLOAD_NS, "ResponseElementName", "confirmation",
            "ResponseElementNS", PAYLOAD_NS);
    }

    /**
     * Deploys a trigger for flow NAME with these operation (and connection) properties and
     * returns its base URL, e.g. http://localhost:port/ic/api/integration/v1/flows/rest/NAME/1.0.
     */
    static String deploy(String name, Map<String, String> op, Map<String, String> conn, boolean secured)
        throws Exception {
        Map<String, String> connection = map("cloud.adapter.sdk.version", "21.2.1");
        if (conn != null) {
            connection.putAll(conn);
        }
        CloudInvocationContextImpl cic = new CloudInvocationContextImpl(wsdl(), connection, op);
        EchoReceiver receiver = new EchoReceiver();
        receiver.context = cic;
        return deploy(name, receiver, cic, secured);
    }

    /** Deploys the receiver as the trigger for flow NAME with this context; returns its base URL. */
    static String deploy(String name, BaseRESTMessageReceiver receiver, CloudInvocationContextImpl cic, boolean secured)
        throws Exception {
        cic.setContextObject("endpointProperties", map("flow.name", name, "flow.version", "1.0"));
        receiver.setInboundSecurityPolicyDisabled(!secured);
        String contextUri = FLOWS.substring(1) + name + "/1.0";
        receiver.setContextURI(contextUri);
        // the host's default identity, which unsecured endpoints run as
        oracle.tip.adapter.cloud.AdminExecutor.setAdminSubject(new javax.security.auth.Subject());
        return HttpTestSupport.deploy(endpoint(contextUri, receiver, cic));
    }

    @AfterAll
    static void stopServer() throws Exception {
        WebServer.stop();
    }

    @Test
    public void jsonRoundTripThroughTheTrigger() throws Exception {
        String base = deploy("ORDERS", singleResource(), null, false);
        HttpResponse<String> r = send("POST", base + "/orders/42?expand=all", "application/json",
                                      "{\"item\":\"pen\",\"qty\":2}");
        assertEquals(201, r.statusCode(), r.body());
        assertEquals("yes", r.headers().firstValue("X-Echo").orElse(null));
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertTrue(r.body().contains("\"method\":\"POST\""), r.body());
        assertTrue(r.body().contains("id=42"), r.body());
        assertTrue(r.body().contains("expand=[all]"), r.body());
        assertTrue(r.body().contains("\"body\":{\"item\":\"pen\",\"qty\":2}"), r.body());
    }

    @Test
    public void invalidRequestsGetTheValidatorsTextErrors() throws Exception {
        String base = deploy("ORDERSV", singleResource(), null, false);
        String json = "{\"item\":\"pen\",\"qty\":2}";
        HttpResponse<String> r = send("PUT", base + "/orders/1", "application/json", json);
        assertEquals(405, r.statusCode());
        assertEquals("Method Not Allowed", r.body());
        assertEquals("POST", r.headers().firstValue("Allowed-Method").orElse(null));
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertEquals(415, send("POST", base + "/orders/1", "text/plain", "x").statusCode());
        r = send("POST", base + "/orders/1", "application/json", json, "Accept", "application/xml");
        assertEquals(406, r.statusCode());
        assertEquals("Not Acceptable", r.body());
        r = send("POST", base + "/customers/1", "application/json", json);
        assertEquals(404, r.statusCode());
        assertTrue(r.body().contains("/customers/1"), r.body());
        r = send("POST", base + "/orders/1?expand=x&color=red", "application/json", json);
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("color"), r.body());
    }

    @Test
    public void malformedJsonGetsTheTranslationFaultFromTheExampleReceiver() throws Exception {
        Definition wsdl = wsdl();
        CloudInvocationContextImpl cic = new CloudInvocationContextImpl(wsdl, map(), singleResource());
        cic.setContextObject("inputSchema", ExampleRESTMessageHandler.schemaOf(wsdl, 0));
        CloudEndpointFactoryImpl integration = new CloudEndpointFactoryImpl();
        integration.setCloudInvocationContext(cic);
        String base = deploy("FAULT", new ExampleRESTReceiver(integration), cic, false);
        HttpResponse<String> r = send("POST", base + "/orders/1", "application/json", "{\"item\":\"pen\",");
        assertEquals(400, r.statusCode(), r.body());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertTrue(r.body().contains("\"title\":\"exception occurred while translating the request from native to xml.\"")
            && r.body().contains("Cannot translate JSON"), r.body());
    }

    @Test
    public void multiResourceTriggerRoutesByPathAndVerb() throws Exception {
        Map<String, String> op = map("targetOperation", "execute", "operations", "getOrder,createOrder",
            "getOrder.HttpVerb", "GET", "getOrder.ResourceURI", "/orders/{id}", "getOrder.ResponseMediaType",
            "application/json", "createOrder.HttpVerb", "POST", "createOrder.ResourceURI", "/orders",
            "createOrder.RequestMediaType", "application/json", "createOrder.ResponseMediaType", "application/json");
        String base = deploy("MULTI", op, null, false);

        HttpResponse<String> r = send("GET", base + "/orders/7", null, null);
        assertEquals(201, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"op\":\"getOrder\"") && r.body().contains("id=7"), r.body());
        assertTrue(r.body().contains("\"body\":\"execute/routing=getOrder\""), r.body());
    }
}
