/*
 * Adjusts the framework's JSON stream writer for fault output by renaming each element as it is
 * written. Names other than type, title, detail and instance get an "o:" prefix, so errorCode
 * comes out as o:errorCode while title stays title. All three writeStartElement overloads go
 * through the same normalization.
 */
package oracle.cloud.connector.impl.rest.translator;

import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import oracle.tip.pc.services.translation.xlators.json.ExtensibleJsonStreamWriter;

/**
 * Prefixes every property name that is not a standard fault property with "o:".
 */
public class RESTJsonFaultFilter extends ExtensibleJsonStreamWriter {

    /**
     * Static and shared by all writers; it is filled once when the class loads and only read
     * afterwards.
     */
    private static Set<String> standardPropertyNames = new HashSet<String>() {
        {
            add("type");
            add("title");
            add("detail");
            add("instance");
        }
    };

    private boolean isOracleJsonStandardProperty(String propertyName) {
        return standardPropertyNames.contains(propertyName) ? true : false;
    }

    private String normalizedPropertyName(String name) {
        if (isOracleJsonStandardProperty(name)) {
            return name;
        }
        return "o:" + name;
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        super.writeStartElement(normalizedPropertyName(localName));
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        super.writeStartElement(namespaceURI, normalizedPropertyName(localName));
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        super.writeStartElement(prefix, normalizedPropertyName(localName), namespaceURI);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        // The prefix goes on the instruction's data, not its target, so any data string outside
        // the four standard names is changed as well.
        super.writeProcessingInstruction(target, normalizedPropertyName(data));
    }
}
