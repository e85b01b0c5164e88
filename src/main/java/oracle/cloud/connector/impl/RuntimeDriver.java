package oracle.cloud.connector.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.CloudOperation;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.api.SessionManager;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigType;
import oracle.integration.platform.blocks.adapter.fw.metadata.PropertyType;
import oracle.tip.adapter.cloud.CloudInteractionSpec;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;
import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Invokes a single operation on a fully deployed cloud adapter.
 * Use either invokeTargetOperation to invoke the adapter or
 * Use main() as a cmd line app to use a directory of request xmls and to 
 * provide an output directory.
 * Responses received from the operation are stored in the output directory or file.
 * Application messages of adapter errors are stored in system.out or the specified output directory or file.
 * @see RemoteApplicationException
 * @see CloudMessage
 * @see CloudOperation
 * @see CloudMessageFactory
 */
public class RuntimeDriver {
    public RuntimeDriver() {
        super();
    }
    
    /**
     * Parses the WSDL, JCA and request file xmls and creates connection factory, operation etc.
     * @param wsdlFile - the WSDL file
     * @param jcaFile - the JCA file
     * @param request - the target operation request xml file
     * @return Cloud Message that is the response of the operation
     * @throws Exception
     */
    public CloudMessage invokeTargetOperation (final File wsdlFile, final File jcaFile, 
                                               final File request) throws Exception {
        final Definition integrationWSDL = parseWSDL (wsdlFile);
        final AdapterConfigDocument configDocument = parseJCAFile(jcaFile);
        final Document requestDocument = createRequestDocument(request);
        // The factory class is read from the non-managed connection element of the JCA file and
        // loaded by name, so it must be on this class's classpath and have a public no-argument
        // constructor.
        final String connectionFactory = configDocument.getAdapterConfig().getConnectionFactory().getNonManagedConnection().getManagedConnectionFactoryClassName();
        final CloudApplicationConnectionFactory factory = 
                    (CloudApplicationConnectionFactory) Class.forName(connectionFactory).newInstance();
        System.out.println ("Factory classloader " + factory.getClass().getClassLoader());
   final Map connectionProperties = parseConnectionProperties(configDocument.getAdapterConfig());
   final Map interactionProperties = parseInteractionProperties(configDocument.getAdapterConfig());
        // As the host does, the context gets the WSDL, the operation properties and the credential
        // store through an interaction spec.
        final CloudInteractionSpec spec = new CloudInteractionSpec();
        spec.setDefinition(integrationWSDL);
        spec.setOperationProperties(interactionProperties);
        spec.setCSFWraper(new CredentialStoreFrameworkWrapperImpl());
   final CloudInvocationContextImpl cloudInvocationContext = 
        new CloudInvocationContextImpl(spec, connectionProperties);
        // The connection is obtained after the invocation context exists, because the session
        // manager, when present, is initialized with that context.
        final CloudApplicationConnection connection = factory.getConnection();
        final SessionManager sessionManager = connection.getSessionManager();
        // A connection may have no session manager; the operation is then invoked without a
        // session on the context.
        if (sessionManager !=null){
            sessionManager.initialize(cloudInvocationContext);
            final Session session = sessionManager.establishSession();
            // The session is stored on the context before getCloudOperation so the operation it
            // creates can see it.
            cloudInvocationContext.setSession(session);
        }
        CloudOperation operation = connection.getCloudOperation (cloudInvocationContext);
        CloudMessage message =  CloudMessageFactory.newInstance().createCloudMessage(requestDocument);
        // A RemoteApplicationException thrown here carries an application message, which main()
        // writes as the error output for the request.
        return (operation.invoke(message));
    }

    /**
     * Only the first endpoint interaction is read; a JCA file with none fails with an
     * ArrayIndexOutOfBoundsException. A property name repeated in the file keeps its last value.
     */
    private Properties parseInteractionProperties(final AdapterConfigType adapterConfigType) { 
        Properties properties = new Properties();
        final PropertyType[] propertyTypes = adapterConfigType.getEndpointInteractionArray()[0].getInteractionSpec().getPropertyArray();
        for (final PropertyType propertyType : propertyTypes){
            properties.setProperty(propertyType.getName(), propertyType.getValue());
        }
        return properties;
    }

