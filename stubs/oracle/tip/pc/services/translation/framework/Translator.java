/* Stand-in for the translation kit's translator: native data to XML (translateFromNative) and XML to native data (translateToNative). */
package oracle.tip.pc.services.translation.framework;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public interface Translator {

    /** Reads native data and writes the XML for the translator's schema element into the result. */
    void translateFromNative(InputStream in, Result result, TranslationContext context) throws TranslationException;

    /** Reads the XML of the translator's schema element and writes the native data. */
    void translateToNative(Source source, OutputStream out, TranslationContext context) throws TranslationException;
}
