/*
 * Converts REST message payloads between XML DOM nodes and other media types, mostly JSON, using
 * the schema element picked by QName. translateMessageFromXML and translateMessageToXML follow the
 * same path: find the XSDElement with getXsdElement, get a RESTTranslator from
 * RESTTranslatorFactory for that element and media type, fill a TranslationContext from the
 * invocation context and message, then translate. Each writes the result back into the same
 * CloudMessage and sets its payload message type. Empty payloads are handled before any
 * translation: they either produce a literal {} JSON body or an empty XML element, as message
 * properties and the schema element allow. Every translation failure is logged and rethrown as
 * CloudInvocationException.
 */
package oracle.cloud.connector.impl.rest.translator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.xml.namespace.QName;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudAdapterLoggingService.Level;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTCustomMediaType;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;
import oracle.tip.pc.services.translation.framework.TranslationContext;
import oracle.tip.pc.services.translation.util.IOUtils;
import oracle.tip.pc.services.translation.xlators.json.JsonXmlNormalizer;
import oracle.tip.pc.services.translation.xlators.json.util.JsonUtil;
import oracle.tip.pc.services.translation.xlators.json.util.SchemaUtil;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class <code>RESTTranslatorUtil</code> has the util methods for translation
 *
 */
public class RESTTranslatorUtil {

    /**
     * Default and upper limit for the circular-dependency depth that goes into the translation
     * context. It is kept as a String because it is stored as a property value, and it is parsed
     * to an int only for comparison.
     */
    public static final String CIRCULAR_DEPENDENCY_DEPTH_THRESHOLD = "10";

    /**
     * Key looked up in the message properties; when its value parses as true and the target media
     * type is JSON, an empty or missing result is replaced with a {} body.
     */
    public static final String ENFORCE_EMPTY_JSON = "inboundEnforceEmptyJson";

