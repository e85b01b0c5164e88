/*
 * Parses an Atom 1.0 document from a stream into an AtomFeed whose child elements form a tree of
 * BaseEntry.DefaultElement nodes. parse builds a namespace-aware DOM, checks the root element,
 * then walks the root's children. Each entry child becomes an AtomEntry filled with its converted
 * children and is recorded both in the feed's entry list and under the "entry" key. Every other
 * child is converted recursively by toElement, with keyOf, textOf, holdsMarkup and innerMarkup
 * deciding each node's key and content. AtomFeed then answers feed-level questions by looking up
 * its child elements by key.
 */
package oracle.cloud.connector.impl.parser.atom.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.connector.impl.parser.atom.api.Element;
import oracle.cloud.connector.impl.parser.atom.api.Entry;
import oracle.cloud.connector.impl.parser.atom.api.Feed;
import oracle.cloud.connector.impl.parser.atom.api.FeedException;
import oracle.cloud.connector.impl.parser.atom.api.FeedParser;
import oracle.cloud.connector.impl.parser.atom.api.FeedType;
import oracle.cloud.connector.impl.parser.atom.utils.FeedUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Atom 1.0 (RFC 4287) feed parser on the JDK DOM parser.
 * <p/>
 * Children in the atom namespace are keyed by their local name ("title", "link", "entry", ...),
 * extension elements by their qualified name ("prefix:name"). Text content is trimmed. The
 * content of an element holding markup (type="xhtml" or an XML media type) is its inner markup
 * serialized as a string.
 */
public class DefaultFeedParser implements FeedParser {

  /**
   * The atom 1.0 namespace.
   */
  public static final String ATOM_NS = "http://www.w3.org/2005/Atom";

  private static final String FEED = "feed";
  private static final String ENTRY = "entry";

