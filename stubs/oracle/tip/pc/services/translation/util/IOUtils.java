/* Stand-in for the translation kit's I/O helpers: quiet closing, and moving XML between streams, sources, results and DOM. */
package oracle.tip.pc.services.translation.util;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IOUtils {

    private IOUtils() {
    }

    /** Closes each non-null entry, ignoring failures. */
    public static void closeQuietly(Closeable[] closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignore) {
                    // nothing to do
                }
            }
        }
    }

    /** A new, empty, namespace-aware document. */
    public static Document newDocument() throws Exception {
        return newBuilderFactory().newDocumentBuilder().newDocument();
    }

    /** Parses XML (namespace aware). */
    public static Document parse(InputStream in) throws Exception {
        return newBuilderFactory().newDocumentBuilder().parse(in);
    }

    private static DocumentBuilderFactory newBuilderFactory() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf;
    }

    /** The element a source holds: the node of a DOMSource (a document gives its root), else the parsed source. */
    public static Element toElement(Source source) throws Exception {
        Node node = null;
        if (source instanceof DOMSource) {
            node = ((DOMSource) source).getNode();
        } else if (source != null) {
            DOMResult result = new DOMResult();
            TransformerFactory.newInstance().newTransformer().transform(source, result);
            node = result.getNode();
        }
        if (node instanceof Document) {
            return ((Document) node).getDocumentElement();
        }
        if (node instanceof Element) {
            return (Element) node;
        }
        return null;
    }

    /**
     * Hands a document to a result: a DOMResult without node receives the document itself, a
     * DOMResult with a node gets the root element appended to it, any other result is written by
     * an identity transform.
     */
    public static void toResult(Document document, Result result) throws Exception {
        if (result instanceof DOMResult) {
            DOMResult dom = (DOMResult) result;
            Node target = dom.getNode();
            if (target == null) {
                dom.setNode(document);
            } else {
                Document owner = target instanceof Document ? (Document) target : target.getOwnerDocument();
                Node imported = owner.importNode(document.getDocumentElement(), true);
                if (dom.getNextSibling() != null) {
                    target.insertBefore(imported, dom.getNextSibling());
                } else {
                    target.appendChild(imported);
                }
            }
            return;
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), result);
    }

    /** Writes a node as UTF-8 XML without declaration. */
    public static void serialize(Node node, OutputStream out) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(node), new StreamResult(out));
    }
}
