/*
 * Checks that a SOAP call through ExampleSOAPConnection, with LoopbackEndpointFactory as its
 * endpoint factory, is answered from files in the response directory rather than over the network.
 * invoke builds the connection and interaction properties, reads the integration WSDL and the
 * order request, and runs the getOrder operation. The test calls it three times while the
 * temporary directory fills up.
 */
package oracle.cloud.connector.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import com.example.adapter.soap.ExampleSOAPConnection;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Loopback: replies come from files in loopback.response.dir, with no server. */
public class LoopbackTest {

    /**
     * A SOAP 1.1 envelope template; %s receives the Body content of each canned file.
     */
    static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>";

    /**
     * JUnit creates a fresh empty directory for each test, so the first call starts with no files.
     */
    @TempDir
    Path dir;

    CloudMessage invoke() throws Exception {
        Map<String, String> connection = new HashMap<String, String>();
        // the target WSDL names a port on which nothing listens
        connection.put("targetWSDLURL", new File("example/soap/target.wsdl").toURI().toString());
        connection.put(LoopbackEndpointFactory.RESPONSE_DIR, dir.toString());
        Map<String, String> interaction = new HashMap<String, String>();
        // The operation name is the prefix of the files written below: getOrder_fault.xml and
        // getOrder_response.xml.
        interaction.put("targetOperation", "getOrder");
        // The WSDL factory implementation is named explicitly rather than left to discovery.
        Definition integration = WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl").newWSDLReader()
            .readWSDL(new File("example/soap/integration.wsdl").toURI().toString());
        ExampleSOAPConnection adapterConnection = new ExampleSOAPConnection();
        adapterConnection.setEndpointFactory(new LoopbackEndpointFactory());
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document request = dbf.newDocumentBuilder().parse(new File("example/soap/requests/order-42.xml"));
        return adapterConnection.getCloudOperation(new CloudInvocationContextImpl(integration, connection, interaction))
            .invoke(CloudMessageFactory.newInstance().createCloudMessage(request));
    }

    @Test
    public void replyComesFromResponseFileThenFaultFile() throws Exception {
        // With an empty directory and a port where nothing listens, the call must fail.
        assertThrows(CloudInvocationException.class, this::invoke);

        Files.write(dir.resolve("getOrder_fault.xml"), String.format(ENVELOPE,
            "<s:Fault><faultcode>s:Server</faultcode><faultstring>canned</faultstring></s:Fault>").getBytes(StandardCharsets.UTF_8));
        // With only the fault file present, the fault envelope's Fault element becomes the
        // payload.
        assertEquals("Fault", invoke().getMessagePayloadAsDocument().getDocumentElement().getLocalName());

        Files.write(dir.resolve("getOrder_response.xml"), String.format(ENVELOPE,
            "<o:getOrderResponse xmlns:o=\"http://example.com/orders\"><o:order><o:status>LOOPBACK</o:status></o:order></o:getOrderResponse>")
            .getBytes(StandardCharsets.UTF_8));
        // Both files now exist, and the response file is the one used.
        Document reply = invoke().getMessagePayloadAsDocument();
        assertEquals("getOrderResponse", reply.getDocumentElement().getLocalName());
        assertTrue(reply.getDocumentElement().getTextContent().contains("LOOPBACK"));
    }
}
