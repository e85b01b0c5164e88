/* Stand-in for the XML kit's DOM document: a Document that hands every call on to a document of the JDK's DOM. Nodes created or parsed through it are the JDK's own nodes (not XMLElement). */
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public class XMLDocument implements Document {

    /**
     * Nodes made, imported or found through this wrapper belong to the delegate, so their
     * getOwnerDocument() and the document element's getParentNode() give the JDK document and not
     * this XMLDocument, unlike the kit, where the XMLDocument is itself the owner and parent.
     */
    private final Document delegate;

    /** A new, empty document. */
    public XMLDocument() {
        this(newJdkDocument());
    }

    /** Wraps a document of the JDK's DOM. */
    XMLDocument(Document document) {
        this.delegate = document;
    }

    private static Document newJdkDocument() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Node adoptNode(Node source) throws DOMException {
        return delegate.adoptNode(source);
    }

    @Override
    public Node appendChild(Node newChild) throws DOMException {
        return delegate.appendChild(newChild);
    }

    @Override
    public Node cloneNode(boolean deep) {
        return new XMLDocument((Document) delegate.cloneNode(deep));
    }

    @Override
    public short compareDocumentPosition(Node other) throws DOMException {
        return delegate.compareDocumentPosition(other);
    }

    @Override
    public Attr createAttribute(String name) throws DOMException {
        return delegate.createAttribute(name);
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        return delegate.createAttributeNS(namespaceURI, qualifiedName);
    }

    @Override
    public CDATASection createCDATASection(String data) throws DOMException {
        return delegate.createCDATASection(data);
    }

    @Override
    public Comment createComment(String data) {
        return delegate.createComment(data);
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        return delegate.createDocumentFragment();
    }

    @Override
    public Element createElement(String tagName) throws DOMException {
        return delegate.createElement(tagName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return delegate.createElementNS(namespaceURI, qualifiedName);
    }

    @Override
    public EntityReference createEntityReference(String name) throws DOMException {
        return delegate.createEntityReference(name);
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        return delegate.createProcessingInstruction(target, data);
    }

    @Override
    public Text createTextNode(String data) {
        return delegate.createTextNode(data);
    }

    @Override
    public NamedNodeMap getAttributes() {
        return delegate.getAttributes();
    }

    @Override
    public String getBaseURI() {
        return delegate.getBaseURI();
    }

    @Override
    public NodeList getChildNodes() {
        return delegate.getChildNodes();
    }

    @Override
    public DocumentType getDoctype() {
        return delegate.getDoctype();
    }

    @Override
    public Element getDocumentElement() {
        return delegate.getDocumentElement();
    }

    @Override
    public String getDocumentURI() {
        return delegate.getDocumentURI();
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return delegate.getDomConfig();
    }

    @Override
    public Element getElementById(String elementId) {
        return delegate.getElementById(elementId);
    }

    @Override
    public NodeList getElementsByTagName(String tagname) {
        return delegate.getElementsByTagName(tagname);
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return delegate.getElementsByTagNameNS(namespaceURI, localName);
    }

    @Override
    public Object getFeature(String feature, String version) {
        return delegate.getFeature(feature, version);
    }

    @Override
    public Node getFirstChild() {
        return delegate.getFirstChild();
    }

    @Override
    public DOMImplementation getImplementation() {
        return delegate.getImplementation();
    }

    @Override
    public String getInputEncoding() {
        return delegate.getInputEncoding();
    }

    @Override
    public Node getLastChild() {
        return delegate.getLastChild();
    }

    @Override
    public String getLocalName() {
        return delegate.getLocalName();
    }

    @Override
    public String getNamespaceURI() {
        return delegate.getNamespaceURI();
    }

    @Override
    public Node getNextSibling() {
        return delegate.getNextSibling();
    }

    @Override
    public String getNodeName() {
        return delegate.getNodeName();
    }

    @Override
    public short getNodeType() {
        return delegate.getNodeType();
    }

    @Override
    public String getNodeValue() throws DOMException {
        return delegate.getNodeValue();
    }

    @Override
    public Document getOwnerDocument() {
        return delegate.getOwnerDocument();
    }

    @Override
    public Node getParentNode() {
        return delegate.getParentNode();
    }

    @Override
    public String getPrefix() {
        return delegate.getPrefix();
    }

    @Override
    public Node getPreviousSibling() {
        return delegate.getPreviousSibling();
    }

    @Override
    public boolean getStrictErrorChecking() {
        return delegate.getStrictErrorChecking();
    }

    @Override
    public String getTextContent() throws DOMException {
        return delegate.getTextContent();
    }

    @Override
    public Object getUserData(String key) {
        return delegate.getUserData(key);
    }

    @Override
    public String getXmlEncoding() {
        return delegate.getXmlEncoding();
    }

    @Override
    public boolean getXmlStandalone() {
        return delegate.getXmlStandalone();
    }

    @Override
    public String getXmlVersion() {
        return delegate.getXmlVersion();
    }

    @Override
    public boolean hasAttributes() {
        return delegate.hasAttributes();
    }

    @Override
    public boolean hasChildNodes() {
        return delegate.hasChildNodes();
    }

    @Override
    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        return delegate.importNode(importedNode, deep);
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return delegate.insertBefore(newChild, refChild);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        return delegate.isDefaultNamespace(namespaceURI);
    }

    @Override
    public boolean isEqualNode(Node arg) {
        return delegate.isEqualNode(arg);
    }

    @Override
    public boolean isSameNode(Node other) {
        // The call goes to the delegate, so isSameNode(this) on the wrapper gives false in this
        // stub, whereas a kit XMLDocument is the same node as itself.
        return delegate.isSameNode(other);
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return delegate.isSupported(feature, version);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        return delegate.lookupNamespaceURI(prefix);
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return delegate.lookupPrefix(namespaceURI);
    }

    @Override
    public void normalize() {
        delegate.normalize();
    }

    @Override
    public void normalizeDocument() {
        delegate.normalizeDocument();
    }

    @Override
    public Node removeChild(Node oldChild) throws DOMException {
        return delegate.removeChild(oldChild);
    }

    @Override
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        return delegate.renameNode(n, namespaceURI, qualifiedName);
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return delegate.replaceChild(newChild, oldChild);
    }

    @Override
    public void setDocumentURI(String documentURI) {
        delegate.setDocumentURI(documentURI);
    }

    @Override
    public void setNodeValue(String nodeValue) throws DOMException {
        delegate.setNodeValue(nodeValue);
    }

    @Override
    public void setPrefix(String prefix) throws DOMException {
        delegate.setPrefix(prefix);
    }

    @Override
    public void setStrictErrorChecking(boolean strictErrorChecking) {
        delegate.setStrictErrorChecking(strictErrorChecking);
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        delegate.setTextContent(textContent);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return delegate.setUserData(key, data, handler);
    }

    @Override
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        delegate.setXmlStandalone(xmlStandalone);
    }

    @Override
    public void setXmlVersion(String xmlVersion) throws DOMException {
        delegate.setXmlVersion(xmlVersion);
    }
}
