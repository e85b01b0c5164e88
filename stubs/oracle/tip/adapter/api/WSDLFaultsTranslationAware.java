/* Stand-in for the host's interface of specs that carry the schemas of their WSDL faults. */
package oracle.tip.adapter.api;

import java.util.Map;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDElement;

public interface WSDLFaultsTranslationAware {

    /** Fault schemas by fault name; may be null or empty. */
    Map<String, XMLSchema> getAllFaultSchemas();

    /** Fault elements by fault name; may be null or empty. */
    Map<String, XSDElement> getAllFaultElements();
}
