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

    /**
     * A translator for one schema element: read parses native data into the element's XML, write
     * turns the XML root (or null) into native data; failures become TranslationExceptions.
     */
    private abstract static class ElementTranslator implements Translator {
        final XSDElement element;
        private final String nativeName;

        ElementTranslator(XSDElement element, String nativeName) {
            this.element = element;
            this.nativeName = nativeName;
        }

        abstract Document read(InputStream in, TranslationContext context) throws Exception;

        abstract void write(Element root, OutputStream out, TranslationContext context) throws Exception;

        @Override
        public void translateFromNative(InputStream in, Result result, TranslationContext context)
            throws TranslationException {
            try {
                IOUtils.toResult(read(in, context), result);
            } catch (TranslationException e) {
                throw e;
            } catch (Exception e) {
                throw new TranslationException("Cannot translate " + nativeName + " to " + element + ": "
                                               + e.getMessage(), e);
            }
        }

        @Override
        public void translateToNative(Source source, OutputStream out, TranslationContext context)
            throws TranslationException {
            try {
                write(IOUtils.toElement(source), out, context);
            } catch (Exception e) {
                throw new TranslationException("Cannot translate " + element + " to " + nativeName + ": "
                                               + e.getMessage(), e);
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + element + "]";
        }
    }

    /** JSON text (UTF-8, or UTF-16/32 with the usual detection) to the element's XML and back; see JsonUtil. */
    private static final class JsonTranslator extends ElementTranslator {

        JsonTranslator(XSDElement element) {
            super(element, "JSON");
        }

        @Override
        Document read(InputStream in, TranslationContext context) throws Exception {
            return JsonUtil.jsonToXml(in, element, context);
        }

        @Override
        void write(Element root, OutputStream out, TranslationContext context) throws Exception {
            JsonUtil.xmlToJson(root, element, context, out);
        }
    }

    /**
     * Namespace-less XML (as a DTD describes it) to the element's XML: every element without a
     * namespace is put into the schema element's target namespace; back to native the namespace is
     * removed again.
     */
    private static final class DtdTranslator extends ElementTranslator {

        DtdTranslator(XSDElement element) {
            super(element, "native XML");
        }

        @Override
        Document read(InputStream in, TranslationContext context) throws Exception {
            Document nativeDoc = IOUtils.parse(in);
            Document doc = IOUtils.newDocument();
            doc.appendChild(copy(doc, nativeDoc.getDocumentElement(), null, element.getTargetNS()));
            return doc;
        }

        @Override
        void write(Element root, OutputStream out, TranslationContext context) throws Exception {
            if (root == null) {
                return;
            }
            Document doc = IOUtils.newDocument();
            doc.appendChild(copy(doc, root, element.getTargetNS(), null));
            IOUtils.serialize(doc.getDocumentElement(), out);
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
    }
}
