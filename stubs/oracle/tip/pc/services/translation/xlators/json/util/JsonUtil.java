/* Stand-in for the translation kit's JSON helpers: the schema-driven JSON/XML conversion behind the JSON translator, on Jackson (JSON side) and staxon (XML-to-JSON event writer). */
package oracle.tip.pc.services.translation.xlators.json.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLOutputFactory;
import de.odysseus.staxon.json.JsonXMLStreamWriter;
import de.odysseus.staxon.util.StreamWriterDelegate;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.util.IOUtils;
import oracle.tip.pc.services.translation.xlators.json.ExtensibleJsonStreamWriter;
import oracle.tip.pc.services.translation.xlators.json.JsonXmlNormalizer;
import oracle.xml.parser.schema.XSDElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * JSON and XML are mapped onto each other this way (the schema element is the root):
 * <ul>
 * <li>The JSON object is the content of the root element (the root's name is not in the JSON);
 * each member becomes a child element named after the member (escaped by JsonXmlNormalizer when it
 * is not an XML name) in the namespace of the matching child declaration, else in the parent's
 * namespace.</li>
 * <li>A JSON array becomes repeated elements; a top-level array becomes repeated children of the
 * root named after the root's first child declaration ("item" when there is none).</li>
 * <li>Members "@name" are attributes, "$" is the text next to attributes.</li>
 * <li>JSON null is xsi:nil="true" when "isNillableSupported" is set, else an empty element.</li>
 * <li>Back to JSON, repeated siblings and children declared with maxOccurs &gt; 1 become arrays,
 * leaves typed as numbers or booleans in the schema become JSON numbers and booleans, xsi:nil and
 * childless complex elements become null. Text mixed with child elements is dropped.</li>
 * </ul>
 */
public class JsonUtil {

    private static final String XSI_NS = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
    private static final String XMLNS_NS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    private JsonUtil() {
    }

    /** True when the JSON text starts with an array. */
    public static boolean containsTopLevelArray(Reader reader) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(reader)) {
            return parser.nextToken() == JsonToken.START_ARRAY;
        }
    }

    // ----------------------------------------------------------------------------- JSON to XML

    /** Reads JSON and builds the document of the root element. */
    public static Document jsonToXml(InputStream in, XSDElement root, TranslationContext context) throws Exception {
        JsonNode tree = in == null ? null : MAPPER.readTree(in);
        Document doc = IOUtils.newDocument();
        Element rootElement = doc.createElementNS(ns(root.getTargetNS()), root.getName());
        doc.appendChild(rootElement);
        if (tree == null || tree.isMissingNode()) {
            return doc;
        }
        new JsonReaderState(context, rootElement).fill(rootElement, root, tree);
        return doc;
    }

    private static String ns(String namespace) {
        return namespace == null || namespace.length() == 0 ? null : namespace;
    }

    /** One JSON-to-XML run. */
    private static final class JsonReaderState {
        private final boolean nillable;
        private final boolean skipNonSchema;
        private final boolean skipControl;
        private final Element rootElement;

        JsonReaderState(TranslationContext context, Element rootElement) {
            this.nillable = context != null && context.isTrue("isNillableSupported");
            this.skipNonSchema = context != null && context.isTrue("skipNonSchemaElement");
            this.skipControl = context != null && context.isTrue("skipControllCharacter");
            this.rootElement = rootElement;
        }

        void fill(Element element, XSDElement decl, JsonNode value) {
            if (value.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    member(element, decl, field.getKey(), field.getValue());
                }
            } else if (value.isArray()) {
                XSDElement item = SchemaUtil.firstChild(decl);
                String name = item != null ? item.getName() : "item";
                String namespace = item != null ? item.getTargetNS() : element.getNamespaceURI();
                for (JsonNode v : value) {
                    append(element, name, namespace, item, v);
                }
            } else if (value.isNull()) {
                if (nillable) {
                    setNil(element);
                }
            } else {
                element.appendChild(element.getOwnerDocument().createTextNode(text(value)));
            }
        }

        private void member(Element element, XSDElement decl, String key, JsonNode value) {
            if (key.startsWith("@") && key.length() > 1) {
                if (!value.isContainerNode()) {
                    element.setAttributeNS(null, JsonXmlNormalizer.normalizeJson(key.substring(1)),
                                           value.isNull() ? "" : text(value));
                }
                return;
            }
            if ("$".equals(key)) {
                if (!value.isContainerNode() && !value.isNull()) {
                    element.appendChild(element.getOwnerDocument().createTextNode(text(value)));
                }
                return;
            }
            XSDElement child = SchemaUtil.findChild(decl, null, key);
            String xmlName = key;
            if (child == null) {
                xmlName = JsonXmlNormalizer.normalizeJson(key);
                child = SchemaUtil.findChild(decl, null, xmlName);
            }
            if (child == null && skipNonSchema && CommonUtils.elementHasChildren(decl)) {
                return;
            }
            String namespace = child != null ? child.getTargetNS() : element.getNamespaceURI();
            append(element, child != null ? child.getName() : xmlName, namespace, child, value);
        }

        /** Appends one element for the value, or one per item of an array. */
        private void append(Element parent, String name, String namespace, XSDElement decl, JsonNode value) {
            Iterable<JsonNode> items = value.isArray() ? value : Collections.singletonList(value);
            for (JsonNode item : items) {
                Element e = parent.getOwnerDocument().createElementNS(ns(namespace), name);
                parent.appendChild(e);
                fill(e, decl, item);
            }
        }

        private void setNil(Element element) {
            if (!rootElement.hasAttributeNS(XMLNS_NS, "xsi")) {
                rootElement.setAttributeNS(XMLNS_NS, "xmlns:xsi", XSI_NS);
            }
            element.setAttributeNS(XSI_NS, "xsi:nil", "true");
        }

        private String text(JsonNode value) {
            String s;
            if (value.isBigDecimal() || value.isFloatingPointNumber()) {
                s = value.decimalValue().toPlainString();
            } else {
                s = value.asText();
            }
            return skipControl ? stripNonXmlChars(s) : s;
        }
    }

    /** Drops characters XML 1.0 cannot carry. */
    private static String stripNonXmlChars(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
            if (!ok) {
                if (sb == null) {
                    sb = new StringBuilder(s.substring(0, i));
                }
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }

    // ----------------------------------------------------------------------------- XML to JSON

    /** Writes the JSON of a root element (UTF-8). */
    public static void xmlToJson(Element element, XSDElement root, TranslationContext context, OutputStream out)
        throws Exception {
        JsonXMLConfig config = new JsonXMLConfigBuilder().multiplePI(true).autoArray(false).autoPrimitive(false)
            .namespaceDeclarations(false).prettyPrint(false).build();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        JsonXMLStreamWriter json = new JsonXMLOutputFactory(config).createXMLStreamWriter(buffer, "UTF-8");
        XMLStreamWriter writer = json;
        Object filter = context == null ? null : context.getProperty("xmlToJsonFilter");
        if (filter instanceof StreamWriterDelegate) {
            ((StreamWriterDelegate) filter).setParent(json);
            writer = (XMLStreamWriter) filter;
        }
        writer.writeStartDocument();
        if (element != null) {
            writeElement(writer, element, root);
        }
        writer.writeEndDocument();
        writer.flush();
        json.close();

        JsonNode wrapped = MAPPER.readTree(buffer.toByteArray());
        JsonNode value = wrapped != null && wrapped.size() > 0 ? wrapped.elements().next() : null;
        boolean topLevelArray = context != null && context.isTrue("jsonTopLevelArray");
        JsonNode result;
        if (topLevelArray) {
            result = toTopLevelArray(value);
        } else if (value == null || value.isNull()) {
            result = CommonUtils.elementHasChildren(root) ? MAPPER.createObjectNode() : JsonNodeFactory.instance.textNode("");
        } else {
            result = value;
        }
        // the caller's stream is flushed, not closed
        MAPPER.writer().without(JsonGenerator.Feature.AUTO_CLOSE_TARGET).writeValue(out, result);
    }

    /** The root's only member as array (a single value is wrapped; an empty root gives []). */
    private static JsonNode toTopLevelArray(JsonNode value) {
        ArrayNode array = MAPPER.createArrayNode();
        if (value == null || value.isNull()) {
            return array;
        }
        if (value.isObject() && value.size() == 1) {
            JsonNode inner = value.elements().next();
            if (inner.isArray()) {
                return inner;
            }
            array.add(inner);
            return array;
        }
        if (value.isArray()) {
            return value;
        }
        array.add(value);
        return array;
    }

    private static void writeElement(XMLStreamWriter w, Element e, XSDElement decl) throws XMLStreamException {
        w.writeStartElement(JsonXmlNormalizer.deNormalizeXml(localName(e)));
        boolean nil = "true".equals(e.getAttributeNS(XSI_NS, "nil")) || "1".equals(e.getAttributeNS(XSI_NS, "nil"));
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            String ns = a.getNamespaceURI();
            if (XMLNS_NS.equals(ns) || XSI_NS.equals(ns) || a.getName().startsWith("xmlns")) {
                continue;
            }
            w.writeAttribute(JsonXmlNormalizer.deNormalizeXml(localName(a)), a.getValue());
        }
        Map<String, List<Element>> groups = new LinkedHashMap<String, List<Element>>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String key = "{" + (n.getNamespaceURI() == null ? "" : n.getNamespaceURI()) + "}" + localName(n);
                List<Element> list = groups.get(key);
                if (list == null) {
                    list = new ArrayList<Element>();
                    groups.put(key, list);
                }
                list.add((Element) n);
            }
        }
        if (!groups.isEmpty()) {
            for (List<Element> group : groups.values()) {
                Element first = group.get(0);
                XSDElement childDecl = SchemaUtil.findChild(decl, first.getNamespaceURI() == null ? "" :
                                                            first.getNamespaceURI(), localName(first));
                if (group.size() > 1 || SchemaUtil.isRepeating(childDecl)) {
                    w.writeProcessingInstruction("xml-multiple", JsonXmlNormalizer.deNormalizeXml(localName(first)));
                }
                for (Element child : group) {
                    writeElement(w, child, childDecl);
                }
            }
        } else if (!nil && !CommonUtils.elementHasChildren(decl)) {
            writeValue(w, e.getTextContent(), SchemaUtil.builtInType(decl));
        }
        w.writeEndElement();
    }

    private static void writeValue(XMLStreamWriter w, String text, String type) throws XMLStreamException {
        String t = text == null ? "" : text.trim();
        if (type != null && t.length() > 0) {
            try {
                switch (type) {
                    case "boolean":
                        if ("true".equals(t) || "1".equals(t)) {
                            writeBoolean(w, Boolean.TRUE);
                            return;
                        }
                        if ("false".equals(t) || "0".equals(t)) {
                            writeBoolean(w, Boolean.FALSE);
                            return;
                        }
                        break;
                    case "int":
                    case "integer":
                    case "long":
                    case "short":
                    case "byte":
                    case "nonNegativeInteger":
                    case "positiveInteger":
                    case "nonPositiveInteger":
                    case "negativeInteger":
                    case "unsignedLong":
                    case "unsignedInt":
                    case "unsignedShort":
                    case "unsignedByte":
                        writeNumber(w, new BigInteger(t.startsWith("+") ? t.substring(1) : t));
                        return;
                    case "decimal":
                    case "float":
                    case "double":
                        writeNumber(w, new BigDecimal(t));
                        return;
                    default:
                        break;
                }
            } catch (NumberFormatException notANumber) {
                // written as text below
            }
        }
        w.writeCharacters(text == null ? "" : text);
    }

    /** Writes a JSON number through w; ExtensibleJsonStreamWriter picks the call w takes. */
    private static void writeNumber(XMLStreamWriter w, Number n) throws XMLStreamException {
        new ExtensibleJsonStreamWriter(w).writeNumber(n);
    }

    /** Writes a JSON boolean through w, as writeNumber does. */
    private static void writeBoolean(XMLStreamWriter w, Boolean b) throws XMLStreamException {
        new ExtensibleJsonStreamWriter(w).writeBoolean(b);
    }

    private static String localName(Node n) {
        String local = n.getLocalName();
        if (local == null) {
            local = n.getNodeName();
            int colon = local.indexOf(':');
            if (colon >= 0) {
                local = local.substring(colon + 1);
            }
        }
        return local;
    }
}
