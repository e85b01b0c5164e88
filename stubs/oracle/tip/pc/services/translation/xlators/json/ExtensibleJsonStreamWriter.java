/* Stand-in for the translation kit's JSON writer hook: a pass-through XMLStreamWriter that subclasses override to rewrite the XML-to-JSON events. */
package oracle.tip.pc.services.translation.xlators.json;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import de.odysseus.staxon.json.JsonXMLStreamWriter;
import de.odysseus.staxon.util.StreamWriterDelegate;

/**
 * The JSON translator sets the writer that produces the JSON as parent (setParent) and sends its
 * events here. Element names become JSON member names; a processing instruction "xml-multiple"
 * whose data is an element name marks that element as a JSON array. Typed values go through
 * writeNumber / writeBoolean.
 */
public class ExtensibleJsonStreamWriter extends StreamWriterDelegate {

    public ExtensibleJsonStreamWriter() {
        super();
    }

    public ExtensibleJsonStreamWriter(XMLStreamWriter parent) {
        super(parent);
    }

    /** Writes a JSON number as the current element's value. */
    public void writeNumber(Number value) throws XMLStreamException {
        XMLStreamWriter parent = getParent();
        if (parent instanceof ExtensibleJsonStreamWriter) {
            ((ExtensibleJsonStreamWriter) parent).writeNumber(value);
        } else if (parent instanceof JsonXMLStreamWriter) {
            ((JsonXMLStreamWriter) parent).writeNumber(value);
        } else {
            parent.writeCharacters(String.valueOf(value));
        }
    }

    /** Writes a JSON boolean as the current element's value. */
    public void writeBoolean(Boolean value) throws XMLStreamException {
        XMLStreamWriter parent = getParent();
        if (parent instanceof ExtensibleJsonStreamWriter) {
            ((ExtensibleJsonStreamWriter) parent).writeBoolean(value);
        } else if (parent instanceof JsonXMLStreamWriter) {
            ((JsonXMLStreamWriter) parent).writeBoolean(value);
        } else {
            parent.writeCharacters(String.valueOf(value));
        }
    }
}
