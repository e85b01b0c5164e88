/*
 * Builds an XML fault document for a failed cloud API call and serializes it to a labelled string.
 * The constructor creates a namespaced root with five empty children in fixed order: type, title,
 * detail, errorCode and errorDetails. Each add method then appends a filled element under
 * errorDetails and returns the builder, so calls can be chained. build reads the document as it
 * stands, so it can run after any number of add calls and again later.
 */
package oracle.cloud.connector.impl;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@link APIInvocationErrorBuilder} builder class for creating cloud API
 * error/fault message.
 */
public class APIInvocationErrorBuilder {
    private Document apiInvocationErrorDocument;
    private String namespace;
    private String prefix;

    /**
     * Each builder owns its own Document. The errorDetails child created here must exist before
     * any add method runs, because addNode looks it up by name.
     */
    public APIInvocationErrorBuilder(String namespace, String prefix) throws Exception {
        this.namespace = namespace;
        this.prefix = prefix;
        try {
            DocumentBuilderFactory dbf = new JXDocumentBuilderFactory();
            DocumentBuilder parser = dbf.newDocumentBuilder();

            this.apiInvocationErrorDocument = parser.newDocument();
            this.apiInvocationErrorDocument.setDocumentURI(namespace);

            // Qualified names join the prefix and the local name. With prefix "p" the root is
            // p:APIInvocationError and its children are p:type, p:title and so on, all in the
            // given namespace.
            Element newDocumentElement =
                apiInvocationErrorDocument.createElementNS(namespace, prefix + ":APIInvocationError");
            newDocumentElement.setPrefix(prefix);
            apiInvocationErrorDocument.appendChild(newDocumentElement);

            Element elementNS = this.apiInvocationErrorDocument.createElementNS(namespace, prefix + ":type");
            newDocumentElement.appendChild(elementNS);
            elementNS = this.apiInvocationErrorDocument.createElementNS(namespace, prefix + ":title");
            newDocumentElement.appendChild(elementNS);
            elementNS = this.apiInvocationErrorDocument.createElementNS(namespace, prefix + ":detail");
            newDocumentElement.appendChild(elementNS);
            elementNS = this.apiInvocationErrorDocument.createElementNS(namespace, prefix + ":errorCode");
            newDocumentElement.appendChild(elementNS);
            elementNS = this.apiInvocationErrorDocument.createElementNS(namespace, prefix + ":errorDetails");
            newDocumentElement.appendChild(elementNS);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public APIInvocationErrorBuilder addType(String type) {
        return addNode("type", type);
    }

    public APIInvocationErrorBuilder addInstance(String instance) {
        return addNode("instance", instance);
    }

    public APIInvocationErrorBuilder addTitle(String title) {
        return addNode("title", title);
    }

    public APIInvocationErrorBuilder addErrorPath(String errPath) {
        return addNode("errorPath", errPath);
    }

    public APIInvocationErrorBuilder addErrorCode(String errCode) {
        return addNode("errorCode", errCode);
    }

    /**
     * Finds the first element with local name errorDetails in the namespace and appends a new
     * prefixed element holding the value as text. Repeated calls with the same name add duplicates
     * in call order. For example, addErrorCode("E1") adds <p:errorCode>E1</p:errorCode> inside
     * p:errorDetails, while the top-level p:errorCode element stays empty.
     */
    private APIInvocationErrorBuilder addNode(String nodeName, String nodeValue) {
        Node errorDetailsNode = apiInvocationErrorDocument.getElementsByTagNameNS(namespace, "errorDetails")
                                                     .item(0);

        Element elementNS = this.apiInvocationErrorDocument.createElementNS(namespace, prefix + ":" + nodeName);
        Node textNode = this.apiInvocationErrorDocument.createTextNode(nodeValue);
        elementNS.appendChild(textNode);
        errorDetailsNode.appendChild(elementNS);
        return this;
    }

    public String build() throws Exception {
        DOMSource domSource = new DOMSource(apiInvocationErrorDocument);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // With the declaration omitted, the returned text is the label, a newline, and then the
        // root element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(domSource, result);
        String apiError = writer.toString();
        return "Fault Details : \n" + apiError;
    }
}
