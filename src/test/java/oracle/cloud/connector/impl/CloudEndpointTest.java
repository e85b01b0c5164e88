/*
 * Drives CloudEndpointImpl.raiseEvent with XML CloudMessages built by message() and checks both
 * what the listener receives and what comes back. Capturing records the XMLRecord and the Subject
 * seen inside onMessage, then lets the example listener build the reply. The first test goes
 * through CloudEndpointFactoryImpl with properties and an attachment. The second covers the
 * administrative subject, listener failures, one-way calls and a reply element nested in a larger
 * document. AdminExecutor's admin subject is static state, so that test sets it and puts it back
 * to null in a finally block.
 */
package oracle.cloud.connector.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.example.adapter.ExampleListener;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageType;
import oracle.tip.adapter.api.record.AttachmentRecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.cloud.AdminExecutor;
import oracle.tip.adapter.fw.record.RecordElementImpl;
import oracle.tip.adapter.fw.record.XMLRecordImpl;

/** Events raised through CloudEndpointImpl reach the host's listener and its reply comes back. */
public class CloudEndpointTest {

    /** The example's listener, keeping the record it was given and the subject it ran as. */
    static class Capturing extends ExampleListener {
        XMLRecord received;
        Subject subject;

        @Override
        public Record onMessage(Record record) throws ResourceException {
            received = (XMLRecord) record;
            // Subject.getSubject on the current access control context gives the subject bound by
            // a surrounding Subject.doAs, or null when none is bound, so the test can see which
            // identity the listener ran under.
            subject = Subject.getSubject(AccessController.getContext());
            // The example listener's reply is what the checks on reply inspect: a reply element
            // naming the request's root in its root attribute and carrying the request's text.
            return super.onMessage(record);
        }
    }

    private static CloudMessageImpl message(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName: without it the parser creates nodes
        // whose local name is null, and the check for "order" would fail.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return new CloudMessageImpl(doc.getDocumentElement(), MessageType.XML);
    }

    @Test
    public void raiseEventRoundTripWithAttachment() throws Exception {
        Capturing listener = new Capturing();
        CloudEndpointFactoryImpl factory = new CloudEndpointFactoryImpl();
        factory.setEndpoint(new CloudEndpointImpl(listener));

        CloudMessageImpl request = message("<order>42</order>");
        Map<String, String> props = new HashMap<String, String>();
        // The size travels as a string property; the record is expected to report it as the number
        // 17.
        props.put("tracking.nativeMessageSize", "17");
        request.setProperties(props);
        Map<String, Attachment> atts = new HashMap<String, Attachment>();
        // The content is a one-shot stream of "hello"; the checks below expect its ID and part
        // name on the record's attachment, and the same bytes and part name "doc" on the reply's
        // attachment.
        atts.put("doc", new AttachmentImpl("cid-1", "text/plain", null, "doc", null, null,
                new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        request.setAttachments(atts);

        CloudMessage reply = factory.createEndpoint().raiseEvent(request);

        XMLRecord rec = listener.received;
        assertEquals("order", rec.getPayloadRecordElement().getDataAsDOMElement().getLocalName());
        assertEquals(17L, rec.getSize());
        // Neither header property is in the request, so the endpoint is expected to add both.
        assertEquals("cloud", rec.getHeaderProperties().get("user.agent"));
        assertEquals("true", rec.getHeaderProperties().get("initiated_in_cloud"));
        oracle.tip.adapter.api.record.Attachment got =
                ((AttachmentRecordElement) rec.getAttachmentRecordElement()).getAttachments().get("doc");
        assertEquals("cid-1", got.getID());
        assertEquals("doc", got.getProperty("att.partName"));

        Element payload = (Element) reply.getMessagePayload();
        assertEquals("reply", payload.getNodeName());
        assertEquals("order", payload.getAttribute("root"));
        assertEquals("42", payload.getTextContent());
        // reply.to ties the reply to the request: it must equal the primary key of the record the
        // listener was given.
        assertEquals(rec.getPrimaryKey(), reply.getMessageProperties().get("reply.to"));
        Attachment back = reply.getAttachments().get("doc");
        assertEquals("hello", new String(back.getAsByteArray(), StandardCharsets.UTF_8));
        assertEquals("doc", back.getPartName());
    }

    @Test
    public void defaultSubjectListenerErrorsAndOneWay() throws Exception {
        Capturing listener = new Capturing();
        CloudEndpointImpl endpoint = new CloudEndpointImpl(listener);
        CloudMessageImpl request = message("<ping/>");
        // Asking for the default subject makes raiseEvent depend on AdminExecutor's static admin
        // subject.
        request.setDefaultSubject(true);

        // without an administrative identity the event is refused before reaching the listener
        AdminExecutor.setAdminSubject(null);
        assertThrows(CloudInvocationException.class, () -> endpoint.raiseEvent(request));
        // received still being null proves the refusal came before onMessage.
        assertNull(listener.received);

        Subject admin = new Subject();
        AdminExecutor.setAdminSubject(admin);
        try {
            assertEquals("ping", ((Element) endpoint.raiseEvent(request).getMessagePayload()).getAttribute("root"));
            // assertSame rather than equals: the listener must run as this exact Subject instance.
            assertSame(admin, listener.subject);
        } finally {
            // Reset in finally so a failed assertion cannot leave the static admin subject set for
            // later tests.
            AdminExecutor.setAdminSubject(null);
        }

        // a ResourceException of the listener is wrapped; a null reply is a one-way message
        ResourceException refused = new ResourceException("refused");
        CloudEndpointImpl failing = new CloudEndpointImpl(new ExampleListener() {
            @Override
            public Record onMessage(Record record) throws ResourceException {
                throw refused;
            }
        });
        // Only the cause is pinned down: the wrapping exception's type is left open, but it must
        // hold the listener's own ResourceException.
        Exception e = assertThrows(Exception.class, () -> failing.raiseEvent(message("<a/>")));
        assertSame(refused, e.getCause());
        CloudEndpointImpl oneWay = new CloudEndpointImpl(new ExampleListener() {
            @Override
            public Record onMessage(Record record) {
                return null;
            }
        });
        // A listener returning null makes raiseEvent return null instead of a reply message.
        assertNull(oneWay.raiseEvent(message("<a/>")));

        // a reply element inside a larger document is the root of the reply's own document
        Element inner = (Element) ((Element) message("<envelope><reply>ok</reply><trailer/></envelope>")
            .getMessagePayload()).getFirstChild();
        // getFirstChild yields the reply element only because the markup has no whitespace between
        // elements; inner still belongs to the envelope's document.
        CloudEndpointImpl nested = new CloudEndpointImpl(new ExampleListener() {
            @Override
            public Record onMessage(Record record) {
                XMLRecord response = new XMLRecordImpl();
                response.setPayloadRecordElement(new RecordElementImpl(new DOMSource(inner)));
                return response;
            }
        });
        Document replyDoc = nested.raiseEvent(message("<a/>")).getMessagePayloadAsDocument();
        // The reply's document must have reply as its root, not the envelope and trailer around
        // it.
        assertEquals("reply", replyDoc.getDocumentElement().getNodeName());
    }
}
