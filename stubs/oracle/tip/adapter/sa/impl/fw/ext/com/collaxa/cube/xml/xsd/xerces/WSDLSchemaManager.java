/*
 * Stand-in for the host's WSDL schema manager: collects the schemas of a WSDL (inline and those
 * reached through imports and includes) with wsdl4j and the JDK, and serves them to
 * schema builders through an entity resolver.
 */
package oracle.tip.adapter.sa.impl.fw.ext.com.collaxa.cube.xml.xsd.xerces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Walks each WSDL definition, inline schema and referenced schema once. It stores every inline
 * schema as serialised bytes under a made-up location: the WSDL's base URI without its fragment,
 * plus "#schema1", "#schema2" and so on. For each target namespace it records only the first
 * location seen. Referenced schemas are registered by location but never stored.
 */
public class WSDLSchemaManager {

    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /** Schema content by location, for schemas that live inside a WSDL. */
    private final Map<String, byte[]> inlineSchemas = new LinkedHashMap<String, byte[]>();
    /** Location of the first (top) schema seen for each target namespace. */
    private final Map<String, String> nsToTopLocation = new LinkedHashMap<String, String>();
    private final Set<Object> visited = new HashSet<Object>();
    private int inlineCount;

    /** @param loadReferencedSchemas always true here: referenced schemas are always registered */
    public WSDLSchemaManager(boolean loadReferencedSchemas) {
    }

    /** Collects the schemas of the definition and of the WSDLs it imports. */
    public void loadAllSchemas(Definition def) throws IOException {
        if (def == null || !visited.add(def)) {
            return;
        }
        Types types = def.getTypes();
        if (types != null) {
            for (Object o : types.getExtensibilityElements()) {
                ExtensibilityElement ext = (ExtensibilityElement) o;
                if (ext instanceof Schema) {
                    Schema schema = (Schema) ext;
                    addInline(schema.getElement(), def.getDocumentBaseURI());
                    addReferenced(schema);
                } else if (ext instanceof UnknownExtensibilityElement) {
                    Element e = ((UnknownExtensibilityElement) ext).getElement();
                    if (e != null && "schema".equals(e.getLocalName())) {
                        addInline(e, def.getDocumentBaseURI());
                    }
                }
            }
        }
        Map<?, ?> imports = def.getImports();
        if (imports != null) {
            for (Object list : imports.values()) {
                for (Object imp : (List<?>) list) {
                    loadAllSchemas(((Import) imp).getDefinition());
                }
            }
        }
    }

    /** Target namespace to the location of its top schema. */
    public Map getNSToTopLocation() {
        return nsToTopLocation;
    }

    /**
     * Resolves the locations given by getNSToTopLocation, and locations relative to them, to
     * input sources with a byte stream.
     */
    public EntityResolver getXSDEntityResolver() {
        return new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                if (systemId == null) {
                    return null;
                }
                InputSource source = new InputSource(systemId);
                byte[] inline = inlineSchemas.get(systemId);
                // Only the made-up inline locations are served from memory; any other system id is
                // opened as a URL, so a relative or unreachable location ends in an IOException
                // rather than null.
                InputStream in = inline != null ? new ByteArrayInputStream(inline) : new URL(systemId).openStream();
                source.setByteStream(in);
                return source;
            }
        };
    }

    private void addInline(Element schemaElement, String baseURI) throws IOException {
        if (schemaElement == null || !visited.add(schemaElement)) {
            return;
        }
        String location = (baseURI == null ? "wsdl" : stripFragment(baseURI)) + "#schema" + (++inlineCount);
        inlineSchemas.put(location, serialize(schemaElement));
        register(schemaElement.getAttribute("targetNamespace"), location);
    }

    private void addReferenced(Schema schema) {
        Map<?, ?> imports = schema.getImports();
        if (imports != null) {
            for (Object list : imports.values()) {
                for (Object o : (Collection<?>) list) {
                    SchemaImport imp = (SchemaImport) o;
                    addReference(imp.getNamespaceURI(), imp, schema);
                }
            }
        }
        List<?> includes = schema.getIncludes();
        if (includes != null) {
            for (Object o : includes) {
                SchemaReference ref = (SchemaReference) o;
                Element root = schema.getElement();
                addReference(root == null ? null : root.getAttribute("targetNamespace"), ref, schema);
            }
        }
    }

    private void addReference(String namespace, SchemaReference ref, Schema parent) {
        Schema referenced = ref.getReferencedSchema();
        String location = null;
        if (referenced != null && referenced.getDocumentBaseURI() != null) {
            location = referenced.getDocumentBaseURI();
        } else if (ref.getSchemaLocationURI() != null) {
            location = resolve(parent.getDocumentBaseURI(), ref.getSchemaLocationURI());
        }
        if (location != null) {
            register(namespace, location);
        }
        if (referenced != null && visited.add(referenced)) {
            addReferenced(referenced);
        }
    }

    private void register(String namespace, String location) {
        String ns = namespace == null ? "" : namespace;
        if (!nsToTopLocation.containsKey(ns)) {
            nsToTopLocation.put(ns, location);
        }
    }

    private static String resolve(String base, String relative) {
        try {
            return base == null ? relative : new URI(base).resolve(relative).toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return relative;
        }
    }

    private static String stripFragment(String uri) {
        int hash = uri.indexOf('#');
        return hash < 0 ? uri : uri.substring(0, hash);
    }

    /** Serialises the schema element, declaring on it every namespace prefix in scope in the WSDL. */
    private static byte[] serialize(Element schemaElement) throws IOException {
        Element copy = (Element) schemaElement.cloneNode(true);
        // Nearest ancestors come first, and a prefix already declared on the copy is skipped, so
        // an inner declaration wins; without this, prefixes used in attribute values such as type
        // would be unbound in the schema on its own.
        for (Node n = schemaElement.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (XMLNS_NS.equals(a.getNamespaceURI()) && !copy.hasAttributeNS(XMLNS_NS, localNameOf(a))) {
                    copy.setAttributeNS(XMLNS_NS, a.getName(), a.getValue());
                }
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(copy), new StreamResult(out));
            return out.toByteArray();
        } catch (TransformerException e) {
            throw new IOException("Cannot serialise schema: " + e.getMessage(), e);
        }
    }

    private static String localNameOf(Attr a) {
        return a.getLocalName() != null ? a.getLocalName() : a.getName();
    }
}
