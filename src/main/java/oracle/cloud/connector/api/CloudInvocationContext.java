package oracle.cloud.connector.api;

import java.util.Map;

import javax.wsdl.Definition;

import oracle.cloud.adapter.common.model.RuntimeIntegrationModel;
import oracle.tip.adapter.api.audit.ActivityStreamContext;

/**
 * The context of a cloud invocation. It holds the connection and operation properties, the
 * integration WSDL, the session, the services used by the connector framework and any objects
 * the components share during the invocation.
 */
public interface CloudInvocationContext {

    Map<String, String> getCloudConnectionProperties();

    /**
     * Operation properties, such as "targetOperation", are kept apart from the connection
     * properties.
     */
    Map<String, String> getCloudOperationProperties();

    /**
     * Returns the value of the operation property "targetOperation".
     */
    String getTargetOperationName();

    Definition getIntegrationWSDL();

    RuntimeIntegrationModel getRuntimeIntegrationModel();

    /**
     * Context objects carry values between components during one invocation. Keys are plain
     * strings, so components must agree on them to avoid clashes.
     */
    Object getContextObject(String key);

    void setContextObject(String key, Object value);

    NamespaceManager getNamespaceManager();

    void setNamespaceManager(NamespaceManager namespaceManager);

    Session getSession();

    AuthenticationManager getAuthenticationManager();

    CloudAdapterLoggingService getLoggingService();

    ActivityStreamContext getActivityStreamContext();
}
