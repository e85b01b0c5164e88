/*
 * Common base for media-type translators. Each holds the schema element it was built for;
 * decodeXML turns native data into a DOM node and encodeXML turns a DOM node back into native
 * data. Subclasses need a public constructor that takes only an XSDElement, because the factory
 * creates them by reflection.
 */
package oracle.cloud.connector.impl.rest.translator;

import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.framework.TranslationException;
import oracle.tip.pc.services.translation.framework.Translator;
import oracle.tip.pc.services.translation.framework.TranslatorFactory;
import oracle.tip.pc.services.translation.framework.TranslatorType;
import oracle.xml.parser.schema.XSDElement;

import org.w3c.dom.Node;

public abstract class RESTTranslator {
    protected XSDElement xsdElement;

    protected RESTTranslator(XSDElement xsdElement) throws TranslationException {
        super();
        this.xsdElement = xsdElement;
    }

    public abstract Node decodeXML(Object data, TranslationContext translationContext) throws Exception;

    public abstract Object encodeXML(Node node, TranslationContext translationContext) throws Exception;

    /**
     * Builds a framework translator of the given type for the element within its owning schema,
     * using the factory singleton.
     */
    protected static final Translator getTranslator(XSDElement xsdElement, TranslatorType type) throws TranslationException {
        TranslatorFactory tFactory = TranslatorFactory.getInstance();
        Translator translator = tFactory.createTranslator(xsdElement.getOwnerSchema(), xsdElement, type);
        return translator;
    }

}
