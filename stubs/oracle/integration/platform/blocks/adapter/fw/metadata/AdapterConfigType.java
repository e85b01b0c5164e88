/* Stand-in for the host's JCA metadata binding of the <adapter-config> element: plain holders for its parts. */
package oracle.integration.platform.blocks.adapter.fw.metadata;

import java.util.ArrayList;
import java.util.List;

public class AdapterConfigType {

    private ConnectionFactory connectionFactory;
    private final List<EndpointInteraction> endpointInteractions = new ArrayList<EndpointInteraction>();

    /** The connection-factory element, or null when the file has none. */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /** The endpoint-interaction elements in document order; empty when there are none. */
    public EndpointInteraction[] getEndpointInteractionArray() {
        return endpointInteractions.toArray(new EndpointInteraction[endpointInteractions.size()]);
    }

    public void addEndpointInteraction(EndpointInteraction interaction) {
        endpointInteractions.add(interaction);
    }

    /** An element whose settings are child property elements. */
    public static class PropertyHolder {
        private final List<PropertyType> properties = new ArrayList<PropertyType>();

        /** The property elements in document order; empty when there are none. */
        public PropertyType[] getPropertyArray() {
            return properties.toArray(new PropertyType[properties.size()]);
        }

        public void addProperty(PropertyType property) {
            properties.add(property);
        }
    }

    /** The connection-factory element. */
    public static class ConnectionFactory {
        private NonManagedConnection nonManagedConnection;

        /** The non-managed-connection element, or null. */
        public NonManagedConnection getNonManagedConnection() {
            return nonManagedConnection;
        }

        public void setNonManagedConnection(NonManagedConnection nonManagedConnection) {
            this.nonManagedConnection = nonManagedConnection;
        }
    }

    /** The non-managed-connection element: the factory class name and its properties. */
    public static class NonManagedConnection extends PropertyHolder {
        private String managedConnectionFactoryClassName;

        public String getManagedConnectionFactoryClassName() {
            return managedConnectionFactoryClassName;
        }

        public void setManagedConnectionFactoryClassName(String className) {
            this.managedConnectionFactoryClassName = className;
        }
    }

    /** The endpoint-interaction element. */
    public static class EndpointInteraction {
        private InteractionSpec interactionSpec;

        /** The interaction-spec element, or null. */
        public InteractionSpec getInteractionSpec() {
            return interactionSpec;
        }

        public void setInteractionSpec(InteractionSpec interactionSpec) {
            this.interactionSpec = interactionSpec;
        }
    }

    /** The interaction-spec element and its properties. */
    public static class InteractionSpec extends PropertyHolder {
    }
}
