/*
 * Maps form fields to and from a DOM tree shaped by a schema element. decodeXML copies a
 * single-valued map into a multivalued one and builds the document through SAX-style calls on a
 * DocumentBuilder, recursing through addElement from the root. encodeXML walks the schema's child
 * elements and gathers the matching DOM children back into a multivalued map. A leaf whose type
 * belongs to XML_NS acts as a generic holder: each form field becomes one such element carrying
 * the field name in a name attribute, and encodeXML reads that attribute back as the key.
 */
package oracle.cloud.connector.impl.rest.translator;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Translator class to convert multipart/form-data to a xml format
 *
 */
public class MultipartFormDataTranslator extends RESTTranslator {

    protected static final String EMPTY_STRING = "";

    /**
     * Type namespace that marks a leaf as the generic holder for arbitrary form fields.
     */
    private static final String XML_NS = "http://xmlns.oracle.com/cloud";

    private static final String STRING_TYPE = "xs:string";

    /**
     * Attribute that keeps the original form field name on each generated element.
     */
    private static final String NAME_ATTRIBUTE = "name";

    public MultipartFormDataTranslator(XSDElement xsdElement) throws TranslationException {
        super(xsdElement);
    }

    @Override
    public Node decodeXML(Object formData, TranslationContext translationContext) throws SAXException {

        DocumentBuilder domBuilder = new DocumentBuilder();
        MultivaluedMap<String, String> map = new MultivaluedMapImpl();
        // formData must be a HashMap with single String values, so each key yields exactly one
        // value. HashMap iteration order is not defined, so the order of the generated holder
        // elements is not fixed either.
        for (String key : ((HashMap<String, String>) formData).keySet()) {
            map.add(key, ((HashMap<String, String>) formData).get(key));
        }

        // startDocument must come before addElement and endDocument after it, so that getRoot
        // returns a finished tree.
        domBuilder.startDocument();
        addElement(xsdElement, map, domBuilder, 0);
        domBuilder.endDocument();
        Object root = domBuilder.getRoot();
        // The builder may hand back the Document itself, and callers get its root element instead.
        if (root instanceof Document) {
            root = ((Document) root).getDocumentElement();
        }
        return (Node) root;
    }

