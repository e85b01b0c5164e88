/* Stand-in for the translation kit's translator factory: a translator for one schema element and one native format. */
package oracle.tip.pc.services.translation.framework;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import oracle.tip.pc.services.translation.util.IOUtils;
import oracle.tip.pc.services.translation.xlators.json.util.JsonUtil;
import oracle.tip.pc.services.translation.xlators.xsd.XSDTranslator;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranslatorFactory {

    private static final TranslatorFactory INSTANCE = new TranslatorFactory();

    protected TranslatorFactory() {
    }

    public static TranslatorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param schema the schema owning the element
     * @param element the root element of the XML side
     * @param type the native format
     * @throws TranslationException when the element or type is missing
     */
    public Translator createTranslator(XMLSchema schema, XSDElement element, TranslatorType type)
        throws TranslationException {
        if (element == null) {
            throw new TranslationException("No schema element to translate");
        }
        if (type == null) {
            throw new TranslationException("No translator type");
        }
        switch (type) {
            case JSON:
                return new JsonTranslator(element);
            case DTD:
                return new DtdTranslator(element);
            case XSD:
            default:
                return new XSDTranslator(element);
        }
    }

    /** JSON text (UTF-8, or UTF-16/32 with the usual detection) to the element's XML and back; see JsonUtil. */
    private static final class JsonTranslator implements Translator {
        private final XSDElement element;

        JsonTranslator(XSDElement element) {
            this.element = element;
        }

        @Override
        public void translateFromNative(InputStream in, Result result, TranslationContext context)
            throws TranslationException {
            try {
                IOUtils.toResult(JsonUtil.jsonToXml(in, element, context), result);
            } catch (TranslationException e) {
                throw e;
            } catch (Exception e) {
                throw new TranslationException("Cannot translate JSON to " + element + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void translateToNative(Source source, OutputStream out, TranslationContext context)
            throws TranslationException {
            try {
                JsonUtil.xmlToJson(IOUtils.toElement(source), element, context, out);
            } catch (Exception e) {
                throw new TranslationException("Cannot translate " + element + " to JSON: " + e.getMessage(), e);
            }
        }

        @Override
        public String toString() {
            return "JsonTranslator[" + element + "]";
        }
    }

    /**
     * Namespace-less XML (as a DTD describes it) to the element's XML: every element without a
     * namespace is put into the schema element's target namespace; back to native the namespace is
     * removed again.
     */
    private static final class DtdTranslator implements Translator {
        private final XSDElement element;

        DtdTranslator(XSDElement element) {
            this.element = element;
        }

        @Override
        public void translateFromNative(InputStream in, Result result, TranslationContext context)
            throws TranslationException {
            try {
                Document nativeDoc = IOUtils.parse(in);
                Document doc = IOUtils.newDocument();
                doc.appendChild(copy(doc, nativeDoc.getDocumentElement(), null, element.getTargetNS()));
                IOUtils.toResult(doc, result);
            } catch (Exception e) {
                throw new TranslationException("Cannot translate native XML to " + element + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void translateToNative(Source source, OutputStream out, TranslationContext context)
            throws TranslationException {
            try {
                Element root = IOUtils.toElement(source);
                if (root == null) {
                    return;
                }
                Document doc = IOUtils.newDocument();
                doc.appendChild(copy(doc, root, element.getTargetNS(), null));
                IOUtils.serialize(doc.getDocumentElement(), out);
            } catch (Exception e) {
                throw new TranslationException("Cannot translate " + element + " to native XML: " + e.getMessage(), e);
            }
        }

        /** Deep copy that moves elements from namespace "from" into namespace "to". */
        private static Element copy(Document doc, Element source, String from, String to) {
            String ns = source.getNamespaceURI();
            boolean move = from == null ? (ns == null || ns.length() == 0) : from.equals(ns);
            String targetNs = move ? (to == null || to.length() == 0 ? null : to) : ns;
            String local = source.getLocalName() != null ? source.getLocalName() : source.getNodeName();
            Element copy = doc.createElementNS(targetNs, move ? local : source.getNodeName());
            for (int i = 0; i < source.getAttributes().getLength(); i++) {
                Node a = source.getAttributes().item(i);
                if (move && "http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                    continue;
                }
                copy.setAttributeNodeNS((org.w3c.dom.Attr) doc.importNode(a, true));
            }
            NodeList children = source.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    copy.appendChild(copy(doc, (Element) child, from, to));
                } else {
                    copy.appendChild(doc.importNode(child, true));
                }
            }
            return copy;
        }

        @Override
        public String toString() {
            return "DtdTranslator[" + element + "]";
        }
    }
}
