/*
 * Moves REST payloads between DOM form and a native format, using a framework translator chosen
 * from the schema element's target namespace. The constructor asks for a DTD translator for
 * surrogate namespaces and an XSD translator otherwise. When the resulting translator is an
 * XSDTranslator, both directions return their input unchanged. Otherwise decodeXML serializes the
 * DOM to bytes and runs translateFromNative, while encodeXML runs translateToNative and parses the
 * produced bytes back into a DOM.
 */
package oracle.cloud.connector.impl.rest.translator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.framework.TranslationException;
import oracle.tip.pc.services.translation.framework.Translator;
import oracle.tip.pc.services.translation.framework.TranslatorType;
import oracle.tip.pc.services.translation.xlators.xsd.XSDTranslator;
import oracle.xml.parser.schema.XSDElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Encode/decode incoming request from RESTFul client using NativeNSchema
 *
 */
public class XMLTranslator extends RESTTranslator  {
	
	private Translator translator = null;
	public static final String SURROGATE_NAMESPACE = "http://xmlns.oracle.com/cloud/adapter/nxsd/surrogate";
	
	public XMLTranslator(XSDElement xsdElement) throws TranslationException {
	    super(xsdElement);
	    // This is a prefix match, so any namespace that begins with SURROGATE_NAMESPACE selects
	    // the DTD translator.
	    if (xsdElement.getTargetNS().startsWith(SURROGATE_NAMESPACE))
	    	this.translator = getTranslator(xsdElement, TranslatorType.DTD);
	    else
	    	this.translator = getTranslator(xsdElement, TranslatorType.XSD);
	}
	
	@Override
	public Node decodeXML(Object reqEntity, TranslationContext transCtx) throws Exception {
		
		 // Pass-through: the caller's node is returned as the decoded result.
		 if (translator instanceof XSDTranslator)
	        return (Node)reqEntity; 
	        
		// encode DOM as bytes
        DOMResult domRes = new DOMResult();
        // reqEntity must be a DOM Node. It is serialized to bytes so the native translator can
        // read it as a stream.
        byte[] inBytes = CloudAdapterUtil.getDomAsBytes((Node)reqEntity, null);
        ByteArrayInputStream byteIns = null;
        
        try {
            byteIns = new ByteArrayInputStream(inBytes);
            // translate the native bytes to XML
        
            translator.translateFromNative(byteIns, domRes, transCtx);
        }finally{
            // Runs even when translation throws, and close only logs its own failures, so the
            // translation exception is the one that propagates.
            close(byteIns);
        }
        
        // The translator fills the DOMResult, and its node is returned as is.
        return domRes.getNode();
	}
	
	@Override
	public Object encodeXML(Node properXML, TranslationContext transCtx) throws Exception {
	    if (translator instanceof XSDTranslator)
	        return properXML; 
	    
		ByteArrayOutputStream byteOS = null;
        Node node = null;
        
        // translate the XML to native bytes and parse them back
        try {
            byteOS = new ByteArrayOutputStream();
            translator.translateToNative(new DOMSource(properXML), byteOS, transCtx);
            ByteArrayInputStream byteIns = new ByteArrayInputStream(byteOS.toByteArray());
            // The native output is parsed as XML, so translateToNative must produce a well-formed
            // document for this step to succeed.
            Document doc = CloudAdapterUtil.parseDocument(new InputSource(byteIns));           

            node = doc.getDocumentElement();
        } finally {
            close(byteOS);
        }
        
        return node; 
	}

    /**
     * Close failures are printed to stderr and swallowed, so they never replace a result or an
     * earlier exception.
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
