package oracle.cloud.connector.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath lookups relative to one DOM element.
 */
public class XMLHelper {

    private final Element element;

    /**
     * @param element the context element of every lookup; must not be null.
     */
    public XMLHelper(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("element cannot be null");
        }
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Evaluates the XPath with the element as context node and returns the text content of the
     * first node it selects, for example
     * {@code property/name[normalize-space(text())='defaultPort']/../value}.
     * An expression that gives a string, number or boolean instead of nodes returns that value.
     *
     * @param xpath the expression; names without prefix match elements in no namespace.
     * @return the text, or null when nothing matches or the expression is invalid.
     */
    public String getTextContent(String xpath) {
        // A null expression gives null rather than an exception.
        if (xpath == null) {
            return null;
        }
        // A new XPath on each call. XPath objects are not thread-safe, so one helper may be used
        // from several threads.
        XPath xp = XPathFactory.newInstance().newXPath();
        try {
            // NODE yields the first selected node in document order. getTextContent() joins the
            // text of all its descendants.
            Node node = (Node) xp.evaluate(xpath, element, XPathConstants.NODE);
            return node == null ? null : node.getTextContent();
        } catch (XPathExpressionException e) {
            // Not a node-set expression, or not a valid one: evaluate it as a string.
            try {
                // Results come back as XPath strings, e.g. "count(property)" returns "3".
                return xp.evaluate(xpath, element);
            } catch (XPathExpressionException e1) {
                return null;
            }
        }
    }
}
