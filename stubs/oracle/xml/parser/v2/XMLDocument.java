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
    public Node adoptNode(Node a0) throws DOMException {
        return delegate.adoptNode(a0);
    }

    @Override
    public Node appendChild(Node a0) throws DOMException {
        return delegate.appendChild(a0);
    }

    @Override
    public Node cloneNode(boolean a0) {
        return new XMLDocument((Document) delegate.cloneNode(a0));
    }

    @Override
    public short compareDocumentPosition(Node a0) throws DOMException {
        return delegate.compareDocumentPosition(a0);
    }

    @Override
    public Attr createAttribute(String a0) throws DOMException {
        return delegate.createAttribute(a0);
    }

    @Override
    public Attr createAttributeNS(String a0, String a1) throws DOMException {
        return delegate.createAttributeNS(a0, a1);
    }

    @Override
    public CDATASection createCDATASection(String a0) throws DOMException {
        return delegate.createCDATASection(a0);
    }

    @Override
    public Comment createComment(String a0) {
        return delegate.createComment(a0);
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        return delegate.createDocumentFragment();
    }

    @Override
    public Element createElement(String a0) throws DOMException {
        return delegate.createElement(a0);
    }

    @Override
    public Element createElementNS(String a0, String a1) throws DOMException {
        return delegate.createElementNS(a0, a1);
    }

    @Override
    public EntityReference createEntityReference(String a0) throws DOMException {
        return delegate.createEntityReference(a0);
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String a0, String a1) throws DOMException {
        return delegate.createProcessingInstruction(a0, a1);
    }

    @Override
    public Text createTextNode(String a0) {
        return delegate.createTextNode(a0);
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
    public Element getElementById(String a0) {
        return delegate.getElementById(a0);
    }

    @Override
    public NodeList getElementsByTagName(String a0) {
        return delegate.getElementsByTagName(a0);
    }

    @Override
    public NodeList getElementsByTagNameNS(String a0, String a1) {
        return delegate.getElementsByTagNameNS(a0, a1);
    }

    @Override
    public Object getFeature(String a0, String a1) {
        return delegate.getFeature(a0, a1);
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
    public Object getUserData(String a0) {
        return delegate.getUserData(a0);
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
    public Node importNode(Node a0, boolean a1) throws DOMException {
        return delegate.importNode(a0, a1);
    }

    @Override
    public Node insertBefore(Node a0, Node a1) throws DOMException {
        return delegate.insertBefore(a0, a1);
    }

    @Override
    public boolean isDefaultNamespace(String a0) {
        return delegate.isDefaultNamespace(a0);
    }

    @Override
    public boolean isEqualNode(Node a0) {
        return delegate.isEqualNode(a0);
    }

    @Override
    public boolean isSameNode(Node a0) {
        return delegate.isSameNode(a0);
    }

    @Override
    public boolean isSupported(String a0, String a1) {
        return delegate.isSupported(a0, a1);
    }

    @Override
    public String lookupNamespaceURI(String a0) {
        return delegate.lookupNamespaceURI(a0);
    }

    @Override
    public String lookupPrefix(String a0) {
        return delegate.lookupPrefix(a0);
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
    public Node removeChild(Node a0) throws DOMException {
        return delegate.removeChild(a0);
    }

    @Override
    public Node renameNode(Node a0, String a1, String a2) throws DOMException {
        return delegate.renameNode(a0, a1, a2);
    }

    @Override
    public Node replaceChild(Node a0, Node a1) throws DOMException {
        return delegate.replaceChild(a0, a1);
    }

    @Override
    public void setDocumentURI(String a0) {
        delegate.setDocumentURI(a0);
    }

    @Override
    public void setNodeValue(String a0) throws DOMException {
        delegate.setNodeValue(a0);
    }

    @Override
    public void setPrefix(String a0) throws DOMException {
        delegate.setPrefix(a0);
    }

    @Override
    public void setStrictErrorChecking(boolean a0) {
        delegate.setStrictErrorChecking(a0);
    }

    @Override
    public void setTextContent(String a0) throws DOMException {
        delegate.setTextContent(a0);
    }

    @Override
    public Object setUserData(String a0, Object a1, UserDataHandler a2) {
        return delegate.setUserData(a0, a1, a2);
    }

    @Override
    public void setXmlStandalone(boolean a0) throws DOMException {
        delegate.setXmlStandalone(a0);
    }

    @Override
    public void setXmlVersion(String a0) throws DOMException {
        delegate.setXmlVersion(a0);
    }
}