    /**
     * Translates the {@code Node} obtained from the {@code CloudMessage} into a object with  {@code targetMediaType}
     * @param schema {@code XMLSchema} of the payload
     * @param message {@code CloudMessage}
     * @param targetMediaType the MediaType desired
     * @throws CloudInvocationException Exception while translation happens from Schema
     */
    public static void translateMessageFromXML(XMLSchema schema,
                                               CloudMessage message,
                                               MediaType targetMediaType,
                                               QName elementQName,
                                               CloudInvocationContext context)
                                        throws CloudInvocationException {
        // The payload is read before any checks so that it can be logged. Below, it must be null,
        // an empty Document or a Node; any other type fails at the Node cast on the encode call
        // and is reported as CloudInvocationException.
        Object messagePayload = message.getMessagePayload();
        CloudAdapterLoggingService loggingService = null;
        if (context != null) {
           loggingService = context.getLoggingService();
        }
        // The context's logging service is used when there is one. Otherwise, or when the context
        // is null, as in the four-argument overload, a default service is created, so
        // loggingService is never null below.
        if (loggingService == null) {
            loggingService = new DefaultLoggingServiceImpl();
        }
        if (loggingService.isLevel(Level.DEBUG)) {
            if (messagePayload instanceof Node) {
                loggingService.logDebug("[RESTTranslatorUtil] translateMessageFromXML called for payload [" +
                        CloudAdapterUtil.getDomAsString((Node) messagePayload, "UTF-8", true) + "]");
            } else {
                loggingService.logDebug("[RESTTranslatorUtil] translateMessageFromXML called for non-Documenent payload ["+messagePayload+"]");
            }
        }

        // A null payload, or a Document with no root element, is treated as empty. This check runs
        // before the schema null check, so an empty payload with no schema still returns normally,
        // carrying {} only when enforcement applies.
        if (messagePayload == null || (messagePayload instanceof Document && ((Document) messagePayload).getDocumentElement() == null) ) {
            if (loggingService.isLevel(Level.DEBUG)) {
                loggingService.logDebug("[RESTTranslatorUtil] translateMessageFromXML messagePayload element is null, returning");
            }
            checkAndGenerateEmptyJson(message,targetMediaType,context);
            return;
        }


        // The schema is needed only after the empty case, because getXsdElement dereferences it.
        if (schema == null) {
            throw new CloudInvocationException("Exception while translating request message. XMLSchema is null.");
        }
        // Property setup order: depth threshold first, then the optional XML-to-JSON filter, then
        // the nillable flag; the jsonTopLevelArray property is added later inside the try, once
        // the operation properties are resolved.
        TranslationContext tContext = new TranslationContext();
        addDepthThresholdPropertyToTranslationContext(tContext,context);
        if (context != null && context.getContextObject("xmlToJsonFilter") != null){
            if (loggingService.isLevel(Level.DEBUG)) {
                loggingService.logDebug("[RESTTranslatorUtil] setting XML JSON FILTER");
            }
            tContext.setProperty("xmlToJsonFilter", context.getContextObject("xmlToJsonFilter"));
        }
        if (CloudAdapterUtil.isXsiNillableFeatureEnabled(context)){
        	if (loggingService.isLevel(Level.DEBUG)) {
                loggingService.logDebug("[RESTTranslatorUtil] Xsi:nillable supported");
            }
        	tContext.setProperty("isNillableSupported", "true");
        }

        // This lookup is outside the try, so a missing element surfaces as getXsdElement's own
        // CloudInvocationException and is not wrapped a second time.
        XSDElement rootElement =getXsdElement(schema,elementQName);
        try {
            // Obtain the translator associated with the root element and the media type.
            RESTTranslator translator = RESTTranslatorFactory.getTranslator(rootElement, targetMediaType);
            if (loggingService.isLevel(Level.DEBUG)) {
                loggingService.logDebug("[RESTTranslatorUtil]  received translator ["+translator+"] for media-type "+targetMediaType);
            }
            // Operation properties decide the jsonTopLevelArray setting for this element, so they
            // must be added before encodeXML reads the context.
            addTranslationPropertiesToTranslationContext(tContext,elementQName,getCloudOperationProperties(message,context));
            Object resData = translator.encodeXML((Node) messagePayload, tContext);
            if (loggingService.isLevel(Level.DEBUG)) {
                loggingService.logDebug("[RESTTranslatorUtil]  received encoded result from XML ["+resData+"]");
            }
            // Post-processing runs only for byte output from a root element with no children, for
            // example a simple-typed element. Here the encoder may return a quoted scalar such as
            // "{}" that must be unwrapped.
            if (resData != null && resData instanceof byte[] &&  !CommonUtils.elementHasChildren(rootElement)) {
                resData = postProcessJson((byte[]) resData);
            }
            // Enforcement is checked after post-processing, so a leaf result that postProcessJson
            // reduced to zero bytes is also replaced with {}.
            if (isEnforceJsonProperty(message,targetMediaType) && (resData == null ||
                    ( resData instanceof byte[] && ((byte[]) resData).length == 0))) {
                        resData = genereteEmptyJson();
                }

            // The payload is replaced before the message type is set. For media types that match
            // none of the branches below, the message keeps its earlier payload message type.
            message.setMessagePayload(resData);
            String mediaType = targetMediaType.toString();
            if (loggingService.isLevel(Level.DEBUG)) {
                loggingService.logDebug("[RESTTranslatorUtil] translateMessageFromXML media type = " + mediaType);
                if (resData instanceof byte[]) {
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageFromXML response message payload start *****");
                    loggingService.logDebug(new String((byte[]) resData));
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageFromXML response message payload end *****");
                }
                else if (resData instanceof java.util.Map) {
                    loggingService.logDebug("[RestAdapterMessageHandler] translateMessageFromXML response message payload start *****");
                    loggingService.logDebug(""+resData);
                    loggingService.logDebug("[RestAdapterMessageHandler] translateMessageFromXML response message payload end *****");
                }
                else if (resData instanceof Node) {
                    loggingService.logDebug("[RestAdapterMessageHandler] translateMessageFromXML xml response message payload start *****");
                    loggingService.logDebug(CloudAdapterUtil.getDomAsString((Node) resData, "UTF-8", true));
                    loggingService.logDebug("[RestAdapterMessageHandler] translateMessageFromXML xml response message payload end *****");
                }
                else {
                    loggingService.logDebug("[RestAdapterMessageHandler] translateMessageFromXML other response message payload start *****");
                    loggingService.logDebug(""+resData);
                    loggingService.logDebug("[RestAdapterMessageHandler] translateMessageFromXML other response message payload end *****");
                }
            }


            // Any media type whose string contains json or javascript is tagged JSON, for example
            // application/vnd.api+json. Form-urlencoded output is tagged MAP and RFC 822 output
            // STRING.
            if (mediaType.equals(MediaType.APPLICATION_JSON) || mediaType.indexOf("json") != -1||
                mediaType.indexOf("javascript") != -1) {
                message.setPayloadMessageType(MessageType.JSON);
            }
            else if (targetMediaType.equals(MediaType.APPLICATION_FORM_URLENCODED_TYPE)){
                message.setPayloadMessageType(MessageType.MAP);
            }else if(targetMediaType.equals(RESTCustomMediaType.MESSAGE_RFC822_TYPE)){
                message.setPayloadMessageType(MessageType.STRING);
            }
        } catch (Exception e) {
            loggingService.logError("[RESTTranslatorUtil] translateMessageFromXML failed", e);
            throw new CloudInvocationException(e);
        }
    }

