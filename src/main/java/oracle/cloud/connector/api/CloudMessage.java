package oracle.cloud.connector.api;

import java.util.List;
import java.util.Map;

import oracle.tip.adapter.api.DiagnosticContext;

import org.w3c.dom.Document;

/**
 * A message exchanged with a cloud application: a payload of a given {@link MessageType}, headers,
 * message properties and attachments.
 */
public interface CloudMessage {

    MessageType getPayloadMessageType();

    /**
     * The payload and its type are set by separate calls; a caller that changes the payload sets
     * its type to match.
     */
    void setPayloadMessageType(MessageType payloadType);

    Object getMessagePayload();

    void setMessagePayload(Object payload);

    /**
     * Returns the payload as a DOM document.
     */
    Document getMessagePayloadAsDocument() throws CloudInvocationException;

    /**
     * Several headers may share a name; removeMessageHeader takes only the first of them.
     */
    List<MessageHeader> getHeaders();

    void addMessageHeader(MessageHeader header);

    void addAllHeaders(List<MessageHeader> messageHeaders);

    /**
     * Removes the first header with the given name and returns it, or null if there is none.
     */
    MessageHeader removeMessageHeader(String name);

    Map<String, String> getMessageProperties();

    void setProperties(Map<String, String> properties);

    Map<String, Attachment> getAttachments();

    void setAttachments(Map<String, Attachment> attachments);

    DiagnosticContext getDiagnosticContext();

    void setDiagnosticContext(DiagnosticContext diagnosticContext);
}