  /**
   * Any parse, read or parser-setup failure surfaces as a FeedException carrying the cause; a null
   * stream fails before any parsing starts.
   */
  public Feed parse(InputStream stream) throws FeedException {
    if (stream == null) {
      throw new FeedException("No feed to parse");
    }
    Document document;
    try {
      document = newDocumentBuilder().parse(stream);
    } catch (SAXException e) {
      throw new FeedException("The feed is not well-formed XML: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new FeedException("The feed could not be read: " + e.getMessage(), e);
    } catch (ParserConfigurationException e) {
      throw new FeedException("No XML parser available: " + e.getMessage(), e);
    }

    org.w3c.dom.Element root = document.getDocumentElement();
    // getLocalName and getNamespaceURI only have values because the builder is namespace-aware; a
    // root with any other name, or a feed element outside the atom namespace, is rejected.
    if (root == null || !FEED.equals(root.getLocalName()) || !ATOM_NS.equals(root.getNamespaceURI())) {
      throw new FeedException("Not an Atom 1.0 feed: the root element must be {" + ATOM_NS + "}feed");
    }

    AtomFeed feed = new AtomFeed(root.getNamespaceURI(), root.getLocalName(), toAttributes(root));
    for (org.w3c.dom.Element child : childElements(root)) {
      String key = keyOf(child);
      // The entry's own children go straight under the AtomEntry, converted by toElement; no
      // content is set on the entry itself.
      if (ENTRY.equals(key)) {
        AtomEntry entry = new AtomEntry(child.getNamespaceURI(), child.getLocalName(), toAttributes(child));
        for (org.w3c.dom.Element grandChild : childElements(child)) {
          entry.addElement(keyOf(grandChild), toElement(grandChild));
        }
        feed.addEntry(entry);
      }
      // The entry just added is also stored under the "entry" key, so the same object is reachable
      // through getEntryList and through getElementList("entry"); all other children are converted
      // recursively.
      feed.addElement(key, ENTRY.equals(key) ? feed.getLastEntry() : toElement(child));
    }
    return feed;
  }

  /**
   * The factory is namespace-aware and non-validating, with secure processing on and external
   * general entities, external parameter entities and external DTD loading turned off, so none of
   * these are fetched while parsing.
   */
  private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(false);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // errors are reported through the exception only, not on the console
    builder.setErrorHandler(new ErrorHandler() {
      // Warnings are dropped; errors and fatal errors are rethrown, so parse fails with a
      // SAXException instead of writing to the console.
      public void warning(SAXParseException e) {
      }

      public void error(SAXParseException e) throws SAXException {
        throw e;
      }

      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
    return builder;
  }

  /**
   * Builds the element tree under a DOM element.
   */
  private static Element toElement(org.w3c.dom.Element domElement) {
    BaseEntry.DefaultElement element =
        new BaseEntry.DefaultElement(domElement.getNamespaceURI(), domElement.getLocalName(), toAttributes(domElement));
    // A markup-holding element keeps its children only inside the serialized content string, never
    // as child elements.
    if (holdsMarkup(domElement)) {
      element.setContent(innerMarkup(domElement));
    } else {
      // getTextContent joins the text of all descendants, so a parent also gets its children's
      // text, e.g. <author><name>A</name></author> gives the author content "A" after trimming.
      element.setContent(textOf(domElement));
      for (org.w3c.dom.Element child : childElements(domElement)) {
        element.addElement(keyOf(child), toElement(child));
      }
    }
    return element;
  }

  /**
   * True for atom text and content constructs whose type is "xhtml" or an XML media type.
   */
  private static boolean holdsMarkup(org.w3c.dom.Element domElement) {
    // getAttribute returns an empty string when the attribute is absent, so a missing type counts
    // as plain text.
    String type = domElement.getAttribute("type");
    if (type == null || type.isEmpty()) {
      return false;
    }
    type = type.toLowerCase(Locale.ROOT);
    // e.g. "XHTML", "text/xml" and "application/atom+xml" count as markup; "text", "html" and
    // "text/plain" do not.
    return type.equals("xhtml") || type.endsWith("/xml") || type.endsWith("+xml");
  }

  /**
   * The serialized child nodes; for xhtml, the children of the wrapping div.
   */
  private static String innerMarkup(org.w3c.dom.Element domElement) {
    Node parent = domElement;
    // Atom wraps xhtml content in one div, which is left out of the result only when it is the
    // element's single child element; surrounding whitespace text does not count, since
    // childElements returns elements only.
    if ("xhtml".equalsIgnoreCase(domElement.getAttribute("type"))) {
      List<org.w3c.dom.Element> children = childElements(domElement);
      if (children.size() == 1 && "div".equals(children.get(0).getLocalName())) {
        parent = children.get(0);
      }
    }
    StringBuilder sb = new StringBuilder();
    try {
      // One transformer serializes each child node in turn, text and elements alike, without an
      // XML declaration; the pieces are joined and then trimmed.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(writer));
        sb.append(writer.toString());
      }
    } catch (TransformerException e) {
      // If serialization fails, the trimmed plain text is used instead and the markup is lost.
      return textOf(domElement);
    }
    return sb.toString().trim();
  }

  private static String keyOf(org.w3c.dom.Element domElement) {
    String ns = domElement.getNamespaceURI();
    // Atom and namespace-less elements are keyed by local name, e.g. "title"; others by prefix and
    // local name, e.g. "dc:creator", or by local name alone when they sit in a non-atom default
    // namespace.
    if (ns == null || ATOM_NS.equals(ns)) {
      return domElement.getLocalName();
    }
    return domElement.getPrefix() == null ? domElement.getLocalName() :
        domElement.getPrefix() + ":" + domElement.getLocalName();
  }

  private static String textOf(org.w3c.dom.Element domElement) {
    String text = domElement.getTextContent();
    // Strips the whitespace left by indentation around the text.
    return text == null ? null : text.trim();
  }

  private static List<org.w3c.dom.Element> childElements(org.w3c.dom.Element parent) {
    List<org.w3c.dom.Element> list = new ArrayList<org.w3c.dom.Element>();
    // Only element nodes are kept, in document order; text, comments and processing instructions
    // are skipped.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        list.add((org.w3c.dom.Element) n);
      }
    }
    return list;
  }

  /**
   * Copies the attributes, leaving out namespace declarations.
   */
  private static AttributesImpl toAttributes(org.w3c.dom.Element domElement) {
    AttributesImpl attributes = new AttributesImpl();
    NamedNodeMap map = domElement.getAttributes();
    for (int i = 0; i < map.getLength(); i++) {
      Attr attr = (Attr) map.item(i);
      // In a namespace-aware DOM, xmlns and xmlns:prefix attributes carry this namespace URI.
      if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
        continue;
      }
      // SAX expects an empty string rather than null for an attribute without a namespace; every
      // attribute is given the type CDATA.
      String uri = attr.getNamespaceURI() == null ? "" : attr.getNamespaceURI();
      String localName = attr.getLocalName() == null ? attr.getName() : attr.getLocalName();
      attributes.addAttribute(uri, localName, attr.getName(), "CDATA", attr.getValue());
    }
    return attributes;
  }

  /**
   * An atom 1.0 feed.
   */
  public static class AtomFeed extends BaseEntry.DefaultElement implements Feed {

    /**
     * Filled by parse through addEntry, in document order.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    public AtomFeed(String uri, String name, org.xml.sax.Attributes attributes) {
      super(uri, name, attributes);
    }

    void addEntry(Entry entry) {
      entries.add(entry);
    }

    /**
     * parse calls this right after addEntry, so it returns the entry that was just built.
     */
    Entry getLastEntry() {
      return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    public FeedType getType() {
      return FeedType.ATOM_1_0;
    }

    public String getId() {
      return contentOf("id");
    }

    public String getTitle() {
      return contentOf("title");
    }

    /**
     * The href of the "alternate" link (a link without rel counts as alternate), else of the
     * first link; null when there is none.
     */
    public String getLink() {
      List<Element> links = getElementList("link");
      // e.g. links with rel="self" then rel="alternate" give the alternate href; a feed whose only
      // link has rel="self" gets that href through the fallback below.
      for (Element link : links) {
        String rel = link.getAttributes().getValue("rel");
        if (rel == null || "alternate".equals(rel)) {
          return link.getAttributes().getValue("href");
        }
      }
      return links.isEmpty() ? null : links.get(0).getAttributes().getValue("href");
    }

    /**
     * The feed subtitle.
     */
    public String getDescription() {
      return contentOf("subtitle");
    }

    /**
     * The xml:lang attribute of the feed element.
     */
    public String getLanguage() {
      // Attributes copied from a namespace-aware DOM carry the XML namespace URI; the lookup by
      // qualified name is a second try.
      String lang = getAttributes().getValue(XMLConstants.XML_NS_URI, "lang");
      return lang != null ? lang : getAttributes().getValue("xml:lang");
    }

    /**
     * The feed rights.
     */
    public String getCopyright() {
      return contentOf("rights");
    }

    /**
     * The feed updated date.
     */
    public Date getPubDate() {
      String updated = contentOf("updated");
      // A feed without an updated element gives null without calling FeedUtils.
      return updated != null ? FeedUtils.convertAtomDate(updated) : null;
    }

    /**
     * The term of each feed-level category.
     */
    public List<String> getCategories() {
      List<String> categories = new ArrayList<String>();
      for (Element category : getElementList("category")) {
        // A category without a term adds a null to the list.
        categories.add(category.getAttributes().getValue("term"));
      }
      return categories;
    }

    /**
     * The entries in document order.
     */
    public List<Entry> getEntryList() {
      // Returns a copy, so callers cannot change the feed's own entry list.
      return new ArrayList<Entry>(entries);
    }

    private String contentOf(String name) {
      // Only the first child element with this name is used.
      Element element = getElement(name);
      return element != null ? element.getContent() : null;
    }
  }
}
