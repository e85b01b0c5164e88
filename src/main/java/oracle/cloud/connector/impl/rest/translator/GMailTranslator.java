/*
 * Converts between a JSON body and a DOM tree for message/rfc822 traffic. Incoming streams go
 * through the framework's JSON translator built for the schema element. Outgoing DOM is not
 * serialized back to JSON; it is reduced to the text of its child named "raw".
 */
package oracle.cloud.connector.impl.rest.translator;

import java.io.InputStream;

import javax.xml.transform.dom.DOMResult;

import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.framework.TranslationException;
import oracle.tip.pc.services.translation.framework.Translator;
import oracle.tip.pc.services.translation.framework.TranslatorType;
import oracle.xml.parser.schema.XSDElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Translator class to convert message/rfc822 (Raw message format) to a xml format
 *
 */
public class GMailTranslator extends RESTTranslator {
    /**
     * Framework JSON translator, built once per instance from the schema element; decodeXML
     * depends on it.
     */
    private Translator translator = null;
    /**
     * Local name that fetchData looks for among the direct children of the outgoing node.
     */
    private static String jsonElementName = "raw";

    public GMailTranslator(XSDElement xsdElement) throws TranslationException {
        super(xsdElement);
        translator = getTranslator(xsdElement, TranslatorType.JSON);
    }

    @Override
    public Node decodeXML(Object os, TranslationContext translationContext) throws Exception {
        DOMResult result = new DOMResult();
        // os must be an InputStream, otherwise the cast throws ClassCastException.
        translator.translateFromNative((InputStream)os, result, translationContext);
        return result.getNode();
    }

    @Override
    public Object encodeXML(Node node, TranslationContext translationContext) throws Exception {
        return fetchData(node);
    }

    /**
     * Scans only direct children, so a raw element nested deeper is not found. If several children
     * match, the last one's text wins, and with no match the result is null. The parameter is
     * reused as the loop variable, which leaves the caller's reference untouched.
     */
    private static String fetchData(Node node) {

        NodeList nl = node.getChildNodes();
        String rawdata = null;
        if (nl !=null ) {
            for(int i=0;i<nl.getLength();i++) {
                node = nl.item(i);
                if (jsonElementName.equals(node.getLocalName())) {
                    rawdata = node.getTextContent();
                }
            }
        }
        return rawdata;
    }
}
