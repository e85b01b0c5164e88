/* Stand-in for the host's record element API: one XML part of a message record. */
package oracle.tip.adapter.api.record;

import javax.xml.transform.Source;

import org.w3c.dom.Element;

public interface RecordElement {

    void setData(Source data);

    /** The data as a DOM element (the document element when the data is a whole document), or null. */
    Element getDataAsDOMElement();
}
