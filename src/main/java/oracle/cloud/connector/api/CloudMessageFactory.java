package oracle.cloud.connector.api;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Creates {@link CloudMessage} instances.
 */
public abstract class CloudMessageFactory {

    /**
     * Returns a new instance of the default factory.
     */
    public static CloudMessageFactory newInstance() {
        // Every call builds a new CloudMessageFactoryImpl. No instance is shared, so state set on
        // one factory does not reach other callers.
        return new oracle.cloud.connector.impl.CloudMessageFactoryImpl();
    }

    /**
     * Creates an XML message whose payload is the given document or element.
     */
    public abstract CloudMessage createCloudMessage(Node node) throws CloudInvocationException;

    public abstract CloudMessage createCloudMessage(MessageType type) throws CloudInvocationException;

    public abstract CloudMessage createCloudMessage(MessageType type, Map<String, Attachment> attachments)
        throws CloudInvocationException;

    public abstract CloudMessage createCloudMessage(Node node, Map<String, Attachment> attachments)
        throws CloudInvocationException;
}
