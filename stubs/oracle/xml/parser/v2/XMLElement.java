/*
 * Stand-in for the XML kit's DOM element type. Here it is only an interface: the JDK's DOM
 * elements do not implement it, so `instanceof XMLElement` is false for them.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Element;

public interface XMLElement extends Element {

    /** The text of the element (its text content). */
    String getText();

    /** Writes the element as XML. */
    void print(Writer out) throws IOException;
}