    /**
     * Chooses which operation properties drive translation. A RESTCloudMessage with a non-blank
     * requested operation gets that operation's properties through the multi-resource facade.
     * Otherwise the context's own properties are used, and null is returned when there is no
     * context, which addTranslationPropertiesToTranslationContext accepts.
     */
    private static Map getCloudOperationProperties(CloudMessage message, CloudInvocationContext context){
        if (message instanceof RESTCloudMessage) {
            RESTCloudMessage restMessage = (RESTCloudMessage)message;
            String requestedOperation = restMessage.getRequestedOperation();
            if (!CommonUtils.isNull(requestedOperation)) {
                MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade = new MultiResourceCloudInvocationContextFacade(context);
                return cloudInvocationContextFacade.getRESTOperationProperties(requestedOperation);
            }
        }
        if (context != null) {
            return context.getCloudOperationProperties();
        }
        return null;
    }

    /**
     * Stores the allowed circular-dependency depth under the property key "-1", capped at
     * CIRCULAR_DEPENDENCY_DEPTH_THRESHOLD. For example, a context value of 25 or "25" becomes
     * "10", 4 stays "4", and a value of another type such as Long is ignored, leaving "10".
     */
    private static void addDepthThresholdPropertyToTranslationContext(
                                TranslationContext tContext, CloudInvocationContext context) {
        String depthAllowed = CIRCULAR_DEPENDENCY_DEPTH_THRESHOLD;
        if (context != null) {
            Object val = context.getContextObject("circularDependency");
            if (val != null) {
                if ( val instanceof Integer || val instanceof String) {
                    depthAllowed =  "" + val;
                    // Parsing is used only to compare against the cap. If the value does not
                    // parse, for example "abc", the raw string is kept, because the final
                    // setProperty writes whatever depthAllowed holds.
                    try {
                        int circularDepth =  Integer.parseInt(depthAllowed);
                        int defaultDep = Integer.parseInt(CIRCULAR_DEPENDENCY_DEPTH_THRESHOLD);
                        if (circularDepth > defaultDep) {
                            depthAllowed = CIRCULAR_DEPENDENCY_DEPTH_THRESHOLD;
                        }
                    } catch ( Exception e ) {
                        tContext.setProperty("-1", depthAllowed);
                    }
                }
            }
        }
        // This runs on every path, so the property is always present after the call, even with a
        // null context.
        tContext.setProperty("-1", depthAllowed);
    }

