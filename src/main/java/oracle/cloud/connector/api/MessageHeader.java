package oracle.cloud.connector.api;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A header of a {@link CloudMessage}. A header is meant either for the transport protocol (for
 * example an HTTP header) or for the application (for example a SOAP header).
 */
public interface MessageHeader {

    /**
     * Where a header is meant to go.
     */
    enum TARGET {
        /** The header belongs to the transport protocol, such as HTTP. */
        PROTOCOL,
        /** The header belongs to the application message, such as a SOAP header. */
        APPLICATION
    }

    String getHeaderName();

    QName getQualifiedName();

    /**
     * The value type tells how to read the Object returned by getValue; change both together.
     */
    MessageType getValueType();

    void setValueType(MessageType type);

    Object getValue();

    void setValue(Object value);

    List<HeaderAttribute> getHeaderAttributes();

    void addHeaderAttribute(HeaderAttribute headerAttribute);

    void addHeaderAttribute(String name, String value);

    void addHeaderAttribute(QName name, String value);

    /**
     * Headers can nest, so a header and its children form a tree.
     */
    List<MessageHeader> getChildren();

    void addChild(MessageHeader child);

    /**
     * Decides whether the header goes on the transport, such as HTTP, or into the application
     * message, such as SOAP.
     */
    TARGET getTarget();

    void setTarget(TARGET target);
}
