package oracle.cloud.connector.api;

import java.util.Map;

/**
 * Creates connections to a cloud application.
 */
public interface CloudApplicationConnectionFactory {

    /**
     * Fails with CloudConnectorException when no connection can be created.
     */
    CloudApplicationConnection getConnection() throws CloudConnectorException;

    Map<String, Object> getConnectionFactoryProperties();
}
