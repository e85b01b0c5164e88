package oracle.cloud.connector.api;

import org.w3c.dom.Node;

/**
 * Keeps the namespace prefixes used by the messages of an invocation.
 */
public interface NamespaceManager {

    /**
     * Returns the prefix bound to the namespace, binding a new one if there is none yet.
     */
    String getOrCreatePrefix(String namespace);

    /**
     * Records the namespace declarations found on the node and its descendants.
     */
    void loadPrefixes(Node node);
}
