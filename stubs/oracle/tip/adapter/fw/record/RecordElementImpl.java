/* Stand-in for the host's record element: holds an XML source and gives it back as DOM. */
package oracle.tip.adapter.fw.record;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.tip.adapter.api.record.RecordElement;

public class RecordElementImpl implements RecordElement {

    private Source data;

    public RecordElementImpl() {
    }

    public RecordElementImpl(Source data) {
        this.data = data;
    }

    public void setData(Source data) {
        this.data = data;
    }

    /**
     * A DOM source gives its own element (or its document's root element); any other source is
     * parsed once into DOM, and the parsed form then replaces the held source.
     * @throws IllegalStateException when a non-DOM source cannot be read
     */
    public Element getDataAsDOMElement() {
        if (data == null) {
            return null;
        }
        if (!(data instanceof DOMSource)) {
            try {
                DOMResult result = new DOMResult();
                TransformerFactory.newInstance().newTransformer().transform(data, result);
                data = new DOMSource(result.getNode());
            } catch (TransformerException e) {
                throw new IllegalStateException("Cannot read record element data: " + e.getMessage(), e);
            }
        }
        Node node = ((DOMSource) data).getNode();
        if (node instanceof Element) {
            return (Element) node;
        }
        if (node instanceof Document) {
            return ((Document) node).getDocumentElement();
        }
        return null;
    }
}
