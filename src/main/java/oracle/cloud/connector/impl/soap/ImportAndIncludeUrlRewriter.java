package oracle.cloud.connector.impl.soap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.tip.adapter.api.LocationResolver;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Source files are read, parsed and written to the local file system. Imports and
 * includes are identified and replaced with local URLs. Files are then saved.
 */

public class ImportAndIncludeUrlRewriter {
    final private static String WSDL = "WSDL";
    final private static String SCHEMA_EXT = "xsd";
    final private static String SCHEMA = "SCHEMA";
    
    final private static String LOCALIZED_NAME_SEP = ".";
    final private static String URL_SEP = "/";
    
    final private static String SERVICEBUS = "servicebus";
    final private static String UTF_8 = "UTF-8";
    final private static String YES = "yes";
    
    private static Logger utilLogger = Logger.getLogger("oracle.soa.adapter.cloud"); // $NON-NLS-1$
    /**
     * DOM Factory, not thread safe
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = new JXDocumentBuilderFactory();
    /**
     * thread locals caches the DOM parser
     */
    private static final ThreadLocal<DocumentBuilder> DOCUMENT_BUILDER = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {
            try {
                return ImportAndIncludeUrlRewriter.DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                return null;
            }
        }
    };

    private static final List<String> WSDL_NAMESPACES = new ArrayList<String>();
    private static final List<String> XSD_NAMESPACES = new ArrayList<String>();
    private static final List<String> ALL_NAMESPACES = new ArrayList<String>();

    private static final List<String> XML_EXTERNAL_REFERENCE_ELEMENTS = new ArrayList<String>();
    private static final List<String> XML_LOCATION_ATTRIBUTE_NAMES = new ArrayList<String>();

    static {
        WSDL_NAMESPACES.add("http://schemas.xmlsoap.org/wsdl/"); //WSDL documents, and the namespace for WSDL framework
        WSDL_NAMESPACES.add("http://www.w3.org/2002/07/wsdl"); //WSDL documents, and the namespace for WSDL framework
        WSDL_NAMESPACES.add("http://www.w3.org/ns/wsdl");  //WSDL 2.0 documents
        
        XSD_NAMESPACES.add("http://www.w3.org/2001/XMLSchema");
        
        ALL_NAMESPACES.addAll(WSDL_NAMESPACES);
        ALL_NAMESPACES.addAll(XSD_NAMESPACES);

        XML_EXTERNAL_REFERENCE_ELEMENTS.add("import");
        XML_EXTERNAL_REFERENCE_ELEMENTS.add("include");
        
        XML_LOCATION_ATTRIBUTE_NAMES.add("schemaLocation");
        XML_LOCATION_ATTRIBUTE_NAMES.add("location");
    }
    
    /**
     * Encapsulates meta data of an XML file with level of indirection to edit file type attributes
     * directly within a DOM.
     */
    public static interface ValueObject {
        /**
         * Returns URI string from document element.
         * @return URI
         */
        public String getValue();
        /**
         * Sets URI on document element to value supplied.
         * @param value new URI
         */
        public void setValue( String value );
    }    
     
    private class XmlAttributeImpl implements ValueObject {
        private Element attributeElement;
        private String attributeName;
        private String attributeValue;

        XmlAttributeImpl( Element attributeElement, String attributeName, String attributeValue ) {
            assert attributeElement != null;
            assert attributeName != null && !attributeName.isEmpty();
            assert attributeValue != null;

            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
            this.attributeElement = attributeElement;
        }

        /**
         * Returns the value captured at construction, not the current DOM value.
         * updateDependencies relies on this: after setValue it still yields the original location,
         * which resolves to the key the referenced file was loaded under.
         */
        public String getValue() {
            return this.attributeValue;
        }

        /**
         * Writes only the DOM attribute; the captured value is left unchanged on purpose (see
         * getValue).
         */
        public void setValue( String value ) {
            NamedNodeMap attributes = this.attributeElement.getAttributes();
            Node attributeNode = attributes.getNamedItem( this.attributeName );
            attributeNode.setTextContent( value );
        }
    }
    
    static {
        try {
            // Static blocks run in textual order, after the factory field is created. Builders are
            // made lazily on each thread's first DOCUMENT_BUILDER.get(), so every builder sees
            // these settings.
            DOCUMENT_BUILDER_FACTORY.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
        } catch(ParserConfigurationException e) {
            // parser does not support secure processing
        }
        // external entities are not resolved
        try {
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        } catch(ParserConfigurationException e) {
            // parser does not support these features
        }
        DOCUMENT_BUILDER_FACTORY.setAttribute("oracle.xdkjava.security.entityExpansionDepth", new Integer(3));
        DOCUMENT_BUILDER_FACTORY.setValidating(false);
        DOCUMENT_BUILDER_FACTORY.setIgnoringComments(false); 
        DOCUMENT_BUILDER_FACTORY.setIgnoringElementContentWhitespace(true);
        // Required by getImportAndIncludeLocations. Without namespace awareness,
        // getElementsByTagNameNS finds nothing and getLocalName returns null, so no imports would
        // be found.
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
    }

    public static enum XmlType {
        WSDL("WSDL", "wsdl"), XSD("XMLSchema", SCHEMA_EXT), UNKNOWN("UNKNOWN", "unknwn");
        private final String value;
        private final String fileExtension;

        XmlType(String value, String fileExtension) {
            this.value = value;
            this.fileExtension = fileExtension;
        }

        public String value() {
            return this.value;
        }

        public String fileExtension() {
            return fileExtension;
        }

        /**
         * Case-insensitive match on value, for example "xmlschema" gives XSD. Anything unmatched,
         * including null, gives UNKNOWN.
         */
        public XmlType fromValue(String v) {
            for (XmlType c : XmlType.values()) {
                if (c.value.equalsIgnoreCase(v)) {
                    return c;
                }
            }
            return XmlType.UNKNOWN;
        }
    }

    /**
     * Generic source file representation
     */
    private class SourceFile {
        private URL fileUrl;
        private Document document;
        private String outFileName;
        private XmlType fileType;
        private String localizedPath = "";    // $NON-NLS-1$
        private String overrideLocalizedPath = "";  // $NON-NLS-1$
        private List<ValueObject> dependencies;

        /**
         * Creates a source file
         * 
         * @param furl
         *            source file URL
         * @param doc DOM representation of source file
         */
        private SourceFile(URL furl, Document doc) {
            assert furl != null;
            assert doc != null;
            
            this.fileUrl = furl;
            this.document = doc;
            this.fileType = parseType(this.document);
            this.dependencies = parseImportsAndIncludes(this.document);
            // Keeps the leading separator. For example, path "/svc/types/a.xsd" gives idx 10 and
            // outFileName "/a.xsd". When idx is 0 or -1, outFileName stays null and
            // localizeSourcePaths generates a random name.
            int idx = fileUrl.getPath().lastIndexOf(URL_SEP);
            if(idx > 0) {
               this.outFileName = fileUrl.getPath().substring(idx);
            }
        }
        
        /**
         * Returns output file name for downloaded file
         */
        public String getOutFileName() {
            return this.outFileName;
        }
        
        /**
         * Creates a source file
         * 
         * @param furl
         *            source file URL
         * @param doc DOM representation of source file
         * @param outputFileName output file name
         */
        public SourceFile(URL furl, Document doc, String outputFileName) {
            assert furl != null;
            assert doc != null;
            
            this.fileUrl = furl;
            this.document = doc;
            this.outFileName = outputFileName;
            this.fileType = parseType(this.document);
            this.dependencies = parseImportsAndIncludes(doc);
        }

        /**
         * Returns DOM of source file
         * 
         * @return DOM
         */
        public Document getDocument() {
            return this.document;
        }

        /**
         * Returns XML format for file
         * 
         * @return category of file type
         */
        public XmlType getXmlType() {
            return fileType;
        }

        /**
         * Sets local file path for where subject source file will be found after all source
         * documents are read
         * 
         * @param path
         */
        public void assignLocalizedPath(String path) {
            this.localizedPath = path;
        }

        public void assignOverrideLocalizedPath(String path) {
            this.overrideLocalizedPath = path;
        }

        /**
         * Returns temporary local file path for source file
         * 
         * @return source file's save path
         */
        public String getAssignedLocalizedPath() {
            return this.localizedPath;
        }

        public String getAssignedOverrideLocalizedPath() {
            return this.overrideLocalizedPath;
        }

        /**
         * Returns URLs for all imports and includes found within source file's xml document
         * 
         * @return file's link list
         * @throws IOException
         * @throws URISyntaxException 
         */
        public Set<URL> getDependencies() throws IOException, URISyntaxException {
            // A LinkedHashSet drops repeated references to the same resolved URL and keeps
            // first-seen order.
            Set<URL> dependencies = new LinkedHashSet<URL>();
            for (ValueObject location : this.dependencies) {
                String referencedFile = location.getValue();
                URL referencedFileUrl = getRelativeUrl(referencedFile);
                dependencies.add(referencedFileUrl);
            }
            return dependencies;
        }

        /**
         * Replaces location values to local file values
         * @throws URISyntaxException 
         */
        public void updateDependencies() throws IOException, URISyntaxException {
            for (ValueObject location : this.dependencies) {
                String referencedFile = location.getValue();
                URL referencedFileUrl = getRelativeUrl(referencedFile);
                // Each location resolves to the same URL that getDependencies produced during
                // loading, so the lookup finds the loaded file. The attribute is rewritten to the
                // override URL, not to the local file path.
                SourceFile referencedSourceFile = sourceFiles.get(referencedFileUrl);
                String localizedFilename = referencedSourceFile.getAssignedOverrideLocalizedPath();
                location.setValue(localizedFilename);
            }
        }
        
        /**
         * Returns XML type for root element within a DOM provided
         * 
         * @param document
         * @return XML type
         */
        private XmlType parseType(Document document) {
            assert document != null;

            String namespace = this.getRootNamespace(document);
            XmlType type = XmlType.UNKNOWN;
            if (this.isWsdlNamespace(namespace)) {
                type = XmlType.WSDL;
            } else if (this.isXsdNamespace(namespace)) {
                type = XmlType.XSD;
            }
            return type;
        }

        /**
         * Returns namespace URI of root element within a DOM provided
         * 
         * @param document
         * @return namespace URI
         */
        private String getRootNamespace(Document document) {
            Node root = document.getDocumentElement();
            String namespace = root.getNamespaceURI();
            // A root element without a namespace maps to "" and is therefore typed UNKNOWN.
            return namespace != null ? namespace : "";
        }

        /**
         * Indicates whether parameter namespace URI is WSDL-related
         * @param namespace URI of element
         * @return true if namespace is WSDL-related
         */
        private boolean isWsdlNamespace(String namespace) {
            return namespace != null && WSDL_NAMESPACES.contains(namespace);
        }

        /**
         * Indicates whether parameter namespace URI is XSD-related
         * @param namespace URI of element
         * @return true if namespace is XSD-related
         */
        private boolean isXsdNamespace(String namespace) {
            return namespace != null && XSD_NAMESPACES.contains(namespace);
        }

        /**
         * Returns all found Import and Include attribute references
         * @param document with results, if any
         * @return list of attribute values
         */
        private List<ValueObject> parseImportsAndIncludes(final Document document) {
            return getImportAndIncludeLocations(document);
        }

        /**
         * Returns full URL of given URL string
         * @param filename URL string
         * @return full URL
         * @throws URISyntaxException 
         */
        private URL getRelativeUrl(String filename) throws URISyntaxException, IOException {
            return getUrl(this.fileUrl, filename);
        }
        
        /**
         * Empties document for subject source file
         */
        public void resetDocument() {
            this.document = null;
        }
    }

    /**
     *  Values of URI's protocol
     */
    private static enum ProtocolType {
        HTTP("http"), HTTPS("https"), FILE("file"), CCAPI("ccapi"), SERVICEBUS("servicebus"), UNSPECIFIED(""), 
        UNSUPPORTED("unsupported");
        
        private final String value;

        ProtocolType(String v) {
            this.value = v;
        }

        public String value() {
            return this.value;
        }

        public static ProtocolType fromValue(String v) {
            // Null yields UNSPECIFIED. "" also ends as UNSPECIFIED, because the loop matches that
            // constant's empty value. Any other unlisted scheme yields UNSUPPORTED.
            ProtocolType result = ProtocolType.UNSPECIFIED; 
            if(v == null) {
                return result;
            }
            
            result = ProtocolType.UNSUPPORTED;
            for (ProtocolType c : ProtocolType.values()) {
                if (c.value.equalsIgnoreCase(v)) {
                    result = c;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns protocol type of given URI string
         * @param urlString URI string
         * @return
         */
        public static ProtocolType fromUrl(String urlString) {
            urlString = urlString == null ? "" : urlString;
            String name = parseProtocol(urlString);
            return fromValue(name);
        }

        /**
         * Parses a protocol from a URI
         * @param uriString URI string
         * @return name of protocol
         */
        private static String parseProtocol(String uriString) {
            String name = "";
            Matcher matcher = PROTOCOL_PATTERN.matcher(uriString);
            if(matcher.find()) {
               name = matcher.group(1);
            }
            return name;
        }

        private static final String PROTOCOL_REGEX = "(^[a-zA-Z0-9\\+\\-\\.]+):.*";

        private static final Pattern PROTOCOL_PATTERN = Pattern.compile(PROTOCOL_REGEX);
    }

    /**  destination of file post read */
    private File outputDir;

    /** url prefix to rewrite */
    private String urlPrefix;
    
    /**
     * Represents file structures
     */

    private Map<URL, SourceFile> sourceFiles;
    
    /**
     * when specified used to look up file content
     */
    private LocationResolver resolver;
    
    /**
     * Creates a rewriter writing to the given directory
     */
    private ImportAndIncludeUrlRewriter(File outputDir, String urlPrefix, LocationResolver resolver) {
        this.outputDir = outputDir;
        this.urlPrefix = urlPrefix;
        this.resolver = resolver;
    }
    
    public ImportAndIncludeUrlRewriter() {
        
    }

    String getURLPrefix(){
        return this.urlPrefix;
    }
    
    /**
     *
     * Creates a new instance of ImportAndIncludeUrlRewriter
     *
     * @param outputDirectory
     * @param urlPrefix
     */
    public static ImportAndIncludeUrlRewriter newInstance(String outputDirectory, String urlPrefix, CloudAdapterEndpointContext endpointContext) {
        if (outputDirectory == null || outputDirectory.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument: output directory not specified.");
        }
        File outputDir = new File(outputDirectory);
        // The resolver may be absent. In that case only file: URLs can be read, and any other URL
        // fails with "Unable to load file".
        LocationResolver resolver = (LocationResolver) endpointContext.getCloudInvocationContext().getContextObject("locationResolver");

        if (urlPrefix != null && !urlPrefix.endsWith(URL_SEP)) {
            urlPrefix = urlPrefix.concat(URL_SEP);
        }

        return new ImportAndIncludeUrlRewriter(outputDir, urlPrefix, resolver);
    }

    public void rewriteUrls(String fileUrlString) throws CloudInvocationException {
        if (fileUrlString == null || fileUrlString.isEmpty() ) {
            throw new IllegalArgumentException("Illegal argument: URL not specified.");
        }
        
        rewriteUrls(fileUrlString, fileUrlString, null);
    }
    
    /**
     * Performs form URL and import and include file writing and rewriting tasks.
     *
     * @param fileUrlString location of file to perform task on
     * @param outputFileName output file name
     * @throws CloudInvocationException 
         */
    public void rewriteUrls(String referenceUrlString, String fileUrlString, String outputFileName) throws CloudInvocationException {
        // referenceUrlString is the file's identity: its map key, the base for relative imports
        // and the source of its rewritten URL. fileUrlString is only where its content is read
        // from.
        if (referenceUrlString == null || referenceUrlString.isEmpty() || fileUrlString == null
            || fileUrlString.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument: URL not specified.");
        }

        // Every call starts with an empty map, so findInCache only sees files from the most recent
        // call.
        this.initializeCache();
        
        if(outputFileName == null){
            int idx = referenceUrlString.lastIndexOf(URL_SEP);
            if(idx > 0 ){
                outputFileName = referenceUrlString.substring(idx+1);
            }
        }
        
        if(outputFileName != null) {
            try {
                // Order matters. All files are loaded before any path is assigned. All paths are
                // assigned before any attribute is rewritten, because a file may reference one
                // assigned later. Documents are written only after rewriting.
                this.readFile(referenceUrlString, fileUrlString, outputFileName);
                this.updateUrls();
                this.writeLocalizedFile();
                this.releaseDomFromSourceFiles();
            } catch (TransformerException e) {
                throw new CloudInvocationException(e);
            } catch (IOException e) {
                throw new CloudInvocationException(e);
            } catch (SAXException e) {
                throw new CloudInvocationException(e);
            } catch (URISyntaxException e) {
                throw new CloudInvocationException(e);
            }
        } else {
            throw new CloudInvocationException("Unable to find resource " + referenceUrlString);
        }
    }

    /**
     * Releases DOM from the source file to reduce memory ultilization
     */
    private void releaseDomFromSourceFiles() {
        for (Map.Entry<URL, SourceFile> entry : this.sourceFiles.entrySet()) {
            SourceFile source = entry.getValue();
            String localizedPath = source.getAssignedLocalizedPath();
            // Only documents whose file now exists on disk are dropped. Otherwise the DOM is kept
            // in memory.
            if(new File(localizedPath).exists()) {
              source.resetDocument();
            }
        }       
    }

    /**
     * Reads source file's data and fetches dependencies of source files found in file.
     *
     * @param urlString source file
     * @throws IOException
     * @throws URISyntaxException
     */
    private void readFile(String referenceUrlString, String urlString, String outputFileName) throws IOException, URISyntaxException, SAXException {
        URL referenceUrl = new URI(referenceUrlString).normalize().toURL();
        URL url = new URI(urlString).normalize().toURL();
        this.loadFile(referenceUrl, url, outputFileName);
    }

    private void loadFile(URL referenceUrl, URL url, String outputFileName) throws IOException, URISyntaxException, SAXException {
        if (!this.isSourceLoaded(referenceUrl)) {
            Document document = this.readDocument(url);
            // Null means the file could not be read. This covers an I/O or URI error, a non-file
            // URL with no resolver, or a resolver returning no stream.
            if (document == null) {
                throw new MalformedURLException("Unable to load file " + referenceUrl.toString());
            } 

            final SourceFile source;
            if(outputFileName == null) {
                source = new SourceFile(referenceUrl, document);
            } else {
                source = new SourceFile(referenceUrl, document, outputFileName);
            }
            XmlType sourceType = source.getXmlType();
            // Only roots in a WSDL or XML Schema namespace are accepted.
            if(!isSupportedType(sourceType)) {
                throw new MalformedURLException("error parsing " + referenceUrl);
            }
            // The source is registered before its dependencies are loaded. This makes cyclic
            // imports (A imports B, B imports A) stop at the isSourceLoaded check instead of
            // recursing forever. It also loads a file referenced twice only once.
            this.setSourceLoaded(referenceUrl, source);
            Set<URL> dependencies = source.getDependencies();
            for (URL dependency : dependencies) {
                // A dependency uses its resolved URL as both key and fetch location. With no
                // output name, it is named after the last segment of its URL path.
                this.loadFile(dependency, dependency);
            }
        }
    }

    private void loadFile(URL referenceUrl, URL url) throws IOException, URISyntaxException, SAXException {
         loadFile(referenceUrl, url, null);       
    }

    /**
     * Initiates calls to update URL on source file's dependencies. New temporary save location is
     * also saved.
     *
     * @throws IOException
     * @throws URISyntaxException
     */
    private void updateUrls() throws URISyntaxException, IOException {
        this.localizeSourcePaths();
        this.localizeSourceFiles();
    }

    /**
     * Fires the writing of local files to disk.
     * @throws TransformerException
     */
    private void writeLocalizedFile() throws TransformerException {
        for (Map.Entry<URL, SourceFile> entry : this.sourceFiles.entrySet()) {
            SourceFile source = entry.getValue();
            Document document = source.getDocument();
            String localizedPath = source.getAssignedLocalizedPath();
            this.writeDocument(localizedPath, document);
        }
    }

    /**
     * Assigns local paths to where source files will be stored.
     * @throws URISyntaxException 
     * @throws IOException 
     */
    private void localizeSourcePaths() throws URISyntaxException, IOException {
        for (Map.Entry<URL, SourceFile> entry : this.sourceFiles.entrySet()) {
            URL sourceUrl = entry.getKey();
            SourceFile sourceFile = entry.getValue();
            String sourceExt = sourceFile.getXmlType().fileExtension();
            String localizedPath;
            if(sourceFile.getOutFileName() == null) { 
                localizedPath = this.generateLocalizedPath(sourceUrl, sourceExt);
            } else {
                // Files are visited in load order, so the root file claims its chosen name first.
                // A later file whose name is already claimed in this run, such as a second
                // "types.xsd" from another directory, gets a generated name. A file already on
                // disk at that path is not checked for here.
                localizedPath = Paths.get(this.outputDir.getAbsolutePath(), sourceFile.getOutFileName()).toString();
                if (this.isLocalizedPathAssigned(localizedPath)) {
                    localizedPath = this.generateLocalizedPath(sourceUrl, sourceExt);
                }
            }
            sourceFile.assignLocalizedPath(localizedPath);
            // This is the value written into importing documents. It is derived from the source
            // URL, not from the local path.
            sourceFile.assignOverrideLocalizedPath(getUrlToRewrite(this.urlPrefix, sourceUrl.toString(), sourceExt));
        }
    }

    /**
     * Hard-wires source file dependencies to local paths.
     * @throws IOException
     * @throws URISyntaxException 
     */
    private void localizeSourceFiles() throws IOException, URISyntaxException {
        for (Map.Entry<URL, SourceFile> entry : this.sourceFiles.entrySet()) {
            SourceFile remoteFile = entry.getValue();
            remoteFile.updateDependencies();
        }
    }

    /**
     * Returns file name from URL
     * @param url parameter file location
     * @return file name
     * @throws IOException
     */
    private String getNameFromUrl(URL url) throws IOException {
        assert url != null;

        String name = url.getPath();
        if (name == null || name.isEmpty()) {
            throw new IOException("Invalid URL: '" + url + "'.");
        }
        // split drops trailing empty strings, so "/a/b/" yields "b".
        if (name.contains(URL_SEP)) {
            String[] splitPath = name.split(URL_SEP);
            name = splitPath[splitPath.length - 1];
        }
        return name;
    }

    /**
     * Returns new local path for file
     * @param url file location
     * @param suffix
     * @return new local path for save location
     * @throws IOException
     */
    private String generateLocalizedPath(URL url, String suffix) throws IOException {
        assert suffix != null && !suffix.isEmpty();

        // Example: outputDir "/tmp/out", URL ".../a.xsd" and suffix "xsd" give something like
        // "/tmp/out/a.xsd.4821.xsd".
        String baseName = this.getNameFromUrl(url);
        String basePath = this.outputDir.getPath();
        boolean isUniquePath = false;
        String localizedPath = "";  // $NON-NLS-1$
        do {
            localizedPath = this.formatLocalizedPath(basePath, baseName, suffix);
            if (this.isLocalizedPathAssigned(localizedPath)) {
                // continue jumps to the while test. isUniquePath is still false, so another random
                // number is tried. The loop retries for as long as every candidate is taken.
                continue;
            }
            File localizedFile = new File(localizedPath);
            if (!localizedFile.exists()) {
                isUniquePath = true;
            }
        } while (!isUniquePath);
        return localizedPath;
    }

    /**
     * Returns new local file path for file
     * @param prefix file path of local directory to store file
     * @param name file name
     * @param suffix file extension
     * @return new local file path for save location
     */
    private String formatLocalizedPath(String prefix, String name, String suffix) {
        return prefix + File.separatorChar + name + LOCALIZED_NAME_SEP + this.getRandomInt() + LOCALIZED_NAME_SEP
                + suffix;
    }

    /** 
     * Utility method to supply random number
     * @return random integer
     */
    private int getRandomInt() {
        // Range 0 to 9999 inclusive.
        return (int)(Math.random()*10000);
    }
    
    /**
     * Determines if file path already exists in {@link SourceFile} map.
     * @param path file path
     * @return if file path already exists
     */
    private boolean isLocalizedPathAssigned(String path) {
        for (Map.Entry<URL, SourceFile> entry : this.sourceFiles.entrySet()) {
            SourceFile sourceFile = entry.getValue();
            String localizedPath = sourceFile.getAssignedLocalizedPath();
            if (path.equals(localizedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates that source file content is known.
     *
     * @param url source file
     * @return
     */
    private boolean isSourceLoaded(URL url) {
        return this.sourceFiles.containsKey(url);
    }

    /**
     * Saves definition of source file to local memory.
     *
     * @param url source file that is loaded
     * @param fileDocument
     */
    private void setSourceLoaded(URL url, SourceFile fileDocument) {
        this.sourceFiles.put(url, fileDocument);
    }

    /**
     * Determines if XML type is supported by adapter
     * @param type XML's type
     * @return is type supported by adapter
     */
    private boolean isSupportedType(XmlType type) {
        return type != XmlType.UNKNOWN;
    }

    /**
     * Returns a DOM representation of a URL
     * @param fileUrl 
     * @return DOM representation
     * @throws SAXException 
     */
    private Document readDocument(URL fileUrl) throws SAXException {
        assert fileUrl != null;
        return readFromFile(fileUrl);
    }


    /**
     * Returns DOM representation of source file from file system or location resolver
     * @param fileUrl source location
     * @return DOM representation
     * @throws SAXException 
     */
    private Document readFromFile(URL fileUrl) throws SAXException {
        utilLogger.log(Level.FINEST, "ImportAndIncludeUrlRewriter " + Thread.currentThread() + " : Processing file : ", fileUrl); // $NON-NLS-1$ // $NON-NLS-2$

        InputStream is = null;
        Document document = null;
        try {
            // file: URLs are read directly from disk. Any other scheme is read only through the
            // resolver.
            if(fileUrl.getProtocol().equalsIgnoreCase("file")) {
                Path path = Paths.get(fileUrl.toURI());
                is = new FileInputStream(path.toFile().getAbsolutePath());
            } else if(resolver != null) {
                is = resolver.resolveLocationToInputStream(fileUrl.toString());                
            }
            document = (is != null)?parse(is):null;
        } catch (IOException e) {
            // I/O and URI errors are reported as a null document, which the caller turns into
            // "Unable to load file". SAXException propagates.
            return null;
        } catch (URISyntaxException e) {
            return null;
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // any chance to close the stream is gone.
                }
            }
        }
        return document;
    }

    /**
     * Saves a DOM to file system
     * @param path local file path for new file
     * @param document DOM representation of file's contents
     * @throws TransformerException
     */
    private void writeDocument(String path, Document document) throws TransformerException {
        assert path != null;
        assert document != null;

        this.writeToFile(document, path);
    }
    
    /**
     * Prepares all required resources to manage URLs and file writes
     */
    private void initializeCache() {
        this.sourceFiles = new LinkedHashMap<URL, SourceFile>();
    }

    public String findInCache(URL resourceURL) throws URISyntaxException {
        String filePath = null;
        for(URL url : sourceFiles.keySet()) {
            // Compared as URIs, which is a purely textual comparison, unlike URL.equals, which may
            // resolve host names. Returns null when no loaded file matches.
            if(url.toURI().equals(resourceURL.toURI())) {
                SourceFile sf = sourceFiles.get(url);
                filePath = sf.getAssignedLocalizedPath();
                break;
            }
        }
        return filePath;
    }
    
    public String findInCache(String fileName) {
        String filePath = null;
        for(URL url : sourceFiles.keySet()) {
            // This is a suffix match on the path, and the first loaded file wins. For example,
            // "a.xsd" also matches ".../schema_a.xsd".
            if(url.getPath().endsWith(fileName)) {
                SourceFile sf = sourceFiles.get(url);
                filePath = sf.getAssignedLocalizedPath();
                break;
            }
        }
        return filePath;
    }
    
    /**
     * Returns a URL formatted to find the local file source.
     * @param prefix
     * @param urlPath
     * @param sourceExt
     * @return
     * @throws URISyntaxException
     */
    private String getUrlToRewrite(String prefix, String urlPath, String sourceExt) throws URISyntaxException{
       
      try {
        URL url = new URL(urlPath);
        // For servicebus URLs, only the path goes into the query.
        if(url.getProtocol().equalsIgnoreCase(SERVICEBUS)) {
            urlPath = url.getPath();
        }
      } catch (MalformedURLException e) {
          // ignore it 
      }
        StringBuilder writer = new StringBuilder();
        // The extension is compared case-insensitively. "xsd" gives "SCHEMA/…", and "wsdl" matches
        // the "WSDL" constant. Any other extension leaves the query empty.
        if(sourceExt.equalsIgnoreCase(SCHEMA_EXT)) {
            writer.append(SCHEMA);
            writer.append(URL_SEP);
            writer.append(urlPath);
        } else if(sourceExt.equalsIgnoreCase(WSDL)) {
            writer.append(WSDL);
            writer.append(URL_SEP);
            writer.append(urlPath);
        }
        
        // Construct query portion and escape it
        String query = writer.toString();
        String encodedQuery = null;
        try {
            encodedQuery = URLEncoder.encode(query, UTF_8);
        } catch( UnsupportedEncodingException e ) {
            // UTF-8 is always available on the platform. The exception is rethrown only to fit the
            // declared signature.
            throw new URISyntaxException("Could not encode the URI correctly", e.getMessage());
        }
        
        writer.setLength(0);
        writer.append(prefix);
        writer.append("?");
        writer.append(encodedQuery);
        return writer.toString();
    }
    
    /**
     * Returns DOM from an input stream
     * @param stream buffer with file data
     * @return DOM representation
     * @throws IOException
     * @throws SAXException 
     */
    private Document parse(InputStream stream) throws IOException, SAXException {
        assert stream != null;
        DocumentBuilder builder = DOCUMENT_BUILDER.get();
        return builder.parse(stream);
    }

    /**
     * Returns a list of found import and include locations
     * @param document
     * @return list of import and include locations
     */
    public List<ValueObject> getImportAndIncludeLocations(final Document document) {
        assert document != null;

        List<ValueObject> imports = new ArrayList<ValueObject>();

        // Every namespace is paired with both element names, so a WSDL's embedded xsd:import or
        // xsd:include is found too. Results are grouped by namespace and element, not in document
        // order.
        for (String namespace : ALL_NAMESPACES) {
            for (String element : XML_EXTERNAL_REFERENCE_ELEMENTS) { 
                NodeList importNodes = document.getElementsByTagNameNS(namespace, element);
                for (int idxNode = 0; idxNode < importNodes.getLength(); idxNode++) {
                    Node importNode = importNodes.item(idxNode);
                    if (importNode.getNodeType() == Node.ELEMENT_NODE) {
                        NamedNodeMap attributes = importNode.getAttributes();
                        for (int idxAttribute = 0; idxAttribute < attributes.getLength(); idxAttribute++) {
                            Node attributeNode = attributes.item(idxAttribute);
                            String attributeName = attributeNode.getLocalName();
                            // Attributes are matched by local name. An element carrying both
                            // schemaLocation and location contributes two entries. An import with
                            // only a namespace attribute contributes none.
                            if (XML_LOCATION_ATTRIBUTE_NAMES.contains(attributeName)) {
                                Element attrElement = (Element) importNode;
                                String attrValue = attrElement.getAttribute(attributeName);
                                ValueObject location = new XmlAttributeImpl(attrElement, attributeName, attrValue);
                                imports.add(location);
                            }
                        }
                    }
                }
            }
        }
        return imports;
    }

    /**
     *
     * @param document
     * @param fileName parameter
     * @throws TransformerException
     */
    private void writeToFile(Document document, String fileName) throws TransformerException {
        assert document != null;
        assert fileName != null && !fileName.isEmpty();

        // Merges adjacent text nodes before serializing. The output is indented and UTF-8 encoded.
        document.getDocumentElement().normalize();
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new File(fileName));
        transformer.setOutputProperty(OutputKeys.INDENT, YES);
        transformer.setOutputProperty(OutputKeys.ENCODING, UTF_8);
        transformer.transform(source, result);
    }

    /**
     * Returns a full URL object.
     * @param parentUrl
     * @param childUrlString
     * @return full URL object
     * @throws IOException
     * @throws URISyntaxException
     */
    private URL getUrl(URL parentUrl, String childUrlString) throws IOException, URISyntaxException {
        // An empty location attribute, for example schemaLocation="", ends up here and fails with
        // IllegalArgumentException.
        if (parentUrl == null || childUrlString == null || childUrlString.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument: Parent URL and/or child URL not specified.");
        }
        ProtocolType parentProtocol = this.getProtocol(parentUrl.toString());
        ProtocolType childProtocol = this.getProtocol(childUrlString);
        
        // The parent must be one of http, https, file, ccapi or servicebus. A parent with no
        // scheme is rejected.
        if (parentProtocol != ProtocolType.HTTP
            && parentProtocol != ProtocolType.HTTPS
            && parentProtocol != ProtocolType.FILE
            && parentProtocol != ProtocolType.CCAPI
            && parentProtocol != ProtocolType.SERVICEBUS
            ) {
            throw new MalformedURLException("Illegal argument: parent URL protocol must be specified: '" + parentUrl + "'.");
        }
        return this.formatUrl(parentUrl, parentProtocol, childProtocol, childUrlString);

    }

    /**
     * Returns a protocol object for parameter URL string.
     * @param urlString URL location
     * @return protocol object
     * @throws MalformedURLException
     */
    private ProtocolType getProtocol(String urlString) throws MalformedURLException {
        ProtocolType protocol = ProtocolType.fromUrl(urlString);
        if (protocol == ProtocolType.UNSUPPORTED) {
            throw new MalformedURLException("Illegal argument: URL protocol not supported: '" + urlString + "'.");
        }
        return protocol;
    }

    /**
     * Combines parent URL and child location into URL object.
     * @param parentUrl parent location
     * @param parentProtocol parent protocol 
     * @param childProtocol child protocol
     * @param childUrlString 
     * @return URL object w/ full path
     * @throws URISyntaxException
     * @throws IOException
     */
    private URL formatUrl(URL parentUrl, ProtocolType parentProtocol, ProtocolType childProtocol, String childUrlString)
        throws IOException, URISyntaxException {
        assert childProtocol != ProtocolType.UNSUPPORTED;

        URL childUrl;
        if (childProtocol == ProtocolType.UNSPECIFIED || childProtocol == parentProtocol) {
            childUrl = new URL(parentUrl, childUrlString);
            childUrl = childUrl.toURI().normalize().toURL();
            if (parentProtocol == ProtocolType.FILE) {
                URI tempUri = childUrl.toURI();
                URI fileUri = this.makeAbsoluteFileUri(tempUri);
                childUrl = fileUri.toURL();
            }
        } else {
            childUrl = new URL(childUrlString);
        }
        return childUrl;
    }

    private URI makeAbsoluteFileUri(URI fileUri) throws IOException {
        // toRealPath fails if the file does not exist. With NOFOLLOW_LINKS, symbolic links are
        // kept as links. The path uses the names as stored on disk, so different spellings of one
        // file share a key.
        Path filePath = Paths.get(fileUri).toRealPath(LinkOption.NOFOLLOW_LINKS);
        return filePath.toUri();
    }
}
