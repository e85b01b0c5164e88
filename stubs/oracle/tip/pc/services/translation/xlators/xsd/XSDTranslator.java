/* Stand-in for the translation kit's XSD translator: the native form is already the schema's XML, so data passes through unchanged. */
package oracle.tip.pc.services.translation.xlators.xsd;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.framework.TranslationException;
import oracle.tip.pc.services.translation.framework.Translator;
import oracle.tip.pc.services.translation.util.IOUtils;
import oracle.xml.parser.schema.XSDElement;

import org.w3c.dom.Element;

public class XSDTranslator implements Translator {

    private final XSDElement element;

    public XSDTranslator(XSDElement element) {
        this.element = element;
    }

    /** Parses the XML and hands it to the result. */
    @Override
    public void translateFromNative(InputStream in, Result result, TranslationContext context) throws TranslationException {
        try {
            IOUtils.toResult(IOUtils.parse(in), result);
        } catch (Exception e) {
            throw new TranslationException("Cannot read the XML of " + element, e);
        }
    }

    /** Writes the XML as UTF-8 text. */
    @Override
    public void translateToNative(Source source, OutputStream out, TranslationContext context) throws TranslationException {
        try {
            Element root = IOUtils.toElement(source);
            if (root != null) {
                IOUtils.serialize(root, out);
            }
        } catch (Exception e) {
            throw new TranslationException("Cannot write the XML of " + element, e);
        }
    }
}
