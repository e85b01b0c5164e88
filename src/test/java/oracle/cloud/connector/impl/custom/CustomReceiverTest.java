/*
 * Checks how a custom adapter receiver reacts to activation and to its configuration. The
 * receiver() helper writes two copies of one WSDL that differ only in their address and parses the
 * integration copy into an invocation context. It then builds a pass-through Receiver with a fixed
 * base SSL URL and context URI. The activation test reads the WSDL the receiver publishes after
 * activation() and checks that the address was rewritten. The protocol test checks which
 * adapterType setting the receiver follows.
 */
package oracle.cloud.connector.impl.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.adapter.ExampleListener;

import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.impl.CloudEndpointFactoryImpl;
import oracle.cloud.connector.impl.CloudEndpointImpl;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;
import oracle.tip.adapter.cloud.CloudAdapterUtil;

/** A custom adapter's receiver re-points its endpoint WSDL to where it is deployed. */
public class CustomReceiverTest {

    /**
     * The ADDRESS placeholder is replaced with a different URL in each written file, so the
     * published WSDL shows which file was used and whether its address was rewritten.
     */
    private static final String WSDL =
        "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
        + " xmlns:tns='urn:t' targetNamespace='urn:t'>"
        + "<message name='m'/><portType name='pt'><operation name='op'><input message='tns:m'/></operation></portType>"
        + "<binding name='b' type='tns:pt'><soap:binding transport='http://schemas.xmlsoap.org/soap/http'/></binding>"
        + "<service name='s'><port name='p' binding='tns:b'><soap:address location='ADDRESS'/></port></service>"
        + "</definitions>";

    /**
     * JUnit gives each test method a fresh directory, so every receiver() call in a test
     * overwrites the same two files.
     */
    @TempDir
    Path dir;

    /**
     * Both handlers return their input unchanged, so the tests exercise only the behaviour of
     * BaseCustomAdapterMessageReceiver.
     */
    static class Receiver extends BaseCustomAdapterMessageReceiver {
        Receiver(CloudApplicationConnectionFactory cacf, CloudEndpointFactoryImpl factory) throws Exception {
            super(cacf, factory);
        }

        public CloudMessage handleRequestMessage(CloudMessage m) {
            return m;
        }

        public CloudMessage handleResponseMessage(CloudMessage m) {
            return m;
        }
    }

    /**
     * The factory hands out no connection and only exposes the given properties map. The receiver
     * can therefore see only these properties from it.
     */
    private static CloudApplicationConnectionFactory connectionFactory(Map<String, Object> props) {
        return new CloudApplicationConnectionFactory() {
            public CloudApplicationConnection getConnection() {
                return null;
            }

            public Map<String, Object> getConnectionFactoryProperties() {
                return props;
            }
        };
    }

    /**
     * endpoint.wsdl is written into the same directory as integration.wsdl, so a relative
     * endpointWSDLURL of "endpoint.wsdl" names it.
     */
    private Receiver receiver(Map<String, Object> cfProps, Map<String, String> opProps) throws Exception {
        Path integration = dir.resolve("integration.wsdl");
        Files.write(integration, WSDL.replace("ADDRESS", "http://old/integration").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("endpoint.wsdl"), WSDL.replace("ADDRESS", "http://old/endpoint").getBytes(StandardCharsets.UTF_8));
        Definition def = CloudAdapterUtil.parseWSDL(integration.toUri().toURL());
        CloudEndpointFactoryImpl factory = new CloudEndpointFactoryImpl();
        factory.setEndpoint(new CloudEndpointImpl(new ExampleListener()));
        factory.setCloudInvocationContext(new CloudInvocationContextImpl(def, new HashMap<String, String>(), opProps));
        Receiver r = new Receiver(connectionFactory(cfProps), factory);
        r.setLogger(new DefaultLoggingServiceImpl());
        r.setBaseSSLURL("https://localhost:8443");
        r.setContextURI("/ic/custom/orders");
        return r;
    }

    @Test
    public void activationRewritesAddress() throws Exception {
        Map<String, String> op = new HashMap<String, String>();
        op.put("endpointWSDLURL", "endpoint.wsdl");
        Receiver r = receiver(new HashMap<String, Object>(), op);
        // The published WSDL is only read after activation, which is where the address is
        // rewritten.
        r.activation();
        String wsdl = r.getSOAPBindingWSDL();
        assertTrue(wsdl.contains("location=\"https://localhost:8443/ic/custom/orders/\""), wsdl);
        // Neither old address may survive, whichever file was read.
        assertFalse(wsdl.contains("http://old/"), wsdl);

        // without endpointWSDLURL the integration WSDL itself is the endpoint's
        r = receiver(new HashMap<String, Object>(), new HashMap<String, String>());
        r.activation();
        assertTrue(r.getSOAPBindingWSDL().contains("https://localhost:8443/ic/custom/orders/"));
        assertFalse(r.getSOAPBindingWSDL().contains("http://old/integration"));
    }

    @Test
    public void protocolFollowsAdapterType() throws Exception {
        Map<String, Object> cf = new HashMap<String, Object>();
        Map<String, String> op = new HashMap<String, String>();
        op.put("adapterType", "rest");
        // With the adapterType "rest" set only among the operation properties, the receiver uses
        // REST.
        assertEquals(ReceiverProtocol.REST, receiver(cf, op).getReceiverProtocol());
        // the connection factory's value wins, even when it names no known protocol
        cf.put("adapterType", "odata");
        // "odata" is not mapped to a protocol here, so the receiver falls back to SOAP.
        assertEquals(ReceiverProtocol.SOAP, receiver(cf, op).getReceiverProtocol());
        // With adapterType set in neither map, the protocol is SOAP as well.
        assertEquals(ReceiverProtocol.SOAP, receiver(new HashMap<String, Object>(), new HashMap<String, String>()).getReceiverProtocol());
    }
}
