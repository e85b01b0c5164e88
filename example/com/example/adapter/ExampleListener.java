/*
 * Answers each inbound record handed over by the example's receivers and poller. It reads the
 * payload's root element, logs it, builds a fresh DOM reply from the root's name and text, and
 * returns a new XML record. That record carries a "reply.to" header and a copy of each attachment.
 */
package com.example.adapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.record.Attachment;
import oracle.tip.adapter.api.record.AttachmentRecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.fw.record.AttachmentImpl;
import oracle.tip.adapter.fw.record.AttachmentRecordElementImpl;
import oracle.tip.adapter.fw.record.RecordElementImpl;
import oracle.tip.adapter.fw.record.XMLRecordImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The host's integration, as the example sees it: prints one line per message it receives and
 * answers with {@code <reply root="NAME">TEXT</reply>}, NAME and TEXT being the local name and the
 * text of the received payload's root element. Attachments are echoed back under their names.
 */
public class ExampleListener implements OracleMessageListener {

    @Override
    public Record onMessage(Record record) throws ResourceException {
        XMLRecord request = (XMLRecord) record;
        // With no payload element, root stays null, so name and text are empty and the reply is an
        // empty reply element with an empty root attribute.
        Element root = request.getPayloadRecordElement() == null ? null
                : request.getPayloadRecordElement().getDataAsDOMElement();
        // DOM nodes built without namespace awareness have a null local name, so the node name is
        // used instead.
        String name = root == null ? "" : (root.getLocalName() != null ? root.getLocalName() : root.getNodeName());
        String text = root == null ? "" : root.getTextContent().trim();
        AttachmentRecordElement attachments = (AttachmentRecordElement) request.getAttachmentRecordElement();
        // A missing attachment element and an empty map both give 0, and then the response gets no
        // attachment element.
        int count = attachments == null ? 0 : attachments.getAttachments().size();
        System.out.println("integration received " + name + ": " + text
                + (count > 0 ? " (" + count + " attachment(s))" : ""));

        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ResourceException(e);
        }
        // The text is stored trimmed. For the AS2 receiver's as2Message, that text is the base64
        // body, which the receiver decodes again, so AS2 bodies come back unchanged.
        Element reply = doc.createElementNS(null, "reply");
        reply.setAttribute("root", name);
        reply.setTextContent(text);
        doc.appendChild(reply);

        XMLRecord response = new XMLRecordImpl();
        response.setPayloadRecordElement(new RecordElementImpl(new DOMSource(doc)));
        Map<String, String> headers = new HashMap<String, String>();
        // String.valueOf turns a null primary key into the text "null" rather than failing.
        headers.put("reply.to", String.valueOf(request.getPrimaryKey()));
        response.setHeaderProperties(headers);
        if (count > 0) {
            AttachmentRecordElementImpl echoed = new AttachmentRecordElementImpl();
            for (Map.Entry<String, Attachment> e : attachments.getAttachments().entrySet()) {
                Attachment in = e.getValue();
                Attachment out = new AttachmentImpl();
                out.setID(in.getID());
                out.setContentType(in.getContentType());
                // Each body is read fully into a byte array, so the response holds its own bytes
                // instead of sharing the request's stream; a null stream gives an empty
                // attachment.
                out.setAttachment(new ByteArrayInputStream(read(in.getAsInputStream())));
                echoed.addAttachment(e.getKey(), out);
            }
            response.setAttachmentRecordElement(echoed);
        }
        return response;
    }

    private static byte[] read(InputStream in) throws ResourceException {
        if (in == null) {
            return new byte[0];
        }
        try {
            // readAllBytes reads until end of stream and does not close it.
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    @Override
    public void onAlert(Exception exception) {
        System.out.println("integration alert: " + exception);
    }

    @Override
    public void onReject(byte[] payload, ResourceException reason) {
        // Only the size of the rejected payload is printed, not its content.
        System.out.println("integration rejected " + payload.length + " bytes: " + reason.getMessage());
    }

    @Override
    public ListenerContext getListenerContext() {
        return null;
    }
}