    /**
     * Only depth 0 opens a complex element. A complex child reached at depth 1 or deeper emits
     * nothing, so only leaves directly under the root carry data.
     */
    private void addElement(XSDElement xsdElement, MultivaluedMap<String, String> formData, DocumentBuilder domBuilder,
            int depth) throws SAXException {
        String ns = xsdElement.getTargetNS();
        String name = xsdElement.getName();
        XSDNode[] childNodes = xsdElement.getChildElements();
        if (childNodes == null) {
            // Leaves typed in this namespace emit every form entry under their own name; other
            // leaves take only the form entry matching their name, as encodeXML reads them back.
            Set<Map.Entry<String, List<String>>> entries = formData.entrySet();
            XSDNode dataType = xsdElement.getType();
            // A leaf with no type at all keeps the full entry set and therefore behaves like a
            // holder.
            if (dataType != null && !XML_NS.equals(dataType.getTargetNS())) {
                Map<String, List<String>> own = new HashMap<String, List<String>>();
                // get may return null here; the loop below treats that as a field absent from the
                // form.
                own.put(name, formData.get(name));
                entries = own.entrySet();
            }
            for (Map.Entry<String, List<String>> e : entries) {
                // Values are looked up in formData by key rather than taken from the entry, so the
                // restricted map and the full map yield the same values.
                List<String> values = formData.get(e.getKey());
                if (values != null && !values.isEmpty()) {
                    for (String value : values) {
                        AttributesImpl attributes = new AttributesImpl();
                        // Example: form {a=1, b=2} with holder leaf F under root R gives <R><F
                        // name="a">1</F><F name="b">2</F></R>. A non-holder leaf puts its own name
                        // in the attribute.
                        attributes.addAttribute(EMPTY_STRING, NAME_ATTRIBUTE, NAME_ATTRIBUTE, STRING_TYPE, e.getKey());
                        domBuilder.startElement(ns, name, name, attributes);
                        domBuilder.characters(value.toCharArray(), 0, value.length());
                        domBuilder.endElement(ns, name, name);
                    }
                }
                // not present in the form data
                else {
                    // A fixed value wins over a default value. For a holder the entries come from
                    // the form, so an empty form emits nothing for that leaf and its fixed or
                    // default value is never reached.
                    String value = xsdElement.getFixedVal();
                    if (value == null) {
                        value = xsdElement.getDefaultVal();
                    }

                    if (value == null) {
                        // A required field with no value is written as an empty xsi:nil element,
                        // but only when it is nillable. Optional fields, and required ones that
                        // are not nillable, are left out.
                        if (xsdElement.getMinOccurs() > 0) {
                            if (xsdElement.isNillable()) {
                                AttributesImpl attributes = new AttributesImpl();
                                attributes.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "xsi:nil",
                                        EMPTY_STRING, "true");
                                domBuilder.startElement(ns, name, name, attributes);
                                domBuilder.endElement(ns, name, name);
                            }
                        }
                    } else {
                        // Elements filled from a fixed or default value get no name attribute,
                        // unlike those filled from form data.
                        domBuilder.startElement(ns, name, name, new AttributesImpl());
                        domBuilder.characters(value.toCharArray(), 0, value.length());
                        domBuilder.endElement(ns, name, name);
                    }
                }
            }
        } else {
            if (depth == 0) {
                domBuilder.startElement(ns, name, name, new AttributesImpl());
                for (XSDNode childNode : childNodes) {
                    // Only looking for Elements (node type 3)
                    if (childNode.getNodeType() == 3) {
                        addElement((XSDElement) childNode, formData, domBuilder, depth + 1);
                    }
                }
                domBuilder.endElement(ns, name, name);
            }
        }
    }

    @Override
    public Object encodeXML(Node node, TranslationContext translationContext) {
        // Keys are form field names, and several matches under one key build up as several values.
        MultivaluedMap<String, String> map = new MultivaluedMapImpl();
        XSDNode[] xsdNodes = xsdElement.getChildElements();
        for (XSDNode xsdNode : xsdNodes) {
            // Only looking for Elements (node type 3)
            if (xsdNode.getNodeType() == 3) {
                XSDElement childXSDElement = (XSDElement) xsdNode;
                XSDNode dataType = childXSDElement.getType();
                // Holder children are matched by namespace and local name, then keyed by their
                // name attribute, which gives back the field names written by addElement.
                if (XML_NS.equals(dataType.getTargetNS())) {
                    String xsdNodeNS = xsdNode.getTargetNS();

                    Element element = null;
                    for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode
                            .getNextSibling()) {
                        // DOM reports null for an element with no namespace, so such an element
                        // matches only a schema target namespace equal to the empty string.
                        String namespace = childNode.getNamespaceURI();
                        if (namespace == null) {
                            namespace = EMPTY_STRING;
                        }
                        if (childNode.getNodeType() == Node.ELEMENT_NODE && xsdNodeNS.equals(namespace)
                                && xsdNode.getName().equals(childNode.getLocalName())) {
                            element = (Element) childNode;
                            if (element != null) {
                                Node textNode = element.getFirstChild();
                                if (textNode != null) {
                                    String value = textNode.getNodeValue();
                                    // Only the first child's value is used: for a text child this
                                    // is its text, for an element child it is null.
                                    map.add(element.getAttribute(NAME_ATTRIBUTE), value);
                                }
                            }
                        }
                    }
                } else {
                    String xsdNodeNS = xsdNode.getTargetNS();
                    Element element = null;
                    for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode
                            .getNextSibling()) {
                        String namespace = childNode.getNamespaceURI();
                        if (namespace == null) {
                            namespace = EMPTY_STRING;
                        }
                        // A non-holder child counts only with exactly one child node and is keyed
                        // by its local name. For example, <F>x</F> gives F=[x], while an empty
                        // <F/> is skipped.
                        if (childNode.getNodeType() == Node.ELEMENT_NODE && xsdNodeNS.equals(namespace)
                                && (childNode.getChildNodes().getLength() == 1)
                                && xsdNode.getName().equals(childNode.getLocalName())) {
                            element = (Element) childNode;
                            if (element != null) {
                                Node textNode = element.getFirstChild();
                                if (textNode != null) {
                                    String value = textNode.getNodeValue();
                                    map.add(childNode.getLocalName(), value);
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }
}
