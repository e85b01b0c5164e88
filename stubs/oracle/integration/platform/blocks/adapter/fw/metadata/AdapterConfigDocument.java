/* Stand-in for the host's JCA metadata document binding: Factory.parse reads a .jca file with the JDK DOM parser. */
package oracle.integration.platform.blocks.adapter.fw.metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AdapterConfigDocument {

    private final AdapterConfigType adapterConfig;

    private AdapterConfigDocument(AdapterConfigType adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    /** The adapter-config root element. */
    public AdapterConfigType getAdapterConfig() {
        return adapterConfig;
    }

    /** Reads JCA files. Elements are matched by local name, so any namespace (or none) is accepted. */
    public static final class Factory {

        private Factory() {
        }

        /**
         * Parses a JCA file: adapter-config/connection-factory/non-managed-connection with its
         * managedConnectionFactoryClassName attribute and property children, and each
         * endpoint-interaction/interaction-spec with its property children.
         * @throws IOException when the file cannot be read or is not an adapter-config document
         */
        public static AdapterConfigDocument parse(File file) throws IOException {
            Document doc;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                doc = dbf.newDocumentBuilder().parse(file);
            } catch (ParserConfigurationException e) {
                throw new IOException(e);
            } catch (SAXException e) {
                throw new IOException("Invalid JCA file " + file + ": " + e.getMessage(), e);
            }
            Element root = doc.getDocumentElement();
            if (!"adapter-config".equals(localName(root))) {
                throw new IOException("Not a JCA file (root element is " + localName(root) + "): " + file);
            }
            AdapterConfigType config = new AdapterConfigType();
            Element cf = firstChild(root, "connection-factory");
            if (cf != null) {
                AdapterConfigType.ConnectionFactory connectionFactory = new AdapterConfigType.ConnectionFactory();
                Element nmc = firstChild(cf, "non-managed-connection");
                if (nmc != null) {
                    AdapterConfigType.NonManagedConnection connection = new AdapterConfigType.NonManagedConnection();
                    connection.setManagedConnectionFactoryClassName(attribute(nmc, "managedConnectionFactoryClassName"));
                    readProperties(nmc, connection);
                    connectionFactory.setNonManagedConnection(connection);
                }
                config.setConnectionFactory(connectionFactory);
            }
            for (Element ei : children(root, "endpoint-interaction")) {
                AdapterConfigType.EndpointInteraction interaction = new AdapterConfigType.EndpointInteraction();
                Element is = firstChild(ei, "interaction-spec");
                if (is != null) {
                    AdapterConfigType.InteractionSpec spec = new AdapterConfigType.InteractionSpec();
                    readProperties(is, spec);
                    interaction.setInteractionSpec(spec);
                }
                config.addEndpointInteraction(interaction);
            }
            return new AdapterConfigDocument(config);
        }

        private static void readProperties(Element parent, AdapterConfigType.PropertyHolder holder) {
            for (Element p : children(parent, "property")) {
                holder.addProperty(new PropertyType(attribute(p, "name"), attribute(p, "value")));
            }
        }

        private static String attribute(Element e, String name) {
            return e.hasAttribute(name) ? e.getAttribute(name) : null;
        }

        private static String localName(Node n) {
            return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        }

        private static List<Element> children(Element parent, String name) {
            List<Element> result = new ArrayList<Element>();
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
                    result.add((Element) n);
                }
            }
            return result;
        }

        private static Element firstChild(Element parent, String name) {
            List<Element> list = children(parent, name);
            return list.isEmpty() ? null : list.get(0);
        }
    }
}
