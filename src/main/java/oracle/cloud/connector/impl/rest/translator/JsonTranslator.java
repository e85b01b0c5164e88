/*
 * Converts between JSON and a DOM tree using the framework's JSON translator for one schema
 * element. decodeXML parses an input stream into a DOM node, and encodeXML serializes a DOM node
 * back into a JSON byte array. Both directions share the single translator built in the
 * constructor.
 */
package oracle.cloud.connector.impl.rest.translator;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.framework.TranslationException;
import oracle.tip.pc.services.translation.framework.Translator;
import oracle.tip.pc.services.translation.framework.TranslatorType;
import oracle.xml.parser.schema.XSDElement;

import org.w3c.dom.Node;

public class JsonTranslator extends RESTTranslator {

    private Translator translator = null;

    public JsonTranslator(XSDElement xsdElement) throws TranslationException {
        super(xsdElement);
        translator = getTranslator(xsdElement, TranslatorType.JSON);
    }

    @Override
    public Node decodeXML(Object os, TranslationContext translationContext) throws Exception {
        DOMResult result = new DOMResult();
        // The input must be an InputStream; the translator writes its output tree into the
        // DOMResult, whose node is returned.
        translator.translateFromNative((InputStream)os, result, translationContext);
        return result.getNode();
    }

    @Override
    public Object encodeXML(Node node, TranslationContext translationContext) throws Exception {
        ByteArrayOutputStream opStream = null;
        try {
            opStream = new ByteArrayOutputStream();
            translator.translateToNative(new DOMSource(node), opStream, translationContext);
            // The bytes are copied out with toByteArray before the finally block closes the
            // stream, so closing cannot lose the result.
            return opStream.toByteArray();
        } finally {
            close(opStream);
        }
    }

    /**
     * Closes a possibly null resource and prints and swallows any exception. A close failure
     * therefore never replaces the method's return value or the exception already in flight.
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