    /**
     * Properties come from the non-managed connection element, the same element that names the
     * factory class. A repeated property name keeps its last value.
     */
    private Map parseConnectionProperties(final AdapterConfigType adapterConfigType) { 
        Properties properties = new Properties();
        final PropertyType[] propertyTypes = 
            adapterConfigType.getConnectionFactory().getNonManagedConnection().getPropertyArray();
        for (final PropertyType propertyType : propertyTypes){
            properties.setProperty(propertyType.getName(), propertyType.getValue());
        }
        return properties;
    }

    private Document createRequestDocument(final File request) throws Exception {
        final DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
        // Entity references are left unexpanded so that a request file cannot pull external or
        // recursive entity content into the parsed document.
        factory.setExpandEntityReferences(false);
        try {
            // DOCTYPE declarations are refused where the parser supports the feature; a request
            // with a DOCTYPE then fails to parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the parser does not support this feature; entity references are still not expanded
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(request);
    }

    private AdapterConfigDocument parseJCAFile(final File jcaFile) throws Exception {
        return  AdapterConfigDocument.Factory.parse(jcaFile);
    }


    private Definition parseWSDL(final File wsdlFile) throws Exception {
        final WSDLReader reader;
        // The WSDL factory implementation is fixed by class name, so that class must be on the
        // classpath.
        final WSDLFactory factory = WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl");
        reader = factory.newWSDLReader();
        // The file is passed as a URI string, so relative imports inside the WSDL resolve against
        // the WSDL file's own location.
        return reader.readWSDL(wsdlFile.toURI().toString());
    }

    private static void printUsage (final OutputStream os ) throws Exception {
        // print usage
        String usage = "java RuntimeDriver {wsdlFile} {jcaFile} {requestFile|requestDir} [{outputFile|outputDir}]";
        usage+="\n wsdlFile - The WSDL file\n jcaFile - The JCA file\n requestFile|requestDir - either an xml file containing the request or a directory of xml files each containing requests.\n outputFile|outputDir - (optional) A file to write the response or (only if a directory with requests provided) a directory to write response file. Writes to System.out if not specified.";
        os.write(usage.getBytes());
    }

    /**
     * command line app to invoke an adapter for a request or set of requests.
     * WSDL, JCA and Request XMLs should be placed on the disk but response and error can be output to either a folder, file or cmd line.
     * In an output folder, responses are written to {requestName}-response.xml and errors to {requestName}-error.xml.
     * Errors are taken from the @see RemoteApplicationException object (e.getApplicationMessage)
     * @param args
     * @throws Exception
     */
    public static void main(final String[] args) throws Exception {
        // Three or four arguments are accepted; the fourth, the output location, is optional.
        if ((args.length < 3) || (args.length>4)){
            printUsage (System.out);
            return;
        }
        if (!validateArgs(args)){
            System.out.println("Args not valid");
            printUsage (System.out);
            return;
        }
        // first param WSDLFile
        String path = CommonUtils.getValidString(args[0]);
        File integrationWSDL = new File(path);
        if (!integrationWSDL.exists()){
            System.out.println("WSDL file does not exist! File:" + integrationWSDL.getAbsolutePath());
            printUsage (System.out);
            return;
        }
        // second param is JCA file
        path = CommonUtils.getValidString(args[1]);
        File jcaFile = new File(path);
        if (!jcaFile.exists()){
            System.out.println("JCA file does not exist! File:" + jcaFile.getAbsolutePath());
            printUsage (System.out);
            return;
        }
        // third param is a Request file or directory
        path = CommonUtils.getValidString(args[2]);
        File requestFile = new File(path);
        if (!requestFile.exists()) {
            System.out.println("Request file or directory does not exist! File:" + requestFile.getAbsolutePath());
            printUsage (System.out);
            return;
        }
        // optional fourth is output file or directory
        File outputFile = null;
        if (args.length==4){
            // A blank fourth argument counts as no output location, so responses go to System.out.
            if (args[3].trim().length()>0) {
                path = CommonUtils.getValidString(args[3]);
                outputFile = new File(path);
                // The output location must already exist; neither a file nor a directory is
                // created.
                if (!outputFile.exists()){
                    System.out.println("Output file or directory does not exist! File:" + outputFile.getAbsolutePath());
                    printUsage (System.out);
                    return;
                }
            }
        }
        // Several requests cannot share one output file, so a request directory needs an output
        // directory or none at all.
        if (requestFile.isDirectory() && outputFile!=null && !outputFile.isDirectory()){
            System.out.println("If a directory is specified for request, then the output must be " +
                    "a directory (or not specified)");
            printUsage (System.out);
            return;
        }
        if (requestFile.isDirectory()){
            invokeMultiple(integrationWSDL, jcaFile, requestFile, outputFile);
        }
        else {
            // A single request file takes the same path as a directory, as a one-element array.
            final File[] requestFiles = new File[] {requestFile};
            invokeMultiple(integrationWSDL, jcaFile, outputFile, requestFiles);
        }
    }

    private static boolean validateArgs(final String[] args) {
        // lets do very basic checks here
		if (args[0].trim().length() < 1) {
			System.out.println("WSDL File not valid " + args[0]);
			return false;
		}
		if (args[1].trim().length() < 1) {
			// The message names the WSDL file, though this argument is the JCA file.
			System.out.println("WSDL File not valid " + args[1]);
			return false;
		}
		if (args[2].trim().length() < 1) {
			// The message names the WSDL file, though this argument is the request file or
			// directory.
			System.out.println("WSDL File not valid " + args[2]);
			return false;
		}
        return true;
    }

    private static void invokeMultiple(final File integrationWSDL, final File jcaFile, 
                                       final File requestFile, final File outputFile) throws Exception {
        File[] requestFiles =
            requestFile.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String file) {
                    // Only names ending in ".xml" are picked; the match is case-sensitive, so
                    // "a.XML" is skipped.
                    return file.endsWith(".xml");
                }
            });
        invokeMultiple(integrationWSDL, jcaFile, outputFile, requestFiles);
    }

    private static void invokeMultiple(final File integrationWSDL, final File jcaFile, 
                                       final File outputFile, final File[] requestFiles) throws Exception {
        final RuntimeDriver driver = new RuntimeDriver();
        // Each request is invoked on its own, and a response or error is written before the next
        // one starts. Exceptions other than RemoteApplicationException stop the loop.
        for (final File request : requestFiles){
            String outputFileName = request.getName();
            // The last ".xml" is cut from the name to form the output base, e.g. "order.xml" gives
            // "order", which becomes "order-response.xml" or "order-error.xml".
            final int extensionIndex = outputFileName.lastIndexOf(".xml");
            if (extensionIndex >= 0) {
                outputFileName = outputFileName.substring(0, extensionIndex);
            }
            try {
                CloudMessage message = driver.invokeTargetOperation(integrationWSDL, jcaFile, request);
                saveOutputMessage(message, outputFile, outputFileName, true);
            }catch (RemoteApplicationException e){
                saveOutputMessage(e.getApplicationMessage(), outputFile, outputFileName, false);
            }
        }
    }

    private static void saveOutputMessage(final CloudMessage message, final File outputFile, 
                                          final String fileBase, 
                                          final boolean success) throws Exception {
        File xmlFile = null; String path=null;
        if (outputFile!=null && outputFile.isDirectory()){
            if (success) {
                path =CommonUtils.getValidString(fileBase + "-response.xml");
                xmlFile = new File(outputFile, path);
            }
            else {
                path = CommonUtils.getValidString(fileBase + "-error.xml");
                xmlFile = new File(outputFile, path);
            }
        }
        else if (outputFile != null) {
            // With a single output file, every message overwrites it, because the stream is opened
            // without append.
            xmlFile = outputFile;
        }
        if (xmlFile!=null){
            try (OutputStream os = new FileOutputStream(xmlFile)){
                printXML(message.getMessagePayloadAsDocument(), os);
            }
        }
        else {
            printXML(message.getMessagePayloadAsDocument(), System.out);
        }
    }
    /**
     * Writes the Document to the OutputStream.
     * @param doc
     * @param os
     * @throws Exception
     */
    private static void printXML(final Document doc, final OutputStream os ) throws Exception{
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The document is transformed into a string first and then written as bytes in the
        // transformer's output encoding, the same one named in the XML encoding declaration.
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
        // Closing the StringWriter only ends the buffer; the caller's stream is not closed here.
        try (Writer wrt = result.getWriter()){
            String xmlString = wrt.toString();
            os.write(xmlString.getBytes(transformer.getOutputProperty(OutputKeys.ENCODING)));
        }
    }
}