    /**
     * Unwraps JSON scalars that the encoder produced for childless elements. Payloads longer than
     * 6 bytes are returned untouched, since the three patterns checked are at most 6 bytes.
     * Examples: "{}" with quotes (4 bytes) becomes {}, "" (2 bytes) becomes zero bytes, and a
     * quoted escaped empty string (6 bytes) becomes "". Null, empty and other input is returned as
     * is.
     */
    private static byte[] postProcessJson(byte[] jsonData) {
        if (jsonData != null && jsonData.length != 0) {
            if(jsonData.length > 6) {
                return jsonData;
            }
            try {
                String json = new String(jsonData,"UTF-8").trim();
                if (json.equals("\"{}\"")) {
                    return "{}".getBytes();
                }
                else if (json.equals("\"\"")){
                    return "".getBytes();
                }
                else if (json.equals("\"\\\"\\\"\"")){
                    return "\"\"".getBytes();
                }else{
                    return jsonData;
                }
            }catch ( Exception e ) {
                return jsonData;
            }

        }
        return jsonData;
    }

    /**
     * Translates the {@code Node} obtained from the {@code CloudMessage} into a object with  {@code targetMediaType}
     * @param schema {@code XMLSchema} of the payload
     * @param message {@code CloudMessage}
     * @param targetMediaType the MediaType desired
     * @throws CloudInvocationException Exception while translation happens from Schema
     */
    public static void translateMessageFromXML(XMLSchema schema,
                                               CloudMessage message,
                                               MediaType targetMediaType,
                                               QName elementQName)
                                        throws CloudInvocationException {
        // The null context makes the main method use a default logging service, the default depth
        // threshold, and no filter or context-based nillable setting.
        translateMessageFromXML(schema,message,targetMediaType,elementQName,null);
    }

    /**
     * Resolves the schema element for a QName. It first tries a direct lookup of a global element
     * by namespace and local name. If that fails, it walks every schema node's global elements and
     * then their descendants, depth first, returning the first element whose QName matches. It
     * throws CloudInvocationException when nothing matches.
     */
    public static XSDElement getXsdElement(XMLSchema schema, QName elementQName) throws CloudInvocationException {
        CloudAdapterLoggingService loggingService = new DefaultLoggingServiceImpl();
        XSDElement element = schema.getElement(elementQName.getNamespaceURI(), elementQName.getLocalPart());
        if (element != null){
            return element;
        }else{
            Hashtable xmlSchemaNodeTable = schema.getXMLSchemaNodeTable();
            Set set = xmlSchemaNodeTable.keySet();
            try {
            for (Object key : set) {
                XMLSchemaNode xmlSchemaNode = (XMLSchemaNode) xmlSchemaNodeTable.get(key);
                XSDNode[] globalElementSet = xmlSchemaNode.getElementSet();
                for (XSDNode globalElement : globalElementSet) {
                    // A global element whose QName equals the one searched for is returned before
                    // its children are searched, so a top-level match wins over a nested one.
                    if (globalElement.getQName().equals(elementQName)) {
                        return (XSDElement) globalElement;
                    }
                    XSDNode[] elementSet = ((XSDElement) globalElement).getChildElements();
                    // A fresh visited set is made for each global element, so a QName seen under
                    // one global element can still be searched under the next.
                    HashSet<QName> traversedQName = new HashSet<QName>();
                    if (elementSet != null) {
                        element = searchElementRecursively(elementSet, elementQName, traversedQName);
                        if (element != null) {
                            return element;
                        }
                    }
                }
            }
            } catch (java.lang.StackOverflowError error) {
                    loggingService.logError("stack over flow occured for element" + elementQName + " this is due to recursive schema", error);
                    throw error;
            }
        }
        throw new CloudInvocationException("Could not find XMLElement for QName " + elementQName );
    }

