/*
 * Static helpers used by the REST adapter runtime to turn HTTP request and response data into
 * operation-wrapped XML messages and to work out the endpoint, namespaces and HTTP client for an
 * outbound call. The two wrap methods move the payload under a root named after the target
 * operation. They then append header, query, template and attachment sections whose namespaces
 * come from helpers that switch between fixed and target-namespace-derived values depending on the
 * SDK version. Other helpers parse and rebuild form and query strings, classify media types,
 * filter mapper-supplied headers and build Jersey clients. Shared state is limited to loggers,
 * constants and one system property read at class load.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.CloudURLConnectionClientHandler;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.api.util.RESTNamespaceAdviser;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.ContextPropagationLoggingServiceImpl;
import oracle.cloud.connector.impl.HTTPHeaderBuilder;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.RESTFaultGenerator;
import oracle.cloud.connector.impl.RESTMessageSecurityHandler;
import oracle.cloud.connector.impl.RTNetworkUtil;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;
import oracle.dms.context.ExecutionContext;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.BaseSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaWalker;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SequenceSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.schema.SchemaImpl;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class RESTUtil {
    /**
     * Shared java.util.logging logger for the fine, info, warning and severe messages written by
     * the static helpers below.
     */
    private static Logger logger =
        Logger.getLogger("oracle.soa.adapter.cloud");
    /**
     * Base namespace for query, template and header field elements; getNSForQueryAndHeaderElements
     * appends a per-connection suffix to it when dynamic namespaces are supported.
     */
    public static final String ORACLE_TYPES_NS =
        "http://xml.oracle.com/types";
    /**
     * Base namespace for attachment fields in the non-claim-check layout, extended with the same
     * per-connection suffix by getNSForAttachmentElements.
     */
    public static final String ORACLE_ATTACHMENT_TYPE_OLD_NS =
        "http://oracle.com/attachmentType";
    /**
     * Namespace used for every element inside the claim-check attachment block, with no
     * per-connection suffix added.
     */
    public static final String ORACLE_ATTACHMENT_TYPE_NS =
        "http://xmlns.oracle.com/cloud/ics/attachment/v1/types";

    /**
     * Prefix the integration WSDL's target namespace is expected to start with; the dynamic
     * namespace helpers cut this many characters off the target namespace to get the
     * per-connection suffix.
     */
    public static final String NS_ROOT = "http://xmlns.oracle.com/cloud/adapter/";

    /**
     * Pattern matching OIC flow URLs, used to pick out the version part so an ICS style
     * version can be converted to the OIC format.
     */
    private static final Pattern OIC_URI_PATTERN = Pattern.compile("([Hh][Tt][Tt][Pp][Ss]?:\\/\\/.*?\\/ic\\/api\\/integration\\/v1\\/flows\\/rest)\\/(.*?)\\/(.*?)\\/(.*)", Pattern.DOTALL);

    /**
     * Read once when the class loads; isJersey2Enabled only checks whether it is set, so any
     * value, even an empty one, turns Jersey 2 on.
     */
    private static final String isOnPremInstall = System.getProperty("cloud.cpi.agent.home");

    /**
     * Used only to test whether debug level is active, which is one of the two conditions for
     * adding the ECID-Context header.
     */
    private static CloudAdapterLoggingService ecidLogger = new ContextPropagationLoggingServiceImpl();
    
    /**
     * Suffix of a collocated connection URL that points at an OpenAPI document; getEndpointURI
     * strips it to get the service base.
     */
    private static final String METADATA_OPENAPI_URI = "/metadata/openapi";
    private static final String TRUE="true";
    
    /**
     * Turns a numeric status string into a Jersey status constant. A non-numeric string fails
     * inside parseInt, and a number with no matching constant (fromStatusCode returns null) is
     * reported with the same NumberFormatException type, so callers handle one exception for both
     * cases. Example: "404" yields NOT_FOUND, "999" throws.
     */
    public static ClientResponse.Status getErrorStatus(String status) throws Exception {
        ClientResponse.Status crs = ClientResponse.Status.fromStatusCode(Integer.parseInt(status));
        if (crs == null) {
            throw new NumberFormatException("Status code [" + status +
                                            "] is not a valid http " + 
                                            "status");
        }
        return crs;
    }


    /**
     * Drains the whole request body into memory in 1024-byte chunks and closes the stream
     * afterwards. A null stream gives an empty array; IO failures during reading or closing
     * propagate unchanged to the caller.
     */
    public static byte[] getBodyAsBytes(HttpServletRequest request) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        InputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            if (inputStream != null) {
                int bytesRead = -1;
                // The loop ends when read returns -1 at end of stream; a zero-byte read also ends
                // it.
                while ((bytesRead = inputStream.read(b)) > 0) {
                    bos.write(b, 0, bytesRead);
                }
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException ex) {
                    throw ex;
                }
            }
        }
        return bos.toByteArray();
    }

    /**
     * Decodes an application/x-www-form-urlencoded string into a Jersey multivalued map using the
     * given charset. Example: "a=1&b&=x&a=2" gives a with values 1 and 2, and b as a name with no
     * value, while "=x" has an empty name and is dropped. A malformed escape makes URLDecoder
     * throw IllegalArgumentException, reported as a 400 WebApplicationException; an unknown
     * charset name surfaces as the declared IOException.
     */
    public static MultivaluedMap<String, String> parseURLEncodedData(String charsetName, String input) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(input, "&");
        MultivaluedMap<String, String> map = new MultivaluedMapImpl();
        try {
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int idx = token.indexOf('=');
                if (idx < 0) {
                    // A bare token with no '=' is kept as a name with a null value passed to the
                    // map.
                    map.add(URLDecoder.decode(token, charsetName), null);
                } else if (idx > 0) {
                    map.add(URLDecoder.decode(token.substring(0, idx), charsetName), 
                            URLDecoder.decode(token.substring(idx + 1), charsetName));
                }
            }
            return map;
        } catch (IllegalArgumentException ex) {
            throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
        }
    }
    
    /**
     * Same decoding as parseURLEncodedData but into a plain HashMap, whose value lists keep the
     * order in which repeated names appear while name order is not kept. Example: "a=1&b&a=2"
     * gives a=[1, 2] and b=[null]. formDataToString reverses this.
     */
    public static Map<String, List<String>> parseFormData(String charsetName, String input) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(input, "&");
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        try {
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int idx = token.indexOf('=');
                if (idx < 0) {
                    addToMap(map, URLDecoder.decode(token, charsetName), null);
                } else if (idx > 0) {
                    addToMap(map, URLDecoder.decode(token.substring(0, idx), charsetName), 
                            URLDecoder.decode(token.substring(idx + 1), charsetName));
                }
            }
            return map;
        } catch (IllegalArgumentException ex) {
            throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
        }
    }
    
    /**
     * Creates the LinkedList on first use of a name, so repeated names accumulate values instead
     * of overwriting each other.
     */
    private static void addToMap(Map<String, List<String>> map, String name, String value) {
        List<String> valueList = map.get(name);
        if (valueList == null) {
            valueList = new LinkedList<String>();
            map.put(name, valueList);
        }
        valueList.add(value);
    }
    
    /**
     * Writes '&' only between pairs, so the first pair in the builder has no leading separator.
     */
    private static void add(StringBuilder strBuilder, String key, String value) {
        if(strBuilder.length() > 0) {
            strBuilder.append("&");
        }
        strBuilder.append(key).append("=").append(value);
    }
    
    /**
     * Re-encodes a name-to-values map as a form string with one name=value pair per value.
     * Example: {"a b": ["1&2", "x"]} becomes "a+b=1%262&a+b=x". The name is encoded once before
     * its values; pair order follows the map's key iteration order, so a HashMap from
     * parseFormData does not keep the original order.
     */
    public static String formDataToString(Map<String, List<String>> map, String charsetName) throws IOException{
        StringBuilder strBuilder = new StringBuilder();
        Set<String> keys = map.keySet();
        Iterator<String> iterator = keys.iterator();
        while(iterator.hasNext()) {
            String name = iterator.next();
            List<String> values = map.get(name);
            name = URLEncoder.encode(name, charsetName);
            for(String value : values) {
                value = URLEncoder.encode(value, charsetName);
                add(strBuilder, name, value);
            }
        }
        return strBuilder.toString();
    }

    /**
     * Builds the XML message handed to the integration for an inbound REST request. The payload
     * element, if any, is moved into a new document under a root named after the target operation
     * in the WSDL target namespace plus "/types". Headers, query parameters, template parameters
     * and attachment descriptions are then appended in that order before the payload builder runs.
     * The returned message carries the same attachments, the merged message properties and the
     * diagnostic context.
     */
    public static CloudMessage wrapRestRequestWithinOperationNode(
                                                          RESTCloudMessage restCloudMessage,
                                                          CloudInvocationContext context) throws CloudInvocationException {    
        Object messagePayload =
            restCloudMessage.getMessagePayload();
        Element executeRequestElement = null;
        Definition iWSDL = context.getIntegrationWSDL();
        String namespace =
            iWSDL.getTargetNamespace() + "/types";
        Element messagePayloadElement = null;
        // A Document payload contributes its root element and an Element is used directly; any
        // other payload type, or null, leaves the new root empty.
        if(messagePayload instanceof Document){
            messagePayloadElement =
                    ((Document)messagePayload).getDocumentElement();
        }
        else if(messagePayload instanceof Element)
            messagePayloadElement =
                    (Element)messagePayload;
        XMLDocument document =
            new XMLDocument();
        if (messagePayloadElement == null) {
            executeRequestElement =
                    document.createElementNS(namespace,
                                             context.getTargetOperationName());
        } else {
            // adoptNode moves the element out of its original document so it can be appended here;
            // the source document no longer holds it afterwards.
            Node adoptedDetail =
                document.adoptNode(messagePayloadElement);
            executeRequestElement =
                    document.createElementNS(namespace,
                                             context.getTargetOperationName());
            executeRequestElement.appendChild(adoptedDetail);
        }
        document.appendChild(executeRequestElement);
        executeRequestElement =
                document.getDocumentElement();
        String addHeadersStr =
            (String)context.getCloudOperationProperties().get("HTTPHeadersAdded");
        // Only "true", in any letter case, turns header insertion on; a missing property leaves
        // headers out. Header fields use the request namespace for types rather than the root's
        // namespace.
        if ("true".equalsIgnoreCase(addHeadersStr)) {
            insertHeaders(executeRequestElement,
                         getRequestNSForTypes(context),
                          restCloudMessage.getHeaders(), context);
        }

        // add query and template parameters
        
        insertQueryParams(executeRequestElement, namespace, restCloudMessage.getQueryParameters(), context);
        insertTemplateParams(executeRequestElement, namespace, restCloudMessage.getTemplateParameters(), context);
        
        // Binary requests get no attachment descriptions. The claim-check flag picks the layout:
        // one attachments wrapper in ORACLE_ATTACHMENT_TYPE_NS, or bare attachment elements keyed
        // by attachmentKey.
        if (!isRequestBinary(context)) {
            if(CloudAdapterUtil.isClaimCheckFeatureEnabled(context)) {
                insertAttachmentAttributesForClaimCheck(executeRequestElement, namespace, restCloudMessage.getAttachments(), context);
            } else {
                insertAttachmentAttributes(executeRequestElement, namespace, restCloudMessage.getAttachments(), context);
                
            }
        }

        // The builder receives the root after the header, parameter and attachment sections are
        // already in place, together with the source message, the types namespace and the context.
        new ConnectivityRequestPayloadBuilder().insertWithin(executeRequestElement).from(restCloudMessage)
                                            .havingNamespace(namespace).using(context).now();
        
        CloudMessageFactory cloudMessageFactory =
            CloudMessageFactory.newInstance();
        CloudMessage newCloudMessage = cloudMessageFactory.createCloudMessage(executeRequestElement,restCloudMessage.getAttachments());
        // Incoming message properties are copied over; when the factory already created a property
        // map, entries with the same key take the incoming values.
        if (restCloudMessage.getMessageProperties() !=null) {
            if (newCloudMessage.getMessageProperties() == null) {
                newCloudMessage.setProperties(restCloudMessage.getMessageProperties());
            } else {
                newCloudMessage.getMessageProperties().putAll(restCloudMessage.getMessageProperties());
            }
        }
        // Copy the diagnostic context to the newly created CloudMessage.
        if(restCloudMessage.getDiagnosticContext()!=null) {
            newCloudMessage.setDiagnosticContext(restCloudMessage.getDiagnosticContext());
        }
        return newCloudMessage;
    }


    /**
     * Adds a TemplateParameters element holding one child per template parameter with the value as
     * text. Names become element names exactly as given, whereas query names go through
     * normalizedXMLName first. An empty map adds nothing; the container is in ns while each child
     * is in the query/header namespace.
     */
    private static void insertTemplateParams(Element element, String ns, Map<String, String> templateParams, CloudInvocationContext context) {
        if(templateParams.size() == 0) {
            return;
        }
        Element templateElement = element.getOwnerDocument().createElementNS(ns, "TemplateParameters");
        element.appendChild(templateElement);
        String elemNS = getNSForQueryAndHeaderElements(context);
        
        Iterator<String> iterator = templateParams.keySet().iterator();
        while(iterator.hasNext()) {
            String name = iterator.next();
            String value = templateParams.get(name);
            Document ownerDocument = templateElement.getOwnerDocument();
            Element queryFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              name);
            Text textNode =
                ownerDocument.createTextNode(value);
            queryFieldElement.appendChild(textNode);
            templateElement.appendChild(queryFieldElement);
        }
    }
    
    
    /**
     * Adds a QueryParameters element with one child per value, so a repeated name produces sibling
     * elements: a=1 and a=2 give two a children. Names are normalized into XML names before use;
     * an empty map adds no container at all.
     */
    private static void insertQueryParams(Element element, String ns, Map<String, List<String>> queryParams, CloudInvocationContext context) {
        if(queryParams.size() == 0) {
            return;
        }
        Element queryElement = element.getOwnerDocument().createElementNS(ns, "QueryParameters");
        element.appendChild(queryElement);
        String elemNS = getNSForQueryAndHeaderElements(context);
        
        Iterator<String> iterator = queryParams.keySet().iterator();
        while(iterator.hasNext()) {
            String name = iterator.next();
            List<String> values = queryParams.get(name);
            name = RESTTranslatorUtil.normalizedXMLName(name);
            for(String value : values) {
                Document ownerDocument = queryElement.getOwnerDocument();
                Element queryFieldElement =
                    ownerDocument.createElementNS(elemNS,
                                                  name);
                Text textNode =
                    ownerDocument.createTextNode(value);
                queryFieldElement.appendChild(textNode);
                queryElement.appendChild(queryFieldElement);
            }
        }
    }
    
    
    /**
     * Writes an HTTPHeaders section holding only headers that the integration schema declares for
     * the given namespace. A header listed in StandardHTTPHeaders goes under that element,
     * otherwise under CustomHTTPHeaders if listed there, and any other header is dropped. Matching
     * uses List.contains, so it is case-sensitive. Once any headers are passed, HTTPHeaders is
     * appended even if none of them matched.
     */
    private static void insertHeaders(Element element, String nameSpace, List<MessageHeader> headersList, CloudInvocationContext context) {
        
        // 1. get std/custom list of headers configured in schemas for the given namespace
        // 2. iterate through all headers in msg headers, figure out if it is std or custom header
        // 3. if it is a std header, then add them to std http headers list, if not to custom header lst
        

        if (headersList == null || headersList.size() == 0) {
            return;
        }
        
        Map<String, List<String>> reqHeaders = getListOfHeaders(nameSpace, context);
        List<String> standardHeaders = reqHeaders.get("Standard");
        List<String> customHeaders = reqHeaders.get("Custom");
        MultivaluedMap<String, String> stdHeaderToUse = new MultivaluedMapImpl();
        MultivaluedMap<String, String> custHeaderToUse = new MultivaluedMapImpl();

        for (MessageHeader msgHeader : headersList) {
            String name = msgHeader.getHeaderName();
            if (standardHeaders.contains(name)) {
                addToHeaderMap(stdHeaderToUse, msgHeader);
            } else
                if (customHeaders.contains(name)) {
                    addToHeaderMap(custHeaderToUse, msgHeader);

                }
        }


        // The container takes the root element's namespace, whereas the standard and custom
        // children and each header element use nameSpace.
        Element headersElement =
            element.getOwnerDocument().createElementNS(element.getNamespaceURI(),
                                                       "HTTPHeaders");
        element.appendChild(headersElement);

        if (stdHeaderToUse.size() > 0) {
            addHeader(stdHeaderToUse, headersElement, nameSpace,
                      "StandardHTTPHeaders");
        }


        if (custHeaderToUse.size() > 0) {
            addHeader(custHeaderToUse, headersElement, nameSpace,
                      "CustomHTTPHeaders");
        }
    }
    /**
     * A header value may be a single String or an ArrayList of strings; each list entry becomes a
     * separate value under the same name. Values of any other type are not added.
     */
    private static void addToHeaderMap(MultivaluedMap<String, String> headerMap,
                                       MessageHeader msgHeader) {
        if (msgHeader.getValue() instanceof String) {
            headerMap.add(msgHeader.getHeaderName(),
                          (String)msgHeader.getValue());
        } else if (msgHeader.getValue() instanceof ArrayList) {
            for (String value : (ArrayList<String>)msgHeader.getValue()) {
                headerMap.add(msgHeader.getHeaderName(),
                          value);
            }
        }
    }
    /**
     * Creates the headerNodeName element under headersElement and one child per value named after
     * the header, so a header with two values yields two sibling elements of the same name.
     */
    private static void addHeader(MultivaluedMap<String, String> headerMap,
                                  Element headersElement, String nameSpace,
                                  String headerNodeName) {     
        Document ownerDocument = headersElement.getOwnerDocument();
        Element headers = ownerDocument.createElementNS(nameSpace,
                                                        headerNodeName);
        headersElement.appendChild(headers);
        
        for (String headerKey : headerMap.keySet()) {
            Document owner = headers.getOwnerDocument();            
            
            for (String headerValue : headerMap.get(headerKey)) {
                Element header = owner.createElementNS(nameSpace, headerKey);
                Text textNode =
                    owner.createTextNode(headerValue);
                header.appendChild(textNode);
                headers.appendChild(header);
            }
        }
    }


    /**
     * Looks up the named complex type in nameSpace and adds the name attribute of every element
     * inside its sequence children to headerList. Only sequence children are read, and a type that
     * is not found leaves the list unchanged.
     */
    private static void populateHeaders(SchemaSchemaElement schemaElement,
                                        List<String> headerList,
                                        String nameSpace, String name) {

        BaseSchemaElement headerType =
            schemaElement.findType(new QName(nameSpace, name));
        if (headerType != null) {
            Iterator iter = headerType.getChildElements();
            while (iter.hasNext()) {
                BaseSchemaElement sequence =
                    (BaseSchemaElement)iter.next();
                if (sequence instanceof SequenceSchemaElement) {
                    Iterator seqIter =
                        sequence.getChildElements();
                    while (seqIter.hasNext()) {
                        BaseSchemaElement header =
                            (BaseSchemaElement)seqIter.next();
                        String headerName =
                            header.getElementAttrs().getNamedItem("name").getNodeValue();
                        headerList.add(headerName);
                    }

                }
            }
        }
    }

    
    /**
     * Collects header names declared in the integration WSDL's embedded schemas whose default
     * namespace equals nameSpace, ignoring case. A schema may arrive as a parsed schema element, a
     * SchemaImpl or an unknown extensibility element; the latter two are walked into the parsed
     * form first. The result holds the keys "Standard" and "Custom" in every case, with empty
     * lists when nothing matches, so callers can read both without null checks.
     */
    public static Map<String, List<String>> getListOfHeaders(String nameSpace, CloudInvocationContext context) {
        Map<String, List<String>> headersMap = new HashMap<String, List<String>>();
        List<String> standardHeaders = new ArrayList<String>();
        List<String> customHeaders = new ArrayList<String>();
        Definition iWSDL = context.getIntegrationWSDL();
        Types types = iWSDL.getTypes();
        List extensibilityElements = types.getExtensibilityElements();
        if (extensibilityElements != null &&
            extensibilityElements.size() > 0) {
            for (int i = 0; i < extensibilityElements.size(); i++) {
                SchemaSchemaElement schemaElement = null;
                if (extensibilityElements.get(i) instanceof SchemaSchemaElement) {
                    schemaElement =
                            (SchemaSchemaElement)extensibilityElements.get(i);
                } else if(extensibilityElements.get(i) instanceof SchemaImpl){
                    schemaElement =
                            SchemaWalker.walkSchema(((SchemaImpl)extensibilityElements.get(i)).getElement());
                } else if(extensibilityElements.get(i) instanceof UnknownExtensibilityElement){
                    schemaElement =
                            SchemaWalker.walkSchema(((UnknownExtensibilityElement)extensibilityElements.get(i)).getElement());
                }
                if (nameSpace.equalsIgnoreCase(schemaElement.getDefaultNamespace())) {
                    populateHeaders(schemaElement, standardHeaders, nameSpace,
                                    "StandardHTTPHeaders");
                    populateHeaders(schemaElement, customHeaders, nameSpace,
                                    "CustomHTTPHeaders");
                }
            }
        }
        headersMap.put("Standard", standardHeaders);
        headersMap.put("Custom", customHeaders);
        return headersMap;
    }

    /*
     * sample
     * <attachment>
            <attachmentKey>6df5d64b-4dff-4931-888b-9c4759221a1a</attachmentKey>
            <attachmentProperties>
            <contentId>cid:0A2DADE8E3DA533AD754E949F06277ED</contentId>
            <contentType>image/jpeg</contentType>
            <transferEncoding>binary</transferEncoding>
            <partName>image</partName>
            <contentDisposition></contentDisposition>
            <contentDescription></contentDescription>
            <characterSet></characterSet>
          </attachmentProperties>
        </attachment>
     */
    private static void insertAttachmentAttributes(Element element, String ns, Map<String, Attachment> attachments, CloudInvocationContext context) {
        // Adds one attachment element per map entry directly under the root in ns, each holding
        // the key and a fixed list of properties in the namespace from getNSForAttachmentElements,
        // in the shape of the sample above. A null or empty map adds nothing; entry order follows
        // the map's key order.
        if(attachments == null || attachments.size() == 0) {
            return;
        }
        String elemNS = getNSForAttachmentElements(context);
        Iterator<String> iterator = attachments.keySet().iterator();
        while(iterator.hasNext()) {
            Element attachmentElement = element.getOwnerDocument().createElementNS(ns, "attachment");
            element.appendChild(attachmentElement);
            
            String name = iterator.next();
            Attachment attachment =
                attachments.get(name);
            Element attachmentKeyFieldElement =
                attachmentElement.getOwnerDocument().createElementNS(elemNS, "attachmentKey");
            // The text is the attachment's own key from getAttachmentKey; the map key is only used
            // to look the attachment up.
            Text textNodeAttachmentKey = attachmentKeyFieldElement.getOwnerDocument().createTextNode(attachment.getAttachmentKey());
            attachmentKeyFieldElement.appendChild(textNodeAttachmentKey);
            attachmentElement.appendChild(attachmentKeyFieldElement);

            Element attachmentPropertyElement =
                attachmentElement.getOwnerDocument().createElementNS(elemNS, "attachmentProperties");
            Document ownerDocument = attachmentPropertyElement.getOwnerDocument();
            Element attachmentContentIdFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              "contentId");
            Text textNode =
                ownerDocument.createTextNode(attachment.getContentID());
            attachmentContentIdFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentIdFieldElement);
            
            Element attachmentContentTypeFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              "contentType");
            textNode =
                ownerDocument.createTextNode(attachment.getContentType());
            attachmentContentTypeFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentTypeFieldElement);
            
            Element attachmentTransferEncodingFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              "transferEncoding");
            textNode =
                ownerDocument.createTextNode(attachment.getTransferEncoding());
            attachmentTransferEncodingFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentTransferEncodingFieldElement);
            
            Element attachmentPartNameFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              "partName");
            textNode =
                ownerDocument.createTextNode(attachment.getPartName());
            attachmentPartNameFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentPartNameFieldElement);

            Element attachmentContentDispositionFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              "contentDisposition");
            textNode =
                ownerDocument.createTextNode(attachment.getContentDisposition());
            attachmentContentDispositionFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentDispositionFieldElement);
            
            Element attachmentContentDescriptionFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              "contentDescription");
            textNode =
                ownerDocument.createTextNode(attachment.getContentDescription());
            attachmentContentDescriptionFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentDescriptionFieldElement);
            
            Element attachmentCharacterSetFieldElement =
                ownerDocument.createElementNS(elemNS,
                                              "characterSet");
            textNode =
                ownerDocument.createTextNode(attachment.getCharacterSet());
            attachmentCharacterSetFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentCharacterSetFieldElement);

            attachmentElement.appendChild(attachmentPropertyElement);

        }
    }
    
    /**
     * Claim-check layout: all attachment elements sit inside one attachments element, and every
     * element below it uses ORACLE_ATTACHMENT_TYPE_NS. The key is written as attachmentReference,
     * and an extra fileInputHtmlFieldName field is filled from the attachment property of that
     * name. A null or empty map adds nothing.
     */
    private static void insertAttachmentAttributesForClaimCheck(Element element, String ns, Map<String, Attachment> attachments, CloudInvocationContext context) {
        if(attachments == null || attachments.size() == 0) {
            return;
        }
        Element attachmentsElement = element.getOwnerDocument().createElementNS(ns, "attachments");
        element.appendChild(attachmentsElement);
        Iterator<String> iterator = attachments.keySet().iterator();
        while(iterator.hasNext()) {
            Element attachmentElement = element.getOwnerDocument().createElementNS(ORACLE_ATTACHMENT_TYPE_NS, "attachment");
            attachmentsElement.appendChild(attachmentElement);
            
            String name = iterator.next();
            Attachment attachment =
                attachments.get(name);
            Element attachmentKeyFieldElement =
                attachmentElement.getOwnerDocument().createElementNS(ORACLE_ATTACHMENT_TYPE_NS, "attachmentReference");
            Text textNodeAttachmentKey = attachmentKeyFieldElement.getOwnerDocument().createTextNode(attachment.getAttachmentKey());
            attachmentKeyFieldElement.appendChild(textNodeAttachmentKey);
            attachmentElement.appendChild(attachmentKeyFieldElement);

            Element attachmentPropertyElement =
                attachmentElement.getOwnerDocument().createElementNS(ORACLE_ATTACHMENT_TYPE_NS, "attachmentProperties");
            Document ownerDocument = attachmentPropertyElement.getOwnerDocument();
            Element attachmentContentIdFieldElement =
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,
                                              "contentId");
            Text textNode =
                ownerDocument.createTextNode(attachment.getContentID());
            attachmentContentIdFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentIdFieldElement);
            
            Element attachmentContentTypeFieldElement =
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,
                                              "contentType");
            textNode =
                ownerDocument.createTextNode(attachment.getContentType());
            attachmentContentTypeFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentTypeFieldElement);
            
            Element attachmentTransferEncodingFieldElement =
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,
                                              "transferEncoding");
            textNode =
                ownerDocument.createTextNode(attachment.getTransferEncoding());
            attachmentTransferEncodingFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentTransferEncodingFieldElement);
            
            Element attachmentPartNameFieldElement =
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,
                                              "partName");
            textNode =
                ownerDocument.createTextNode(attachment.getPartName());
            attachmentPartNameFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentPartNameFieldElement);

            Element attachmentContentDispositionFieldElement =
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,
                                              "contentDisposition");
            textNode =
                ownerDocument.createTextNode(attachment.getContentDisposition());
            attachmentContentDispositionFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentDispositionFieldElement);
            
            Element attachmentContentDescriptionFieldElement =
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,
                                              "contentDescription");
            textNode =
                ownerDocument.createTextNode(attachment.getContentDescription());
            attachmentContentDescriptionFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentContentDescriptionFieldElement);
            
            Element attachmentCharacterSetFieldElement =
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,
                                              "characterSet");
            textNode =
                ownerDocument.createTextNode(attachment.getCharacterSet());
            attachmentCharacterSetFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentCharacterSetFieldElement);
            
            Element attachmentHtmlFieldNameFieldElement = 
                ownerDocument.createElementNS(ORACLE_ATTACHMENT_TYPE_NS,"fileInputHtmlFieldName");
            String filHtmlFieldVal = attachment.getProperty("fileInputHtmlFieldName");
            textNode = ownerDocument.createTextNode(filHtmlFieldVal);
            attachmentHtmlFieldNameFieldElement.appendChild(textNode);
            attachmentPropertyElement.appendChild(attachmentHtmlFieldNameFieldElement);
            attachmentElement.appendChild(attachmentPropertyElement);
            
        }
    }
    
    /**
     * Response counterpart of wrapRestRequestWithinOperationNode, except that it rewrites the
     * given message in place. The payload moves under a root named operation name plus "Response",
     * and the message's payload and type become that root and XML. Headers use the response
     * namespace; no query or template parameters are added, and attachments only in the
     * claim-check layout for non-binary responses.
     */
    public static void wrapRestResponseWithinOperationNode(
                                                          RESTCloudMessage restCloudMessage,
                                                          CloudInvocationContext context) throws CloudInvocationException {    
        Object messagePayload =
            restCloudMessage.getMessagePayload();
        Element executeResponseElement = null;
        Definition iWSDL = context.getIntegrationWSDL();
        String namespace =
            iWSDL.getTargetNamespace() + "/types";
        Element messagePayloadElement = null;
        if(messagePayload instanceof Document){
            messagePayloadElement =
                    ((Document)messagePayload).getDocumentElement();
        }
        else if(messagePayload instanceof Element)
            messagePayloadElement =
                    (Element)messagePayload;
        
        XMLDocument document =
            new XMLDocument();
        if (messagePayloadElement == null) {
            executeResponseElement =
                    document.createElementNS(namespace,
                                             context.getTargetOperationName() +
                                             "Response");
        } else {
            Node adoptedDetail =
                document.adoptNode(messagePayloadElement);
            executeResponseElement =
                    document.createElementNS(namespace,
                                             context.getTargetOperationName() +
                                             "Response");
            executeResponseElement.appendChild(adoptedDetail);
        }
        document.appendChild(executeResponseElement);
        executeResponseElement =
                document.getDocumentElement();

        String addHeadersStr =
            (String)context.getCloudOperationProperties().get("HTTPHeadersAdded");
        if ("true".equalsIgnoreCase(addHeadersStr)) {
            insertHeaders(executeResponseElement,
                            getResponseNSForTypes(context),
                            restCloudMessage.getHeaders(), context);

        }
        // Set the attachment properties if claim check feature is enabled.
        if(CloudAdapterUtil.isClaimCheckFeatureEnabled(context) && !isResponseBinary(context)) {
            insertAttachmentAttributesForClaimCheck(executeResponseElement, namespace, restCloudMessage.getAttachments(), context);
        }
        
        new ConnectivityPayloadBuilder().insertWithin(executeResponseElement).from(restCloudMessage)
                                            .havingNamespace(namespace).using(context).now();
        // The old payload element is now a child of the new root, so replacing the payload keeps
        // its content.
        restCloudMessage.setMessagePayload(executeResponseElement);
        restCloudMessage.setPayloadMessageType(MessageType.XML);
    }

    /**
     * Copies a reader into a string one character at a time until read returns -1. The reader
     * itself is left open; closing the StringWriter does not clear what it has collected.
     */
    public static String readText(Reader reader) throws IOException {
        StringWriter w = new StringWriter();
        try {
            while (true) {
                int ch = reader.read();
                if (ch == -1)
                    break;
                w.write(ch);
            }
            return w.toString();
        } finally {
            w.close();
        }
    }

    public static MessageHeader buildHeader(String name, String value) {
        return CloudAdapterUtil.buildHeader(name,value);
    }
    

    /**
     * Returns the first header whose name equals headerName exactly, case-sensitive, or null when
     * none matches.
     */
    public static MessageHeader getMessageHeader(List<MessageHeader> headers, String headerName) {
        for(MessageHeader header : headers) {
            if(header.getHeaderName().equals(headerName)) {
                return header;
            }
        }
        return null;
    }
    

    public static MessageHeader getMessageHeader(CloudMessage cloudMessage, String headerName) {
        return getMessageHeader(cloudMessage.getHeaders(), headerName);
    }

    /**
     * Treats null, empty and whitespace-only strings alike; for example "  " counts as null here.
     */
    public static boolean isNull(String s) {
        return (s == null || s.trim().length() == 0);
    }
    
    /**
     * getElementsByTagName searches all descendants, so the parent check keeps only direct
     * children and skips nested elements with the same tag. Results keep document order.
     */
    public static List<Node> getChildElementsByTagName(Element parent, String name) {
        List<Node> nodes = new ArrayList<Node>();
        NodeList nl = parent.getElementsByTagName(name);
        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node item = nl.item(i);
                if (item.getParentNode() == parent) {
                    nodes.add(item);
                }
            }
        }
        
        return nodes;
    }
    
    /**
     * Maps each direct child element by node name in document order. When two children share a
     * name the later element replaces the earlier one, but the key keeps its first position in the
     * LinkedHashMap.
     */
    public static Map<String, Element> getChildElements(Element parent) {
        Map<String, Element> childElems = new LinkedHashMap<String, Element>();
        NodeList nl = parent.getChildNodes();
        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node item = nl.item(i);
                
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    childElems.put(item.getNodeName(), (Element)item);
                }
            }
        }
        
        return childElems;
    }
    
    
    /**
     * Base64-encodes the string's bytes in cst, or in the platform default charset when cst is
     * null. Blank input returns null rather than an empty encoding. Example: "hi" in UTF-8 gives
     * "aGk=".
     */
    public static String encodeBase64Binary(String str, Charset cst) {
        if (isNull(str)) {
            return null;
        }
        if (cst == null) {
            cst = Charset.defaultCharset();
        }
        byte[] bytes = str.getBytes(cst);
        return DatatypeConverter.printBase64Binary(bytes);
    }
    
    /**
     * Inverse of encodeBase64Binary: decodes the Base64 text and builds a string with cst or the
     * platform default. Blank input returns null; "aGk=" in UTF-8 gives "hi".
     */
    public static String decodeBase64Binary(String str, Charset cst) {
        if (isNull(str)) {
            return null;
        }
        if (cst == null) {
            cst = Charset.defaultCharset();
        }
        byte[] bytes = DatatypeConverter.parseBase64Binary(str);
        return new String(bytes, cst);
    }
    
    /**
     * Both variants delegate to ClientResponseHandler, this one for a Jersey 1 ClientResponse and
     * the next one for a JAX-RS Response.
     */
    public static String responseToString(ClientResponse response, String encoding,
                                          CloudAdapterLoggingService loggingService) 
    throws CloudInvocationException{
        return new ClientResponseHandler(response).getResponseAsString(loggingService, encoding);
    }
    
    public static String responseToStringJersey2(javax.ws.rs.core.Response response, String encoding, CloudAdapterLoggingService loggingService)
        throws CloudInvocationException {
        return new ClientResponseHandler(response).getResponseAsStringJersey2(loggingService, encoding);
    }
    
    /**
     * A response is processed only when it exists, its status is not 204 No Content, and the
     * operation configures a ResponseMediaType; missing any one of these gives false.
     */
    public static boolean doHandleResponse(ClientResponse response, CloudInvocationContext context) {
        boolean doHandle = true;
        if (response == null || response.getStatus() == javax.ws.rs.core.Response.Status.NO_CONTENT.getStatusCode()) {
            doHandle = false;
        }
        if (context.getCloudOperationProperties().get("ResponseMediaType") == null) {
            doHandle = false;
        }
        return doHandle;
    }
    
    /**
     * Header namespace for requests: when the SDK version in the context supports dynamic REST
     * namespaces it is the WSDL target namespace plus "/request/types", otherwise one fixed
     * namespace shared by all connections. getResponseNSForTypes mirrors this with
     * "/response/types".
     */
    public static String getRequestNSForTypes(CloudInvocationContext context) {

        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if (feature.supported(CloudAdapterSdkFeatureType.DYNAMIC_NAMESPACE_FOR_REST_ADAPTER,
                               CloudAdapterUtil.getSDKVersion(context))) {
            return getRequestNameSpace(context);
        } else {
            return "http://xml.oracle.com/request/types";
        }
    }

    public static String getResponseNSForTypes(CloudInvocationContext context) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if (feature.supported(CloudAdapterSdkFeatureType.DYNAMIC_NAMESPACE_FOR_REST_ADAPTER,
                               CloudAdapterUtil.getSDKVersion(context))) {
            return getResponseNameSpace(context);
        } else {
            return "http://xml.oracle.com/response/types";
        }
    }


    /**
     * Same gate as the one-argument version; a non-blank operation name gets its namespace from
     * RESTRuntimeNamespaceAdviser for that operation, while a blank name falls back to the
     * target-namespace form.
     */
    public static String getRequestNSForTypes(CloudInvocationContext context,
                                              String operationName) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if (feature.supported(CloudAdapterSdkFeatureType.DYNAMIC_NAMESPACE_FOR_REST_ADAPTER,
                               CloudAdapterUtil.getSDKVersion(context))) {
            if (CommonUtils.isNull(operationName)) {
                return getRequestNameSpace(context);
            } else {
                return getRequestNameSpace(context, operationName);
            }
        } else {
            return "http://xml.oracle.com/request/types";
        }
    }

    public static String getResponseNSForTypes(CloudInvocationContext context,
                                               String operationName) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if (feature.supported(CloudAdapterSdkFeatureType.DYNAMIC_NAMESPACE_FOR_REST_ADAPTER,
                               CloudAdapterUtil.getSDKVersion(context))) {
            if (CommonUtils.isNull(operationName)) {
                return getResponseNameSpace(context);
            } else {
                return getResponseNameSpace(context, operationName);
            }
        } else {
            return "http://xml.oracle.com/response/types";
        }
    }

    /**
     * A binary request is never treated as multipart. Otherwise the test is a case-sensitive
     * prefix check on RequestMediaType, so "multipart/form-data" matches while
     * "Multipart/form-data" or a missing property does not.
     */
    public static boolean isRequestMultiPart(CloudInvocationContext context) {
        if(isRequestBinary(context)) return false;
        String requestMediaType =
                (String)context.getCloudOperationProperties().get("RequestMediaType");
        if (requestMediaType != null &&
            requestMediaType.startsWith("multipart"))
            return true;
        return false;
    }

    public static boolean isResponseMultiPart(CloudInvocationContext context) {
        if (isResponseBinary(context)) {
            return false;
        }
        String responseMediaType = (String)context.getCloudOperationProperties().get("ResponseMediaType");
        if (responseMediaType != null && responseMediaType.startsWith("multipart")){
            return true;
        }
        return false;
    }
    
    /**
     * Returns type/subtype without parameters, e.g. "application/json; charset=UTF-8" gives
     * "application/json". Non-string input and any parse failure return null.
     */
    public static String getBaseContentTypeValue(Object obj){
        try{
            if(!(obj instanceof java.lang.String))
                return null;
            String contentTypeValue = (String)obj;
            ContentType contentType = new ContentType(contentTypeValue);
            return contentType.getBaseType();
        }catch(Exception e){
            return null;
        }
    }
    
    /**
     * Compares only the primary type, so "multipart/mixed" gives true and "application/json"
     * false; any parse failure yields false.
     */
    public static boolean isMultipartContentType(String contentTypeValue){
        try{
            ContentType contentType = new ContentType(contentTypeValue);
            return contentType.getPrimaryType().equals("multipart");
        }catch(Exception e){
            return false;
        }
    }
    
   /**
    * Treats two content types as matching when both contain "json" or both contain "xml" anywhere.
    * "application/json" and "text/json" match, json against xml does not, and null on either side
    * gives false.
    */
   public static boolean equalsMutlipartPayloadContentType(String configured, String actual){
        if(configured==null||actual==null)
            return false;
        if(configured.indexOf("json")!= -1 &&actual.indexOf("json")!=-1)
            return true;
        if(configured.indexOf("xml")!= -1&&actual.indexOf("xml")!=-1)
            return true;
        return false;
    }
    
    /**
     * A multipartResponsePayloadType entry wins whenever its key is present, even with a null
     * value; otherwise ResponseMediaType is returned.
     */
    public static String getConfiguredResponseMediaType(CloudInvocationContext context){
        Map<String, String> operationProperties = context.getCloudOperationProperties();
        if(operationProperties.containsKey("multipartResponsePayloadType")){
            return operationProperties.get("multipartResponsePayloadType");
        }
        return operationProperties.get("ResponseMediaType");
    }

    public static boolean isResponseBinary(CloudInvocationContext context) {
        Map<String, String> operationProperties = context.getCloudOperationProperties();
        return isResponseBinary(operationProperties);
    }
    
    /**
     * Boolean.valueOf returns the shared Boolean.TRUE for "true" in any case, so the identity
     * check works: "TRUE" counts as binary, while "yes" or a missing entry does not.
     */
    public static boolean isResponseBinary(Map<String, String> operationProperties) {
        boolean isBinaryResponse = false;
        if(operationProperties.get("isResponseRawBytes") != null && Boolean.valueOf(operationProperties.get("isResponseRawBytes")) == Boolean.TRUE) {
            isBinaryResponse = true;
        }
        return isBinaryResponse;
    }
    
    /**
     * Unlike the context-based overload, this one does not rule out binary responses first; it
     * only prefix-tests ResponseMediaType.
     */
    public static boolean isResponseMultiPart(Map cloudOperationProps){
        String responseMediaType =
            (String)cloudOperationProps.get("ResponseMediaType");
        if (responseMediaType != null &&
            responseMediaType.startsWith("multipart"))
            return true;
        return false;
    }

    /**
     * True only when the context object equals Boolean.TRUE; a String "true" stored under that
     * name does not count.
     */
    public static boolean isSessionManagementFlow(CloudInvocationContext context) {
        boolean isSessionManagementFlow = false;
        if ((context.getContextObject("isSessionManagementFlow") != null) && 
            (Boolean.valueOf(context.getContextObject("isSessionManagementFlow").equals(Boolean.TRUE)))) {
            isSessionManagementFlow = true;
        }
        return isSessionManagementFlow;
    }
    
    /**
     * With dynamic namespaces the part of the WSDL target namespace after NS_ROOT is appended to
     * ORACLE_TYPES_NS: a target namespace of NS_ROOT + "conn/v1" gives ORACLE_TYPES_NS +
     * "/conn/v1". The target namespace must start with NS_ROOT, since that many leading characters
     * are cut off.
     */
    public static String getNSForQueryAndHeaderElements(CloudInvocationContext context) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if (feature.supported(CloudAdapterSdkFeatureType.DYNAMIC_NAMESPACE_FOR_REST_ADAPTER,
                              CloudAdapterUtil.getSDKVersion(context))) {
            String wsdlNS = context.getIntegrationWSDL().getTargetNamespace();
            String dynPart = wsdlNS.substring(NS_ROOT.length());
            return ORACLE_TYPES_NS + "/" + dynPart;
        } else {
            return ORACLE_TYPES_NS;
        }
    }
    /**
     * Same derivation for attachment fields, appending the suffix to ORACLE_ATTACHMENT_TYPE_OLD_NS
     * instead.
     */
    public static String getNSForAttachmentElements(CloudInvocationContext context) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if (feature.supported(CloudAdapterSdkFeatureType.DYNAMIC_NAMESPACE_FOR_REST_ADAPTER,
                              CloudAdapterUtil.getSDKVersion(context))) {
            String wsdlNS = context.getIntegrationWSDL().getTargetNamespace();
            String dynPart = wsdlNS.substring(NS_ROOT.length());
            return ORACLE_ATTACHMENT_TYPE_OLD_NS + "/" + dynPart;
        } else {
            return ORACLE_ATTACHMENT_TYPE_OLD_NS;
        }
    }

    private static String getRequestNameSpace(CloudInvocationContext context) {
        String ns =
            context.getIntegrationWSDL().getTargetNamespace();
        return ns + "/request/types";
    }

    private static String getResponseNameSpace(CloudInvocationContext context) {
        String ns =
            context.getIntegrationWSDL().getTargetNamespace();
        return ns + "/response/types";
    }

    /**
     * Asks the runtime namespace adviser for the request header namespace of one operation; the
     * response variant below asks for the response header namespace.
     */
    private static String getRequestNameSpace(CloudInvocationContext context,
                                              String operationName) {
        RESTNamespaceAdviser namespaceAdviser =
            RESTRuntimeNamespaceAdviser.getInstance(context);
        return namespaceAdviser.getHttpRequestHeaderNamespaceUri(operationName);
    }

    private static String getResponseNameSpace(CloudInvocationContext context,
                                               String operationName) {
        RESTNamespaceAdviser namespaceAdviser =
            RESTRuntimeNamespaceAdviser.getInstance(context);
        return namespaceAdviser.getHttpResponseHeaderNamespaceUri(operationName);
    }
    

    /**
     * Same Boolean.TRUE identity test as isResponseBinary, applied to the isRequestRawBytes
     * property.
     */
    public static boolean isRequestBinary(Map<String, String> operationProperties) {
        boolean isBinaryRequest = false;
        if(operationProperties.get("isRequestRawBytes") != null && Boolean.valueOf(operationProperties.get("isRequestRawBytes")) == Boolean.TRUE) {
            isBinaryRequest = true;
        }
        return isBinaryRequest;
    }

    public static boolean isRequestBinary(CloudInvocationContext context) {
        Map<String, String> operationProperties = context.getCloudOperationProperties();
        return isRequestBinary(operationProperties);
    }
    
    /**
     * Instantiates the connection factory whose class name is in the
     * CloudConnectorConnectionFactory connection property, using its no-argument constructor. A
     * null context, missing properties, a missing key or a blank class name all end in
     * IllegalStateException; class loading and instantiation errors propagate as thrown.
     */
    public static CloudApplicationConnectionFactory getRuntimeAdapterConnectionFactory(CloudInvocationContext context) throws Exception {

        if (context == null) {
            throw new IllegalStateException("Cloud Invocation context is null. Cannot retrieve RuntimeConnectionFactory.");
        }

        context.getLoggingService().logDebug("Obtaining RuntimeAdapterConnectionFactory.");
        Map cloudConnectionProperties = context.getCloudConnectionProperties();
        if (cloudConnectionProperties == null) {
            context.getLoggingService().logError("Cloud Invocation context doesn't have connection properties. Cannot retrieve RuntimeConnectionFactory.");
            throw new IllegalStateException("Cloud Invocation context doesn't have connection properties. Cannot retrieve RuntimeConnectionFactory.");
        }
        CloudApplicationConnectionFactory factory = null;
        String runtimeConnFactory = null;
        if (cloudConnectionProperties.containsKey("CloudConnectorConnectionFactory")) {
            runtimeConnFactory =
                    (String)cloudConnectionProperties.get("CloudConnectorConnectionFactory");
            if(!RESTUtil.isNull(runtimeConnFactory)){
                factory = (CloudApplicationConnectionFactory)Class.forName(runtimeConnFactory).newInstance();
            }
            else{
                context.getLoggingService().logError("Severe: Missing runtime connection factory in jca.");
            }
        }
        // Reached with a null factory when the key is absent or its value blank; the message then
        // names that null or blank value.
        if (factory == null) {
            context.getLoggingService().logError("Error while obtaining RuntimeAdapterConnectionFactory.");
            throw new IllegalStateException("Connot find " +
                                            runtimeConnFactory);
        }

        return factory;
    }
    
    /**
     * Splits a raw query string on '&' outside double quotes, without URL-decoding. Example:
     * q="a&b"&x=1 yields q mapped to "a&b" with its quotes kept, and x mapped to 1. A later
     * duplicate name replaces the earlier value; an empty string gives an empty map.
     */
    public static Map<String, String> getQueryParamsAsMap(String queryString) {
        Map<String, String> result = new HashMap<String, String>();
        int start = 0;
        boolean inQuotes = false;
        for(int current=0; current < queryString.length(); current++) {
            if(queryString.charAt(current) == '"') {
                inQuotes = !inQuotes;
            }
            // The last character closes the final parameter whether or not the quotes are
            // balanced.
            boolean atLastChar = (current == queryString.length() - 1);
            if(atLastChar)  {
                addQueryParam(queryString.substring(start), result);
            } else if(queryString.charAt(current) == '&' && !inQuotes) {
                addQueryParam(queryString.substring(start, current), result);
                start = current + 1;
            }
        }
        return result;
    }
    
    /**
     * Splits at the first '=', so "a=b=c" maps a to "b=c"; a parameter with no '=' is rejected
     * with IllegalArgumentException.
     */
    private static void addQueryParam(String queryParam, Map<String, String> queryParamMap) {
        int index = -1;
        index = queryParam.indexOf('=');
        if(index != -1) {
            queryParamMap.put(queryParam.substring(0, index), queryParam.substring(index + 1));
        }
        else {
            throw new IllegalArgumentException("malformed query string. Incomplete QueryParameter key '" +
                                               queryParam + "', please check and try again.");
        }
    }
    
    /**
     * Copies the connection properties into a Properties object; since Properties is a Hashtable,
     * a null key or value makes putAll throw NullPointerException.
     */
    public static Properties getConnectionProperties(CloudInvocationContext context){
        Properties connProperties = new Properties();
        connProperties.putAll(context.getCloudConnectionProperties());
        return connProperties;
    }
    
    /**
     * Finds the headers the security configuration would add by running RESTMessageSecurityHandler
     * on an empty XML message and reading its headers back. Any failure is logged at WARNING and
     * whatever was collected so far, possibly nothing, is returned. A repeated header name keeps
     * the last value.
     */
    public static Map<String, Object> getSecurityHeaders(CloudInvocationContext context){
        Map<String, Object> headers = new HashMap<String, Object>();
        try{
            CloudMessage cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
            RESTCloudMessage emptyRESTCloudMessage = new RESTCloudMessage(cloudMessage);
            new RESTMessageSecurityHandler().addSecurityConfiguration(emptyRESTCloudMessage, context);
            List<MessageHeader> mHeaders = emptyRESTCloudMessage.getHeaders();
            for(MessageHeader header:mHeaders){
                headers.put(header.getHeaderName(), header.getValue());
            }
            return headers;
        }catch(Exception e){
            logger.log(Level.WARNING,"Caught exception while trying to determine security headers for "+ context.getCloudConnectionProperties().get("connectionUrl"), e);
            return headers;
        }
    }
    
    /**
     * Builds a new Jersey client for each call, with the set-method workaround on and connections
     * created from connectionProperties, then issues one request through RESTResourceBuilder with
     * the given parameters, headers and payload.
     */
    public static ClientResponse invokeHttpMethod(String connectionURI, String methodName,Properties connectionProperties,
                                           Map<String, List<String>> queryParameters,
                                           Map<String, String> templateParameters, Map<String, Object> headers, Object payload) 
    throws ClientHandlerException, URISyntaxException{
        DefaultClientConfig config = new DefaultClientConfig(); 
        config.getProperties().put("com.sun.jersey.client.property.httpUrlConnectionSetMethodWorkaround", true);
        Client client = getRestClient(connectionProperties, config);
        RESTResource restResource = new RESTResource(connectionURI, client);
        return new RESTResourceBuilder(restResource).build(methodName, queryParameters, templateParameters,headers, payload).request();
    }
    
    /**
     * True when connectionType names one of the endpoint types omd, raml, swagger or openapi; a
     * missing property or property map counts as an empty type and gives false.
     */
    public static boolean hasResourceDefinition(CloudInvocationContext context) {
    
        String connType = "";
        if (context.getCloudOperationProperties() != null) {
            if (context.getCloudOperationProperties().get("connectionType") != null){
                connType = (String)context.getCloudOperationProperties().get("connectionType");
            }
        }        
        return (RESTConstants.RESTEndpointType.omd.toString().equals(connType) ||
                RESTConstants.RESTEndpointType.raml.toString().equals(connType) ||
                RESTConstants.RESTEndpointType.swagger.toString().equals(connType)||
                RESTConstants.RESTEndpointType.openapi.toString().equals(connType));
    
    }
    
    /**
     * Resolves the endpoint URL in priority order: a value cached in the context, a valid
     * session's endpointURL, the collocated OpenAPI case, a URL parsed from a resource definition,
     * then connection URL plus resource URI. Only the definition-parser result is cached in the
     * context, so later calls on the same context return it at the first step.
     */
    public static String getEndpointURI(CloudInvocationContext context) throws CloudInvocationException{
        if(context.getContextObject("endpointURL") != null){
            return (String) context.getContextObject("endpointURL");
        }
        if ((context.getSession() != null) && (context.getSession().isValid()) && (context.getSession().getSessionProperty("endpointURL") != null)) {
            return (String)context.getSession().getSessionProperty("endpointURL");
        }
        Map connectionProperties = context.getCloudConnectionProperties();
        if (connectionProperties != null) {
            if (("true".equals(connectionProperties.get("isCollocated")))|| (oracle.tip.adapter.cloud.CloudAdapterUtil.isLocalAdapter(connectionProperties))) {
                Map operationProperties = context.getCloudOperationProperties();
                if (operationProperties != null) {
                    String endpointURL = (String)connectionProperties.get("connectionUrl");
                    String operationPath = (String)operationProperties.get("operationPath");
                    // For collocated or local connections whose URL ends in METADATA_OPENAPI_URI,
                    // that suffix is replaced by the operation path: "BASE/metadata/openapi" with
                    // "/orders" gives "BASE/orders". Other URLs fall through to the next steps.
                    if ((endpointURL != null && operationPath != null) && (endpointURL.endsWith(METADATA_OPENAPI_URI))) {
                        String endpointBaseURL =
                            endpointURL.substring(0, endpointURL.lastIndexOf(METADATA_OPENAPI_URI));
                        String collocatedEndpointPointUrl =
                            endpointBaseURL + operationPath;
                        logger.log(Level.FINE, "Endpoint to invoke local adapter:" +collocatedEndpointPointUrl);
                        return collocatedEndpointPointUrl;
                    }
                }
            }
        }
        if(hasResourceDefinition(context)){
            String connType =
                (String)context.getCloudOperationProperties().get("connectionType");
            logger.log(Level.FINE, "invoking metadata parser for:" +
                       connType);
            DefinitionMetadataParser parser =
                new DefinitionMetadataParser(connType, context);
            try{
                String endpointUrl = parser.getEndpointUrl();
                context.setContextObject("endpointURL", endpointUrl);
                return endpointUrl; 
            }catch(Exception e){
                // The connection URL is parsed only to report the failure; if it is malformed
                // itself, that parse error is the one raised.
                URL url =null;
                try {
                    url = new URL((String) context.getCloudConnectionProperties().get("connectionUrl"));
                } catch (MalformedURLException e1) {
                    throw RESTFaultGenerator.endpointResolutionException(e1,url, context);
                }
                logger.log(Level.SEVERE, "Exception determining endpoint URL for" + connType+ " Connection URL:"+ url.toString(), e);
                throw RESTFaultGenerator.endpointResolutionException(e,url, context);
            }
        }
        return getEndpointURIRestApi(context);
    }
    
    /**
     * Returns "" instead of null when operation properties or ResourceName are missing, so callers
     * can test the result with isNull.
     */
    public static String getResourceName(CloudInvocationContext context) {
        if (context.getCloudOperationProperties() == null) {
            return "";
        }
        String resourceName =
            (String)context.getCloudOperationProperties().get("ResourceName");
        return resourceName != null ? resourceName : "";
    }


    /**
     * A non-blank ResourceName wins; otherwise ResourceURI is returned only when it starts with
     * "/", and null in every other case.
     */
    public static String getResourcePath(CloudInvocationContext context) {
        if (!CommonUtils.isNull(getResourceName(context))) {
            return getResourceName(context);


        } else {
            if (context != null &&
                context.getCloudOperationProperties() != null) {
                String resourceURI =
                    (String)context.getCloudOperationProperties().get("ResourceURI");
                if (!CommonUtils.isNull(resourceURI)) {
                    if (resourceURI.startsWith("/")) {
                        return resourceURI;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the connectionUrl connection property, or null when the context, the properties or
     * the value is missing, or the value is blank.
     */
    public static String getBaseURIPath(CloudInvocationContext context) {
        if (context != null &&
            context.getCloudConnectionProperties() != null) {
            String baseUriPath =
                (String)context.getCloudConnectionProperties().get("connectionUrl");
            if (!CommonUtils.isNull(baseUriPath)) {
                return baseUriPath;
            }
        }
        return null;
    }

    /**
     * Joins connectionUrl and ResourceURI after dropping one trailing slash from the base, so
     * "BASE/" and "/items" give "BASE/items". With no connection URL the resource URI is returned
     * alone.
     */
    public static String getEndpointURIRestApi(CloudInvocationContext context) {
        String baseURI = null;
        if(context!=null && context.getCloudConnectionProperties()!=null){
            baseURI = (String) context.getCloudConnectionProperties().get("connectionUrl");
        }
        if(baseURI!=null && baseURI.endsWith("/"))
            baseURI = baseURI.substring(0,baseURI.length()-1);
        String resourceURI = null;
        if(context!=null && context.getCloudOperationProperties()!=null){
            resourceURI = (String) context.getCloudOperationProperties().get("ResourceURI");
        }
        String endpointUrl = baseURI == null?resourceURI:baseURI+resourceURI;
        logger.log(Level.FINE,"REST API endpoint URL:"+ endpointUrl);
        return endpointUrl;
    }
    
    
    
    /**
     * Builds a Jersey client whose handler opens each connection through RTNetworkUtil with the
     * given properties, which the factory holds for every later request. A null config falls back
     * to getRestClient(Properties), which supplies a default config.
     */
    public static Client getRestClient(final Properties connectionProperties, ClientConfig config ){
        if (config == null) {
            return getRestClient(connectionProperties);
        } else {
            return new Client(new CloudURLConnectionClientHandler(new HttpURLConnectionFactory() {
                @Override
                public HttpURLConnection getHttpURLConnection(URL url) throws IOException {                     
                        return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url,connectionProperties);
                }
                }), config);
        }
    }
    
    public static Client getRestClient(final Properties connectionProperties){
        DefaultClientConfig config = new DefaultClientConfig(); 
        // The set-method workaround lets Jersey send methods such as PATCH that
        // HttpURLConnection.setRequestMethod rejects.
        config.getProperties().put("com.sun.jersey.client.property.httpUrlConnectionSetMethodWorkaround", true);
        return getRestClient(connectionProperties, config);
    }
    
    /**
     * Copies the map into Properties first, so the Hashtable rule against null keys and values
     * applies to this copy.
     */
    public static Client getRestClient(Map<String, Object> connectionProperties) {
        Properties props = new Properties();
        props.putAll(connectionProperties);
        return getRestClient(props);
    }
    
    /**
     * Same as the Properties version except that the map is copied first and the copy is what the
     * connection factory holds.
     */
    public static Client getRestClient(Map<String, Object> connectionProperties, ClientConfig config ) {
        Properties props = new Properties();
        props.putAll(connectionProperties);
        if (config == null) {
            return getRestClient(props);
        } else {
            return new Client(new CloudURLConnectionClientHandler(new HttpURLConnectionFactory() {
                @Override
                public HttpURLConnection getHttpURLConnection(URL url) throws IOException {                     
                        return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url,props);
                }
                }), config);
        }
    }
    
    
    /**
     * Picks from the mapper-set headers the few that may be sent, keyed by each header's own name;
     * names compare ignoring case. Accept and Content-Type are kept when non-blank, Content-Length
     * only when zero, Authorization only when allowAuthorizationHeader agrees. Every other header
     * is left out, and a message that is not a RESTCloudMessage gives an empty map.
     */
    public static Map<String, MessageHeader> getPriorityHeaders(CloudMessage message, CloudInvocationContext context){
        Map<String, MessageHeader> priorityHeaders = new HashMap<String, MessageHeader>();   
        if(message instanceof RESTCloudMessage){
            List<MessageHeader> hdrLst = ((RESTCloudMessage)message).getHeadersfromMapper();
            if(hdrLst!=null && !hdrLst.isEmpty()){
                Iterator<MessageHeader> messageHeaders = hdrLst.iterator();
                while(messageHeaders.hasNext()){
                    MessageHeader currentHeader = messageHeaders.next();
                    String headerName =  currentHeader.getHeaderName();
                    String headerVal = (String) currentHeader.getValue();
                    if(RESTConstants.Header.ACCEPT.getName().equalsIgnoreCase(headerName)){                    
                        if(!CommonUtils.isNull(headerVal))
                            priorityHeaders.put(headerName, currentHeader);                        
                        continue;
                    }
                    if(RESTConstants.Header.CONTENT_LENGTH.getName().equalsIgnoreCase(headerName)){                            
                        if(allowedContentLength(currentHeader))
                            priorityHeaders.put(headerName, currentHeader);                        
                        continue;
                    }
                    if(RESTConstants.Header.AUTHORIZATION.getName().equalsIgnoreCase(headerName)){
                        if(allowAuthorizationHeader(currentHeader, context)){
                            priorityHeaders.put(headerName, currentHeader);
                        }
                        continue;
                    }
                    if(RESTConstants.Header.CONTENT_TYPE.getName().equalsIgnoreCase(headerName) ){
                        if (!CommonUtils.isNull(headerVal) ){
                            priorityHeaders.put(headerName, currentHeader);   
                        }                     
                        continue;
                    }
                }
            }
        }
        return priorityHeaders;
    }
    
    /**
     * A blank value is refused. Otherwise the header is allowed when the SDK version that created
     * the integration supports mapper-supplied authorization, or else only when the connection's
     * securityPolicy is the NONE policy. Any exception, such as a non-string value, also refuses
     * it.
     */
    private static boolean allowAuthorizationHeader(MessageHeader currentHeader, CloudInvocationContext context){
        try{
            String val = (String) currentHeader.getValue();
            if(CommonUtils.isNull(val)){
                return false;
            }
            CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
            if (feature.supported(CloudAdapterSdkFeatureType.USE_AUTHORIZATION_FROM_MAPPER,
                                  CloudAdapterUtil.getSDKCreatedVersion(context))) {
                return true;
            }
            else {
                Map cloudConnectionProperties = context.getCloudConnectionProperties();
                String policyName = (String) cloudConnectionProperties.get("securityPolicy");
                if (SecurityPolicy.NONE.getID().equals(policyName)) {
                    return true;
                }
                else{
                    return false;
                }
            }           
        }catch(Exception e){
            return false;
        }
        
    }

    
    /**
     * Only a value that parses to zero passes: "0" and "00" are accepted, while "10", " 0" and
     * non-numeric text are rejected, since parseInt does not trim.
     */
    public static boolean allowedContentLength(MessageHeader currentHeader){
        try{
            String val = (String) currentHeader.getValue();
            int iVal = Integer.parseInt(val);
            return iVal==0;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Exact case-insensitive matches with or without one trailing slash, so "/metadata/x" does not
     * match; the swagger and openapi checks follow the same rule.
     */
    public static boolean isMetadataUri(String rel) {
        return "/metadata".equalsIgnoreCase(rel) ||
            "/metadata/".equalsIgnoreCase(rel);
    }

    public static boolean isSwaggerUri(String rel) {
        return "/metadata/swagger".equalsIgnoreCase(rel) ||
            "/metadata/swagger/".equalsIgnoreCase(rel);
    }
    
    public static boolean isOpenAPI(String rel) {
        return "/metadata/openapi".equalsIgnoreCase(rel) ||
            "/metadata/openapi/".equalsIgnoreCase(rel);
    }

    /**
     * Rewrites a flow URL whose version segment is in the "v"-prefixed form. Group 1 runs up to
     * flows/rest, group 2 is the next segment, group 3 the version segment and group 4 the rest:
     * ".../flows/rest/ORDERS/v01/items" has group 2 "ORDERS" and group 3 "v01". Only group 3 is
     * reformatted with getFormattedFlowVersion. Non-matching URLs, versions not starting with
     * lowercase "v", and any exception return the input unchanged.
     */
    public static String convertVersion(String targetUrl){
        String origUrl = targetUrl;
        try {
            Matcher m = OIC_URI_PATTERN.matcher(targetUrl);
            boolean found =
                m.find();
            StringBuilder sb = null;
            if (found) {
                logger.log(Level.INFO,
                          "An OIC style URL pattern is detected " + targetUrl);
                String version =
                    m.group(3);
                if (version.startsWith("v")) {
                    logger.log(Level.INFO,
                               "ICS style URL version detected in OIC. Updating the context root version to OIC format");
                    version =
                            CommonUtils.getFormattedFlowVersion(version);
                    sb =
                            new StringBuilder();
                    sb.append(m.group(1)).append("/").append(m.group(2)).append("/").append(version).append("/").append(m.group(4));
                    targetUrl =
                            sb.toString();
                    logger.log(Level.INFO,
                               "Updated targetURL from  " + origUrl + " to " +
                               targetUrl);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Could not convert IC URL",e);
            targetUrl = origUrl;
        }
        return targetUrl;
    }
    /**
     * Compares resource and request paths segment by segment from the end, stopping before the
     * resource's first segment, which is empty for a leading '/'. A differing segment is still
     * accepted when its formatted flow version equals the request segment. Example: "/A/v01"
     * against "/x/A/v01" compares v01 with v01 and A with A and returns true; extra leading
     * request segments are ignored.
     */
    public static boolean isValidResourceUriPostMigration(String resourceUri, String requestUri) {

        String[] resourceUriParts = resourceUri.split("/");
        String[] requestUriParts = requestUri.split("/");

        int count = 0;
        boolean status = true;
        for (int i = resourceUriParts.length - 1; i > 0; i--) {
            count++;
            if (!(resourceUriParts[i].equals(requestUriParts[requestUriParts.length - count]))) {
                String version = CommonUtils.getFormattedFlowVersion(resourceUriParts[i]);
                if (!(version.equals(requestUriParts[requestUriParts.length - count]))) {
                    status = false;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * True only for status codes in the 2xx family.
     */
    public static boolean isSuccessStatus(int statusCode) {
        return javax.ws.rs.core.Response.Status.Family.SUCCESSFUL == ClientResponse.Status.getFamilyByStatusCode(statusCode);
    }

    /**
     * When the cloud.cpi.agent.home system property was set at class load, Jersey 2 is on
     * regardless of flags; otherwise a feature flag decides, and any Throwable while checking it
     * is logged and leaves Jersey 2 off.
     */
    public static boolean isJersey2Enabled() {
        if (isOnPremInstall != null) {
            return true;
        }
        
        boolean isJersey2Enabled = false;
        try {
            isJersey2Enabled = CommonUtils.isFeatureEnabled("oic.adapters.rest.jersey2.migration");
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Caught exception while checking if feature oic.adapters.rest.jersey2.migration is enabled.", t);
        }
        return isJersey2Enabled;
    }
    
    /**
     * Reports where a class was loaded from as its code source location. A null class gives null;
     * any failure along the chain, such as a missing code source, is returned as a message string
     * rather than thrown.
     */
    public static String getClassLocation(Class clazz) {
        if(clazz == null) {
            return null;
        }
        
        try {
            ProtectionDomain protectionDomain = clazz.getProtectionDomain();
            CodeSource codeSource = protectionDomain.getCodeSource();
            URL location = codeSource.getLocation();
            return location.toString();
        } catch (Throwable e) {
            return clazz.getName() + " Not found. Message " + e.getMessage();
        }
    }

    /**
     * Adds an ECID-Context header carrying the current execution context's value when debug
     * logging is on or the propagation feature flag is enabled. The header is added on every
     * qualifying call, with no check for one already present.
     */
    public static void addEcidHeaderIfConfigured(CloudMessage message, CloudAdapterLoggingService loggerService) {
        if(shouldAddEcidToHeaders(loggerService)) {
            HTTPHeaderBuilder hb = new HTTPHeaderBuilder();
            hb.setName("ECID-Context");
            ExecutionContext ctx = ExecutionContext.get();
            hb.addValue(ctx.getECID());
            logDebug("RESTEndpoint adding header: ECID-Context, value: " + ctx.getECID(), loggerService);
            message.addMessageHeader(hb.build());
        }

    }
    
    private static boolean shouldAddEcidToHeaders(CloudAdapterLoggingService loggerService) {
        logDebug("shouldAddEcidToHeaders: " + ecidLogger.isLevel(CloudAdapterLoggingService.Level.DEBUG), loggerService);
        // The debug-level test runs first, so the feature flag lookup is skipped whenever debug is
        // active.
        return ((ecidLogger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) || CommonUtils.isFeatureEnabled("oic.adapter.rest.propagate.ecid.context"));
    }
    
    /**
     * Uses the supplied logging service with the message in brackets; with none, it logs at FINE
     * to a separate java.util.logging logger.
     */
    private static void logDebug(String message, CloudAdapterLoggingService loggerService) {
        if (loggerService != null) {
            loggerService.logDebug("[" + message + "]");
        } else {
            Logger logger = Logger.getLogger("oracle.soa.adapter");
            logger.log(Level.FINE, message);
        }

    }
    /**
     * Checks every path segment written entirely as {name} against the template map and throws
     * IllegalArgumentException when that name is missing or its value blank. Example:
     * "/orders/{id}" with id set to "" throws, while a segment such as "{id}.json" is not checked
     * since it does not end with "}". A blank endpoint skips the check.
     */
    public static void validateTemplateParams(String endpointURI, Map<String, String> templateParameters) {
        if(!CommonUtils.isNull(endpointURI)) {
            String[] tkns = endpointURI.split("/");
            for(String tkn : tkns) {
                if(tkn.startsWith("{") && tkn.endsWith("}")) {
                    tkn = tkn.substring(1, tkn.length()-1);
                    if(templateParameters.containsKey(tkn) && !CommonUtils.isNull(templateParameters.get(tkn))) {
                        continue;
                    } else {
                        throw new IllegalArgumentException("Template parameter [" + tkn + "] is required and cannot have a null or empty value.");
                    }
                }
            }
        }
    }
}
