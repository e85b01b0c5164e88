/*
 * Converts form parameters, a multivalued map of names to string values, into an XML element tree
 * shaped by the schema element held in the base translator, and converts such XML back into a form
 * map. decodeXML drives a SAX-style DocumentBuilder through addElement, which opens the root
 * element and recurses once into its direct child elements. encodeXML walks the same schema
 * children and looks up matching DOM children by namespace and local name. Only one level of
 * nesting is mapped, and form keys are plain local names with no namespace.
 */
package oracle.cloud.connector.impl.rest.translator;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.framework.TranslationException;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.v2.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class converts the form parameters to the RESTful
 * XML representation based on the incoming xsdElement schema and viceversa
 */
public class URLEncodedTranslator extends RESTTranslator {

    /**
     * Used in place of a null namespace URI in encodeXML and as the attribute type of the xsi:nil
     * attribute.
     */
    protected static final String EMPTY_STRING = "";
    /**
     * encodeXML compares a child's type namespace with this value, so only children typed with
     * built-in XML Schema types are copied into the form.
     */
    private static final String XML_NS = "http://www.w3.org/2001/XMLSchema";
    
    public URLEncodedTranslator(XSDElement xsdElement) throws TranslationException {
    	super(xsdElement);
    }

	@Override
	public Node decodeXML(Object obj, TranslationContext transCtx) throws SAXException {
            // Unchecked cast, so an argument that is not a MultivaluedMap fails here with
            // ClassCastException.
            MultivaluedMap<String,String> formData = (MultivaluedMap<String, String>)obj;
        	// startDocument must come before the element events and endDocument after them for
        	// getRoot to return the finished tree.
        	DocumentBuilder db = new DocumentBuilder();
            db.startDocument();
            addElement(xsdElement, formData, db, 0);
            db.endDocument();
            Object result = db.getRoot();
            // getRoot may hand back the whole Document, so it is unwrapped and callers always get
            // the root element.
            if (result instanceof Document)
                result = ((Document)result).getDocumentElement();
            return (Node)result;
	}
	
    /**
     * A schema leaf emits one element per form value under its local name, so key "id" with values
     * ["1","2"] yields two sibling id elements. count is the depth, and only a complex element at
     * depth 0 is opened.
     */
    private void addElement(XSDElement elem, MultivaluedMap<String,String> formData, DocumentBuilder db, int count) throws SAXException {
    	String namespace = elem.getTargetNS();
    	String localName = elem.getName();
        XSDNode[] childElems = elem.getChildElements();
        if (childElems == null){
        	List<String> valueList = formData.get(localName);
        	if (valueList != null && !valueList.isEmpty()){
	        	for (String textValue: valueList){
		    		db.startElement(namespace, localName, localName, new AttributesImpl());
		    		db.characters(textValue.toCharArray(), 0, textValue.length());
		    		db.endElement(namespace, localName, localName);
	        	}
        	}else {
        		// With no form value, a fixed value wins over a default value.
        		String textValue = elem.getFixedVal();
        		if (textValue == null)
        			textValue = elem.getDefaultVal();
        		// If there is neither a form value nor a fixed or default value, the element is
        		// written only when it is required and nillable. Otherwise it is omitted entirely.
        		if (textValue != null){
    	    		db.startElement(namespace, localName, localName, new AttributesImpl());
    	    		db.characters(textValue.toCharArray(), 0, textValue.length());
    	    		db.endElement(namespace, localName, localName);        			
        		}
        		else if (elem.getMinOccurs() > 0 && elem.isNillable()){
        			// required but nillable element without a value: emit xsi:nil="true"
        			AttributesImpl atts = new AttributesImpl();
        			atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "xsi:nil", EMPTY_STRING, "true");
        			db.startElement(namespace, localName, localName, atts);
        			db.endElement(namespace, localName, localName);        			
        		}
        	}
        } else if (count == 0){
    		db.startElement(namespace, localName, localName, new AttributesImpl());
            for(XSDNode node : childElems){
            	// Schema nodes whose node type is not 3 are skipped. Only type 3 nodes are cast to
            	// XSDElement and visited.
            	if (node.getNodeType() != 3)
            		continue;
                	addElement((XSDElement)node, formData, db, count+1);
            }	
            db.endElement(namespace, localName, localName);
        }
    }
	
	@Override
	public Object encodeXML(Node node, TranslationContext transCtx) {
		MultivaluedMap<String,String> form = new MultivaluedMapImpl();
        	XSDNode[] childElems = xsdElement.getChildElements();
            for(XSDNode childNode: childElems){
            	if (childNode.getNodeType() != 3)
            		continue;
                XSDElement elem = (XSDElement)childNode;
                XSDNode type = elem.getType();
                // Children of user-defined types are left out of the form.
                if (!XML_NS.equals(type.getTargetNS()))
                	continue;
                String URI = childNode.getTargetNS();
                Element elemMatch = null;
                // look for target element
                for (Node curNode = node.getFirstChild(); curNode != null; curNode = curNode.getNextSibling()){
                	String childURI = curNode.getNamespaceURI();	
                	// A missing namespace is normalized to EMPTY_STRING before it is compared with
                	// the schema child's target namespace.
                	if (childURI == null)
                		childURI = EMPTY_STRING;
                	if (curNode.getNodeType() != Node.ELEMENT_NODE || !(URI.equals(childURI)))
                		continue;
                    if (childNode.getName().equals(curNode.getLocalName())){
                        elemMatch = (Element)curNode;                   
                        break;
                    }
                }
                if (elemMatch != null){
                    // Only the first child's value is taken. An element with no children adds no
                    // form entry.
                    Node textNode = elemMatch.getFirstChild();
                    if (textNode != null){
                    	String fieldVal = textNode.getNodeValue();
	                	String name = elemMatch.getLocalName();
	                	form.add(name, fieldVal);
                    }
                }                
            }
        return form;
	}

}
