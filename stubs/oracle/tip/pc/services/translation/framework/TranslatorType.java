/* Stand-in for the translation kit's translator kinds. */
package oracle.tip.pc.services.translation.framework;

public enum TranslatorType {
    /** JSON text to XML and back. */
    JSON,
    /** XML already valid against the schema: passed through unchanged. */
    XSD,
    /** Namespace-less (DTD style) XML to XML in the schema's target namespace and back. */
    DTD
}