    /**
     * Depth-first search of child elements. Each QName is added to traversedQName before
     * recursing, and nodes already in the set are skipped. This stops self-referencing element
     * definitions from looping forever, and it also means each QName's subtree is searched only
     * once per call. Nodes that are not XSDElements are skipped, and the method returns null when
     * nothing matches.
     */
    private static XSDElement searchElementRecursively(XSDNode[] elementSet, QName elementQName,HashSet<QName> traversedQName) {
        for(XSDNode xsdNode:elementSet){
            if (xsdNode instanceof XSDElement && !traversedQName.contains(xsdNode.getQName())){
                traversedQName.add(xsdNode.getQName());
                if (xsdNode.getQName().equals(elementQName)){
                    return (XSDElement) xsdNode;
                }
                XSDNode[] childElements = ((XSDElement) xsdNode).getChildElements();
                if (childElements != null){
                    XSDElement element = searchElementRecursively(childElements, elementQName,traversedQName);
                    if (element != null){
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Translates the payload obtained from the {@code CloudMessage} with {@code sourceMediaType} into a {@code Node}
     * @param schema {@code XMLSchema} of the payload
     * @param message {@code CloudMessage}
     * @param sourceMediaType the MediaType of the object in the message
     * @throws CloudInvocationException Exception while translation happens from Schema
     */
    public static void translateMessageToXML(XMLSchema schema,
                                             CloudMessage message,
                                             MediaType sourceMediaType,
                                             QName elementQName,
                                             CloudInvocationContext context)
                                      throws CloudInvocationException {
        // Logging here always uses the default service, even when a context is supplied.
        Element response = null;
        CloudAdapterLoggingService loggingService = new DefaultLoggingServiceImpl();

        try {
            Object restData = message.getMessagePayload();
            if (loggingService.isLevel(Level.DEBUG)) {
                if (restData instanceof byte[]) {
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageToXML called for payload [" + new String((byte[]) restData) + "]");
                }
                else {
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageToXML called for payload [" + restData + "]");
                }
            }
            // A null payload leaves the message unchanged, including its payload message type.
            if (restData == null) {
                return;
            }

            XSDElement rootElement = getXsdElement(schema, elementQName);
            // A blank JSON body for a root element with no children skips translation. The message
            // gets an empty namespace-qualified element and its type becomes XML. A non-blank
            // body, such as {}, still goes through the translator.
            if (message.getPayloadMessageType() == MessageType.JSON &&
                    restData instanceof byte[] &&
                    isEmptyJSON((byte[]) restData) &&
                    !CommonUtils.elementHasChildren(rootElement)) {
                if (loggingService.isLevel(Level.DEBUG)) {
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageToXML [" + rootElement.getName() +"] " +
                            "element definition does not  exist, translation will be skipped and an empty element will be returned");
                }
                Element emptyNode = createEmptyNode(elementQName);
                if (loggingService.isLevel(Level.DEBUG)) {
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageToXML payload element = [" +
                            CloudAdapterUtil.getDomAsString(emptyNode, "UTF-8", true));
                }
                message.setMessagePayload(emptyNode);
                message.setPayloadMessageType(MessageType.XML);
                return;
            }


            // The top-level array setting comes from the schema annotation. A jsonTopLevelArray
            // operation property in the context overrides it; for example, an annotation of
            // "false" with a property of "true" gives true.
            if(message.getPayloadMessageType() == MessageType.JSON && restData instanceof byte[]) {
                XMLSchemaNode schemaNode = schema.getSchemaByTargetNS(rootElement.getTargetNS());
                String isTopLevelArray = (String) SchemaUtil.getNXSDAnnotation(schemaNode,"jsonTopLevelArray");
                String jcaProperty = context != null ? (String) context.getCloudOperationProperties().get("jsonTopLevelArray") : null;
                if (context !=null && jcaProperty !=null){
                    isTopLevelArray = jcaProperty;
                }
                boolean isTopArray = Boolean.parseBoolean(isTopLevelArray);
                Reader reader = null;
                InputStream stream = null;
                Reader sampleDataReader = null;



                // When the schema does not expect a top-level array, the payload is scanned once
                // to warn if it actually is one. The result only triggers an info log; it does not
                // change how the translation runs.
                if (!isTopArray){
                    try {stream = new ByteArrayInputStream((byte[]) restData);
                         sampleDataReader = new InputStreamReader(stream);
                         reader = new BufferedReader(sampleDataReader);
                        boolean isJsonTopLevelArray = JsonUtil.containsTopLevelArray(reader);
                        if (isJsonTopLevelArray){
                            loggingService.logInfo("[RESTTranslatorUtil] " +
                                    "The json sample used in the adapter endpoint configuration doesn't match the" +
                                    "actual payload from the target service. Please review the endpoint configuration " +
                                    "and ensure that the actual payload is used in" +
                                    "the adapter configuration.");
                        }
                    }catch(Exception e){
                        loggingService.logDebug("[RESTTranslatorUtil] Error occured in toplevel array detection."+e.getMessage());
                    } finally {
                        // The bytes are wrapped in separate readers for the scan, so closing them
                        // here does not affect the byte array the translator uses below.
                        IOUtils.closeQuietly(new Closeable[]{sampleDataReader, stream, reader});
                    }

                }
            }

            // Obtain the translator associated with the root element and the media type.
            RESTTranslator translator = RESTTranslatorFactory.getTranslator(rootElement, sourceMediaType);
            // A JSON payload is expected to be byte[] here. Wrapping it in a stream replaces
            // restData, so the translator gets a fresh stream from the start of the data. A
            // payload that is not byte[] fails the cast and is reported by the ClassCastException
            // handler.
            if (message.getPayloadMessageType() == MessageType.JSON) {
                restData = new ByteArrayInputStream((byte[]) restData);
            }
            Node resDataNode = null;
            TranslationContext tContext = new TranslationContext();
            // The context properties must all be set before decodeXML: jsonTopLevelArray for this
            // element, whether non-schema elements are skipped, and whether control characters are
            // skipped.
            addTranslationPropertiesToTranslationContext(tContext,elementQName,getCloudOperationProperties(message,context));
            addSkipRecordPropertyTotranslationContext(tContext,context);
            addSkipControllCharacterTotranslationContext(tContext,message);
            resDataNode = translator.decodeXML(restData, tContext);
            if (loggingService.isLevel(Level.DEBUG)) {
                if (resDataNode != null) {
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageToXML payload element = [" +
                            CloudAdapterUtil.getDomAsString(resDataNode, "UTF-8", true));
                }
                else {
                    loggingService.logDebug("[RESTTranslatorUtil] translateMessageToXML payload element is null");
                }
            }

            // A null decode result is still stored, and the type is set to XML either way.
            message.setMessagePayload(resDataNode);
            message.setPayloadMessageType(MessageType.XML);
        } catch (ClassCastException e) {
            logPayloadAndMessageType(loggingService, message);
            loggingService
                    .logError("[RESTTranslatorUtil] "
                            + RESTResourceBundle
                                    .getString("rest.response.payload.source.message.type") + sourceMediaType);
            loggingService
                    .logError(
                            "[RESTTranslatorUtil] "
                                    + RESTResourceBundle
                                            .getString("rest.response.payload.message.type")
                                    + message.getPayloadMessageType().toString(), e);
            throw new CloudInvocationException(e);
        } catch (Exception e) {
            logPayloadAndMessageType(loggingService, message);
            loggingService.logError("[RESTTranslatorUtil] translateMessageToXML failed", e);
            throw new CloudInvocationException(e);
        }
    }

    /**
     * Logs the message type and, only when payload logging is allowed, an XML or JSON rendering of
     * the payload. Any exception while doing this, such as a payload that does not match its
     * declared type, is ignored, so error reporting cannot replace the exception being handled.
     */
    private static void logPayloadAndMessageType(CloudAdapterLoggingService loggingService, CloudMessage message) {
        MessageType messageType = message.getPayloadMessageType();
        Object payload = message.getMessagePayload();
        try {
            loggingService.logError("[RESTTranslatorUtil] translateMessageToXML. Message Payload Type : " + messageType.toString());
            if (CloudAdapterUtil.canLogPayload()) {
                if (messageType == MessageType.XML) {
                    loggingService
                            .logError("[RESTTranslatorUtil] translateMessageToXML. Message Payload : ["
                                    + CloudAdapterUtil.getDomAsString((Node) payload, "UTF-8", true) + "]");
                }
                else if (messageType == MessageType.JSON) {
                    loggingService.logError("[RESTTranslatorUtil] translateMessageToXML. Message Payload : [" + new String(
                            (byte[]) payload, "UTF-8") + "]");
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds a single element in a new Document and returns it as that document's root, so the
     * returned node has an owner document with this element as its only child.
     */
    private static Element createEmptyNode(QName elementQName) throws CloudInvocationException {
        Document document = CloudAdapterUtil.createNewDocument();
        Element element = document.createElementNS(elementQName.getNamespaceURI(), elementQName.getLocalPart());
        document.appendChild(element);
        return document.getDocumentElement();
    }

    /**
     * Finds out whether the passed JSON data is empty or not before any translation operation is attempted
     *
     * @param jsonAsBytes json data as bytes
     * @return a boolean value that indicates whether the JSON data passed is empty
     */
    private static boolean isEmptyJSON(byte[] jsonAsBytes) {
        if (jsonAsBytes == null || jsonAsBytes.length == 0) {
            return true;
        }
        if (jsonAsBytes.length > 2) {
            return false;
        }
        try {
            String jsonData = new String(jsonAsBytes, "UTF-8");
            jsonData = jsonData.trim();
            if (jsonData.trim().length() == 0) {
                return true;
            }else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Gets the normalized JSON name.
     *
     * @param nonXMLKey non-XML key that needs to be normalized for JSON to be integrated with XMLSchema
     * @return String the XML name after having the JSON name normalized
     * @throws IllegalArgumentException if null value is passed
     */
    public static String normalizedXMLName(String nonXMLKey ) throws IllegalArgumentException{
        // Delegates directly to the JSON/XML normalizer; denormalizedName performs the reverse
        // mapping.
        return JsonXmlNormalizer.normalizeJson(nonXMLKey);
    }

    /**
     * Gets the XML name normalized back to its original JSON name
     *
     * @param xmlKey XML key that needs to be normalized to the original JSON name
     * @return String the original JSON name for the normalized JSON
     * @throws IllegalArgumentException if null value is passed
     */
    public static String denormalizedName(String xmlKey) throws IllegalArgumentException{
        return JsonXmlNormalizer.deNormalizeXml(xmlKey);
    }

    /**
     * Copies the skip-control-characters flag as "true" or "false". The property is set only for
     * RESTCloudMessage instances; other messages leave it absent.
     */
    private static void addSkipControllCharacterTotranslationContext(TranslationContext tContext, CloudMessage message) {
        if (message instanceof RESTCloudMessage){
            RESTCloudMessage rMessage =(RESTCloudMessage)message;
            boolean skipControllChars = rMessage.getSkipControllChars();
            tContext.setProperty("skipControllCharacter", ""+skipControllChars);
        }
    }

    /**
     * Sets skipNonSchemaElement. It is "false" when there is no context or the SDK version of the
     * context does not support SKIP_SCHEMA_ELEMENT. Otherwise it defaults to "true" for a null or
     * unrecognized value type. A String maps through Boolean.valueOf, so "TRUE" becomes "true" and
     * "yes" becomes "false", and a Boolean is copied as is.
     */
    public static void addSkipRecordPropertyTotranslationContext(TranslationContext tContext, CloudInvocationContext context) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if(context != null && feature.supported(CloudAdapterSdkFeatureType.SKIP_SCHEMA_ELEMENT,CloudAdapterUtil.getSDKVersion(context))){
            Object val = context.getContextObject("skipNonSchemaElement");
            if(val == null){
                tContext.setProperty("skipNonSchemaElement", "true");
            }
            else if(val instanceof String){
                boolean skip = Boolean.valueOf("" + val);
                tContext.setProperty("skipNonSchemaElement", "" + skip);
            }
            else if(val instanceof Boolean){
                tContext.setProperty("skipNonSchemaElement", "" + val);
            }
            else{
                tContext.setProperty("skipNonSchemaElement", "true");
            }
        }
        else{
            tContext.setProperty("skipNonSchemaElement", "false");
        }
        
    }

    /**
     * Sets jsonTopLevelArray only when the element's local part matches the configured request or
     * response element name. The response check runs second, so when both names equal the same
     * local part, the response value is the one that stays.
     */
    private static void addTranslationPropertiesToTranslationContext(TranslationContext tContext,QName elementQName,
                                                                     Map cloudOperationProperties) {
        if (cloudOperationProperties != null) {
            if (cloudOperationProperties.get("requestJsonTopLevelArray") != null && elementQName != null) {
                if (elementQName.getLocalPart().equals(cloudOperationProperties.get("RequestElementName"))) {
                    tContext.setProperty("jsonTopLevelArray",
                                         cloudOperationProperties.get("requestJsonTopLevelArray"));
                }
            }


            if (cloudOperationProperties.get("responseJsonTopLevelArray") != null && elementQName != null) {
                if (elementQName.getLocalPart().equals(cloudOperationProperties.get("ResponseElementName"))) {
                    tContext.setProperty("jsonTopLevelArray",
                                         cloudOperationProperties.get("responseJsonTopLevelArray"));
                }
            }
       }

    }

    /**
     * When enforcement applies, an empty source payload still yields a {} body. The payload
     * message type is not changed here.
     */
    private static void checkAndGenerateEmptyJson(CloudMessage message,
                                                    MediaType targetMediaType,
                                                    CloudInvocationContext context) {
        if (isEnforceJsonProperty(message,targetMediaType)) {
            Object resData = genereteEmptyJson();
            message.setMessagePayload(resData);
        }
    }

    /**
     * Returns a new byte array each call, so callers can hold or change the result without sharing
     * it.
     */
    private static Object genereteEmptyJson() {
        return "{}".getBytes();
    }

    /**
     * Returns true only when the message property inboundEnforceEmptyJson parses as true
     * (case-insensitive) and the media type counts as JSON. A missing property, or missing message
     * properties, gives false.
     */
    private static boolean isEnforceJsonProperty(CloudMessage message,
            MediaType targetMediaType) {
        boolean enforceJson = false;

       if (message != null && message.getMessageProperties() != null) {
            String enforceEmptyJsonVal = (String)message.getMessageProperties().get(ENFORCE_EMPTY_JSON);
            boolean enforceEmptyJson = Boolean.parseBoolean(enforceEmptyJsonVal);
            if (isJsonMediaType(targetMediaType) && enforceEmptyJson) {
                enforceJson = true;
            }
        }
        return enforceJson;
    }

   /**
    * Returns true when the media type string contains json. Unlike the type-tagging step in
    * translateMessageFromXML, a javascript media type does not count here, and a null media type
    * gives false.
    */
   private static boolean isJsonMediaType(MediaType targetMediaType) {
       boolean isJsonType = false;
       if (targetMediaType != null) {
           String mediaType = targetMediaType.toString();
           if (mediaType.equals(MediaType.APPLICATION_JSON) || mediaType.indexOf("json") != -1) {
               isJsonType = true;
           }
       }


       return isJsonType;
   }
}
