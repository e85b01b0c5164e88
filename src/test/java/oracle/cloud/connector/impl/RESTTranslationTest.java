/*
 * Tests the REST translators directly, without a server. An inline XSD defines an order with an
 * int id, an optional boolean paid and a repeatable string item, plus a mail element with a single
 * string raw. toJson wraps an XML order in a message and translates it to JSON through
 * RESTTranslatorUtil against that schema. It asserts that the message type became JSON and returns
 * the JSON bytes as text. The tests cover JSON in both directions, including the fault filter set
 * as a context object, and the form, XML, multipart and message/rfc822 translators that
 * RESTTranslatorFactory returns for a schema element and media type.
 */
package oracle.cloud.connector.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.rest.RESTCustomMediaType;
import oracle.cloud.connector.impl.rest.translator.RESTJsonFaultFilter;
import oracle.cloud.connector.impl.rest.translator.RESTTranslator;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorFactory;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class RESTTranslationTest {

    static final String NS = "urn:example:orders";
    /**
     * elementFormDefault qualified puts the child elements in the target namespace, so tests look
     * up id and item with NS.
     */
    static final String XSD = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS
        + "' elementFormDefault='qualified'>"
        + "<xsd:element name='order'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='id' type='xsd:int'/>"
        + "<xsd:element name='paid' type='xsd:boolean' minOccurs='0'/>"
        + "<xsd:element name='item' type='xsd:string' minOccurs='0' maxOccurs='unbounded'/>"
        + "</xsd:sequence></xsd:complexType></xsd:element>"
        + "<xsd:element name='mail'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='raw' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
        + "</xsd:schema>";
    static final QName ORDER = new QName(NS, "order");

    /**
     * Builds a new schema from the XSD string on each call.
     */
    static XMLSchema schema() throws Exception {
        return new XSDBuilder().build(new InputSource(new StringReader(XSD)));
    }

    static Element xml(String text) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM gives no local names, and getElementsByTagNameNS and
        // getNamespaceURI could not match the parsed elements.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    static CloudInvocationContextImpl context() {
        // A context with no WSDL definition and empty connection and operation maps.
        return new CloudInvocationContextImpl(null, new HashMap<String, String>(), new HashMap<String, String>());
    }

    static String toJson(XMLSchema schema, String orderXml, CloudInvocationContextImpl context) throws Exception {
        CloudMessage message = new CloudMessageImpl(xml(orderXml), MessageType.XML);
        // Translation changes the message in place: afterwards its payload is JSON bytes and its
        // type is JSON.
        RESTTranslatorUtil.translateMessageFromXML(schema, message, MediaType.APPLICATION_JSON_TYPE, ORDER, context);
        assertEquals(MessageType.JSON, message.getPayloadMessageType());
        return new String((byte[]) message.getMessagePayload(), StandardCharsets.UTF_8);
    }

    @Test
    public void jsonFollowsTheSchemaBothWays() throws Exception {
        XMLSchema schema = schema();
        CloudInvocationContextImpl context = context();
        // arrays come from maxOccurs, numbers and booleans from the simple types
        String json = toJson(schema, "<order xmlns='" + NS + "'><id>7</id><paid>true</paid><item>pen</item></order>", context);
        // Even a single item becomes an array because item has maxOccurs unbounded, while id and
        // paid come out as a bare number and a boolean.
        assertEquals("{\"id\":7,\"paid\":true,\"item\":[\"pen\"]}", json);
        // the fault filter prefixes the names that are not standard fault properties
        context.setContextObject("xmlToJsonFilter", new RESTJsonFaultFilter());
        assertEquals("{\"o:id\":7}", toJson(schema, "<order xmlns='" + NS + "'><id>7</id></order>", context));

        CloudMessage message = new CloudMessageImpl("{\"id\":8,\"item\":\"ink\"}".getBytes(StandardCharsets.UTF_8), MessageType.JSON);
        // A new context is passed here, so the fault filter set on the earlier context does not
        // apply; the lone string "ink" still becomes one item element.
        RESTTranslatorUtil.translateMessageToXML(schema, message, MediaType.APPLICATION_JSON_TYPE, ORDER, context());
        assertEquals(MessageType.XML, message.getPayloadMessageType());
        Element order = message.getMessagePayloadAsDocument().getDocumentElement();
        assertEquals(ORDER, new QName(order.getNamespaceURI(), order.getLocalName()));
        assertEquals("8", order.getElementsByTagNameNS(NS, "id").item(0).getTextContent());
        assertEquals("ink", order.getElementsByTagNameNS(NS, "item").item(0).getTextContent());
    }

    @Test
    public void formXmlMultipartAndMailTranslators() throws Exception {
        XMLSchema schema = schema();
        Element order = xml("<order xmlns='" + NS + "'><id>7</id><item>pen</item></order>");
        RESTTranslator form = RESTTranslatorFactory.getTranslator(schema.getElement(NS, "order"), MediaType.APPLICATION_FORM_URLENCODED_TYPE);
        // The form translator encodes the order as a multivalued map holding one entry per field.
        MultivaluedMap<String, String> fields = (MultivaluedMap<String, String>) form.encodeXML(order, null);
        assertEquals("7", fields.getFirst("id"));
        assertEquals("pen", fields.getFirst("item"));
        // Adding a second item value before decoding shows that a repeated form field becomes
        // repeated elements.
        fields.add("item", "ink");
        Node decoded = form.decodeXML(fields, null);
        assertEquals(2, ((Element) decoded).getElementsByTagNameNS(NS, "item").getLength());

        RESTTranslator xml = RESTTranslatorFactory.getTranslator(schema.getElement(NS, "order"), MediaType.APPLICATION_XML_TYPE);
        // For the XML media type, encoding returns the element it was given.
        assertEquals(order, xml.encodeXML(order, null));

        RESTTranslator multipart = RESTTranslatorFactory.getTranslator(schema.getElement(NS, "order"), MediaType.MULTIPART_FORM_DATA_TYPE);
        Map<String, String> parts = new HashMap<String, String>();
        parts.put("id", "9");
        parts.put("item", "pen");
        // Multipart decoding takes a plain map from part name to text.
        Element fromParts = (Element) multipart.decodeXML(parts, null);
        assertEquals("9", fromParts.getElementsByTagNameNS(NS, "id").item(0).getTextContent());
        // each field lands in its own element, once
        assertEquals("pen", fromParts.getElementsByTagNameNS(NS, "item").item(0).getTextContent());
        // Two child nodes means only the id and item elements, with no duplicates and no extra
        // nodes.
        assertEquals(2, fromParts.getChildNodes().getLength());
        // Encoding to multipart yields a multivalued map, like the form translator.
        assertEquals("7", ((MultivaluedMap<String, String>) multipart.encodeXML(order, null)).getFirst("id"));

        RESTTranslator mail = RESTTranslatorFactory.getTranslator(schema.getElement(NS, "mail"), RESTCustomMediaType.MESSAGE_RFC822_TYPE);
        // For message/rfc822, the encoded content is the text of the raw element.
        assertEquals("Subject: hi", mail.encodeXML(xml("<mail xmlns='" + NS + "'><raw>Subject: hi</raw></mail>"), null));
        // Decoding reads a JSON object whose raw field fills the raw element, and the result is a
        // Document rather than an element.
        Node fromMail = mail.decodeXML(new java.io.ByteArrayInputStream("{\"raw\":\"Subject: yo\"}".getBytes()),
            new oracle.tip.pc.services.translation.framework.TranslationContext());
        assertEquals("Subject: yo", ((org.w3c.dom.Document) fromMail).getDocumentElement().getTextContent());
    }
}
