/* Stand-in for the XML kit's schema builder: reads an XML Schema (with its imports and includes) with xsom and gives an XMLSchema. */
package oracle.xml.parser.schema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.parser.XSOMParser;

import oracle.xml.jaxp.JXSAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XSDBuilder {

    private EntityResolver entityResolver;

    /** Resolver for the imports and includes (and the entities of each schema document). */
    public void setEntityResolver(EntityResolver entityResolver) {
        this.entityResolver = entityResolver;
    }

    public XMLSchema build(InputSource source) throws SAXException, IOException {
        Map<String, List<Element>> documents = new LinkedHashMap<String, List<Element>>();
        InputSource top = capture(source, source.getSystemId(), documents);
        String targetNS = documents.keySet().iterator().next();

        XSOMParser parser = new XSOMParser(new JXSAXParserFactory());
        parser.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        parser.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                InputSource resolved = entityResolver == null ? null : entityResolver.resolveEntity(publicId, systemId);
                if (resolved == null) {
                    if (systemId == null) {
                        return null;
                    }
                    resolved = new InputSource(systemId);
                }
                return capture(resolved, systemId, documents);
            }
        });
        parser.parse(top);
        XSSchemaSet set = parser.getResult();
        if (set == null) {
            throw new SAXException("The schema could not be built");
        }
        return new XMLSchema(set, targetNS, documents);
    }

    public XMLSchema build(InputStream in, URL baseURL) throws SAXException, IOException {
        InputSource source = new InputSource(in);
        if (baseURL != null) {
            source.setSystemId(baseURL.toExternalForm());
        }
        return build(source);
    }

    /**
     * Reads a schema document fully, keeps its DOM by target namespace (the top document's comes
     * first), and gives back a source that can be read again.
     */
    private InputSource capture(InputSource source, String systemId, Map<String, List<Element>> documents)
            throws SAXException, IOException {
        String sysId = source.getSystemId() != null ? source.getSystemId() : systemId;
        InputSource copy;
        InputSource forDom;
        if (source.getCharacterStream() != null) {
            StringWriter w = new StringWriter();
            source.getCharacterStream().transferTo(w);
            String text = w.toString();
            copy = new InputSource(new StringReader(text));
            forDom = new InputSource(new StringReader(text));
        } else {
            InputStream in = source.getByteStream();
            boolean opened = false;
            if (in == null) {
                if (sysId == null) {
                    throw new IOException("No schema content and no system id");
                }
                in = new URL(sysId).openStream();
                opened = true;
            }
            byte[] bytes;
            try {
                bytes = in.readAllBytes();
            } finally {
                if (opened) {
                    in.close();
                }
            }
            copy = new InputSource(new ByteArrayInputStream(bytes));
            forDom = new InputSource(new ByteArrayInputStream(bytes));
            copy.setEncoding(source.getEncoding());
            forDom.setEncoding(source.getEncoding());
        }
        copy.setSystemId(sysId);
        copy.setPublicId(source.getPublicId());
        forDom.setSystemId(sysId);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        try {
            javax.xml.parsers.DocumentBuilder db = factory.newDocumentBuilder();
            db.setEntityResolver(entityResolver);
            Document doc = db.parse(forDom);
            Element root = doc.getDocumentElement();
            documents.computeIfAbsent(root.getAttribute("targetNamespace"), ns -> new ArrayList<Element>()).add(root);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return copy;
    }
}
