/*
 * Static helpers for a REST connector configured with several verb-resource operations. They read
 * per-operation properties through MultiResourceCloudInvocationContextFacade and build the request
 * or response XMLSchema of the selected operation from the integration WSDL. Each schema is cached
 * by element namespace in maps stored on the invocation context as RequestSchemaMap and
 * ResponseSchemaMap. They also turn a proxy executeResponse payload into a RESTCloudMessage,
 * either by unwrapping its first child element or, for an AsyncResponse, by returning an empty
 * message with status 202.
 */
package oracle.cloud.connector.impl.rest.mvrp;

import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaWalker;
import oracle.j2ee.ws.wsdl.extensions.schema.SchemaImpl;
import oracle.tip.adapter.sa.impl.fw.ext.com.collaxa.cube.xml.xsd.xerces.WSDLSchemaManager;
import oracle.xml.jaxp.JXDocumentBuilderFactory;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds no state; every helper is static and works only on the context, message or WSDL passed to
 * it.
 */
public class MultiResourceUtil {
    public MultiResourceUtil() {
        super();
    }

    /**
     * Gets the XML schema from WSDL.
     * @param ns : name space
     * @param def: definition
     * @return XMLSchema : Schema
     */
    public static XMLSchema getXMLSchemaFromWSDL(String ns, Definition def) throws Exception {
        // Walks the WSDL types section and returns the first inline schema whose targetNamespace
        // equals ns exactly, or null when none matches.
        Types types = def.getTypes();
        List extensibilityElements = types.getExtensibilityElements();
        Element schemaElement = null;
        for (Object extensibilityElement : extensibilityElements) {
            // Three representations of an inline schema are accepted, and each is reduced to its
            // DOM element so one namespace check serves them all.
            if (extensibilityElement instanceof SchemaImpl) {
                SchemaImpl schemaImpl = (SchemaImpl)extensibilityElement;
                schemaElement = schemaImpl.getElement();
            } else if (extensibilityElement instanceof SchemaSchemaElement) {
                SchemaSchemaElement schemaSchemaElement = (SchemaSchemaElement)extensibilityElement;
                schemaElement = schemaSchemaElement.getDOMElement();
            } else if (extensibilityElement instanceof UnknownExtensibilityElement) {
                UnknownExtensibilityElement unknownExtElem = (UnknownExtensibilityElement)extensibilityElement;
                schemaElement = unknownExtElem.getElement();
            }

            if (matchingSchemaElement(ns, schemaElement)) {
                // The matching element is serialised to text and parsed again by XSDBuilder, so
                // only what is written inside that schema element is parsed from the string.
                String schemaAsString = CloudAdapterUtil.getElementAsString(schemaElement);
                return getXMLSchema(schemaAsString);
            }
        }
        return null;
    }

    private static XMLSchema getXMLSchemaFromDef(String ns,Definition def) throws Exception {
        // Used when no sample is configured: loads every schema of the WSDL, then builds the one
        // whose top-level location the manager maps to ns.
        WSDLSchemaManager wsdlSchemaManager = new WSDLSchemaManager(true);
        wsdlSchemaManager.loadAllSchemas(def);
        Map nsLocations = wsdlSchemaManager.getNSToTopLocation(); 
        EntityResolver entityResolver = wsdlSchemaManager.getXSDEntityResolver();
        XSDBuilder schemaBuilder = new XSDBuilder();
        schemaBuilder.setEntityResolver(entityResolver);
        String outputSchemaLocation  = (String)nsLocations.get(ns);
        // The manager's own entity resolver turns that location into the schema bytes, and the
        // same resolver is set on the builder for references met while building.
        InputSource inputSource = entityResolver.resolveEntity(null, outputSchemaLocation);
        return schemaBuilder.build(inputSource.getByteStream(), (URL)null);
    }

    /**
     * To match a specific element with given namespace
     * @param ns : namespace
     * @param schemaElem :  element
     * @return boolean
     */
    private static boolean matchingSchemaElement(String ns, Element schemaElem) {
        // A null element, which occurs when no recognised schema representation was found, never
        // matches; the namespace comparison is case-sensitive.
        return (schemaElem != null &&
                (ns.equals(schemaElem.getAttribute("targetNamespace"))));
    }

    /**
     * To convert the xmlschema from string to XMLSchema object
     * @param schemaString : schema as string
     * @return XMLSchema
     */
    private static XMLSchema getXMLSchema(String schemaString) throws Exception {
        StringReader reader = new StringReader(schemaString);
        InputSource is = new InputSource(reader);
        XSDBuilder schemaBuilder = new XSDBuilder();
        return schemaBuilder.build(is);
    }

    public static boolean isMultiResourceMessage(CloudMessage message) {
        // True only when the message is a RESTCloudMessage carrying a requested operation name.
        String operationName = getOperationName(message);
        if (!CommonUtils.isNull(operationName)) {
            return true;
        }
        return false;
    }


    public static boolean multipleVerbsResourcesConfigured(Map cloudOperationProps) {
        String ops = (String)cloudOperationProps.get("operations");
        if (CommonUtils.isNull(ops)) {
            return false;
        }
        // Example: "getA,postB" gives two names and returns true, while "getA" or "getA," gives
        // one and returns false.
        String [] split = ops.split(",");
        return split.length > 1;
    }

    public static String getOperationName(CloudMessage message) {
        if (message instanceof RESTCloudMessage) {
            RESTCloudMessage restCloudMessage = (RESTCloudMessage)message;
            return restCloudMessage.getRequestedOperation();
        }
        return null;
    }

    public static QName getRequestElementQName(String operationName,
                                               CloudInvocationContext ciContext) {
        // A new facade is built on each call, so the context's properties are read again every
        // time.
        MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade =
            new MultiResourceCloudInvocationContextFacade(ciContext);
        Map<String, String> restOperationProperties = cloudInvocationContextFacade.getRESTOperationProperties(operationName);
        String ns = restOperationProperties.get("RequestElementNS");
        String name = restOperationProperties.get("RequestElementName");
        // QName turns a null namespace into the empty namespace, but a null RequestElementName
        // makes the constructor throw.
        return new QName(ns, name);

    }


    public static QName getResponseElementQName(String operationName,
                                               CloudInvocationContext ciContext) {
        MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade =
            new MultiResourceCloudInvocationContextFacade(ciContext);
        Map<String, String> restOperationProperties = cloudInvocationContextFacade.getRESTOperationProperties(operationName);
        String ns = restOperationProperties.get("ResponseElementNS");
        String name = restOperationProperties.get("ResponseElementName");
        return new QName(ns, name);

    }

    public static XMLSchema getTargetInputSchema(CloudInvocationContext cloudInvocationContext, CloudMessage message) throws Exception {
        // The cast requires a RESTCloudMessage; other message types fail here.
        RESTCloudMessage restCloudMessage = (RESTCloudMessage)message;
        String opName = restCloudMessage.getRequestedOperation();
        MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade =
                     new MultiResourceCloudInvocationContextFacade(cloudInvocationContext);
        Map<String, String> restOperationProperties =
            cloudInvocationContextFacade.getRESTOperationProperties(opName);
        String requestElementNamespace =
            restOperationProperties.get("RequestElementNS");
        String requestSample = restOperationProperties.get("RequestSample");
        Definition proxyWSDL = cloudInvocationContext.getIntegrationWSDL();
        // The cache lives on the invocation context, so later calls with the same context reuse
        // schemas built earlier.
        Map<String, XMLSchema> schemaMap =
            (Map)cloudInvocationContext.getContextObject("RequestSchemaMap");
        XMLSchema schema = null;
        if (schemaMap != null) {
            // The cache is keyed only by namespace, so operations whose request elements share a
            // namespace share the first schema built for it.
            schema = schemaMap.get(requestElementNamespace);
            if (schema == null) {
                schema = getSchema(requestSample,requestElementNamespace, proxyWSDL);
                // A null result is stored too, but because get then returns null, the next call
                // builds the schema again.
                schemaMap.put(requestElementNamespace,schema);
            }
        } else {
            schemaMap = new HashMap<String, XMLSchema>();
            schema = getSchema(requestSample,requestElementNamespace, proxyWSDL);
            schemaMap.put(requestElementNamespace,schema);
            // The first call creates the map and registers it on the context; later calls add to
            // that same map in place.
            cloudInvocationContext.setContextObject("RequestSchemaMap", schemaMap);
        }
        
        return schema;
    
    }

    /**
     * Same steps as getTargetInputSchema, using the response element namespace and sample and the
     * separate ResponseSchemaMap cache.
     */
    public static XMLSchema getTargetOutputSchema(CloudInvocationContext cloudInvocationContext, CloudMessage message) throws Exception {
        RESTCloudMessage restCloudMessage = (RESTCloudMessage)message;
        String opName = restCloudMessage.getRequestedOperation();
        MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade =
                     new MultiResourceCloudInvocationContextFacade(cloudInvocationContext);
        Map<String, String> restOperationProperties =
            cloudInvocationContextFacade.getRESTOperationProperties(opName);
        String responseElementNamespace =
            restOperationProperties.get("ResponseElementNS");
        String responseSample = restOperationProperties.get("ResponseSample");
        Definition proxyWSDL = cloudInvocationContext.getIntegrationWSDL();
        Map<String, XMLSchema> schemaMap =
            (Map)cloudInvocationContext.getContextObject("ResponseSchemaMap");
        XMLSchema schema = null;
        if (schemaMap != null) {
            schema = schemaMap.get(responseElementNamespace);
            if (schema == null) {
                schema = getSchema(responseSample,responseElementNamespace, proxyWSDL);
                schemaMap.put(responseElementNamespace,schema);
            }
        } else {
            schemaMap = new HashMap<String, XMLSchema>();
            schema = getSchema(responseSample,responseElementNamespace, proxyWSDL);
            schemaMap.put(responseElementNamespace,schema);
            cloudInvocationContext.setContextObject("ResponseSchemaMap", schemaMap);
        }
        
        return schema;
    }
    
    private static XMLSchema getSchema(String responseSample, String responseElementNamespace, Definition proxyWSDL ) throws Exception {
        XMLSchema schema = null;
        // A non-null sample selects the schema written inline in the WSDL types section; with no
        // sample, the schema is resolved through the WSDL's schema locations.
        if (responseSample != null) {
            schema = getXMLSchemaFromWSDL(responseElementNamespace, proxyWSDL);
        } else {
            schema = getXMLSchemaFromDef(responseElementNamespace, proxyWSDL);
        }
        return schema;
    }

    public static SchemaSchemaElement getSchemaElement(String nameSpace, Definition iWSDL) {
       // Similar to getXMLSchemaFromWSDL but returns the parsed SchemaSchemaElement, and it
       // matches on the schema's default namespace ignoring case.
       Types types = iWSDL.getTypes();
       List extensibilityElements = types.getExtensibilityElements();
       if(extensibilityElements!=null && extensibilityElements.size() > 0){
           for(int i=0;i<extensibilityElements.size();i++){
               SchemaSchemaElement schemaElement = null;
               if (extensibilityElements.get(i) instanceof SchemaSchemaElement)
                   {
                       schemaElement = (SchemaSchemaElement)extensibilityElements.get(i);
                   }
               else if(extensibilityElements.get(i) instanceof SchemaImpl){
                       // SchemaImpl and unknown extensibility elements are converted by
                       // SchemaWalker from their DOM element, so every accepted form ends up as a
                       // SchemaSchemaElement.
                       schemaElement = SchemaWalker.walkSchema(
                                         ((SchemaImpl)extensibilityElements.get(i)).getElement());
                   }
               else if(extensibilityElements.get(i) instanceof UnknownExtensibilityElement){
                   schemaElement=SchemaWalker.walkSchema(
                       ((UnknownExtensibilityElement)extensibilityElements.get(i)).getElement());
               }
               // Returns the first match in list order; a null or empty extensibility list, or no
               // match, gives null.
               if(schemaElement!=null && nameSpace.equalsIgnoreCase(schemaElement.getDefaultNamespace())){
                       return schemaElement;
               }
           }
       }
       
       return null;

    }
    
    
    public static String getValue(String propertyName,String operationName,CloudInvocationContext cloudInvocationContext ) {
        
        MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade =
            new MultiResourceCloudInvocationContextFacade(cloudInvocationContext);
        Map<String, String> restOperationProperties =
                     cloudInvocationContextFacade.getRESTOperationProperties(operationName);
            // Null when the operation has no such property; propertyName is matched against the
            // key after the operation prefix is removed, or against a shared proxy key.
            return restOperationProperties.get(propertyName);
        
         
    }

    public static RESTCloudMessage getRestResponseMessage(CloudMessage cloudResponseMessage) throws Exception {
        RESTCloudMessage restResponseMessage = null;
        // Three outcomes: a payload that is not a proxy executeResponse is wrapped unchanged; an
        // executeResponse whose first child is AsyncResponse becomes an empty 202 message; any
        // other executeResponse is unwrapped first and then wrapped.
        if(isMultiResourceResponse(cloudResponseMessage)) {
            // The async check has to run before prepCloudResponseMessage, because unwrapping
            // replaces the payload whose first child it inspects.
            if(isAsyncResponse(cloudResponseMessage)) {
                restResponseMessage = emptyRESTCloudMessage();
            } else {
                prepCloudResponseMessage(cloudResponseMessage);             
                restResponseMessage = new RESTCloudMessage(cloudResponseMessage);  
            }
        }
        else {
            restResponseMessage = new RESTCloudMessage(cloudResponseMessage);
        }  
        return restResponseMessage;
    }

    /*
     * Unwraps the proxy response: the first child element of the payload's
     * root element becomes the root of the new message payload.
     */
    private static void prepCloudResponseMessage(CloudMessage cloudResponseMessage) throws Exception {
        // With no payload document, the message is left as it is.
        Document proxyDoc = cloudResponseMessage.getMessagePayloadAsDocument();
        if(proxyDoc!=null) {
            Element proxyRoot = proxyDoc.getDocumentElement();
            Element firstChildElement = getFirstChildElement(proxyRoot);
            // importNode makes a deep copy owned by the new document, which is what allows it to
            // be appended as that document's root.
            DocumentBuilderFactory dbf = new JXDocumentBuilderFactory(); 
            Document document = dbf.newDocumentBuilder().newDocument();
            // Import into a fresh document so the child becomes the document root. With no child
            // element (a void result) the payload is the fresh, empty document.
            if (firstChildElement != null) {
                Node node = document.importNode(firstChildElement,true);
                document.appendChild(node);
                cloudResponseMessage.setMessagePayload(document.getDocumentElement());
            } else {
                cloudResponseMessage.setMessagePayload(document);
            }
        }
    }

    private static Element getFirstChildElement(Element elem) throws Exception {
      // Returns the first child that is an Element, skipping text and comment nodes such as
      // whitespace, and does not look below direct children; null when there is none.
      if(elem.hasChildNodes()) {
        NodeList childNodes = elem.getChildNodes();
        for(int i=0;i<childNodes.getLength();i++) {
            if(childNodes.item(i) instanceof Element) {
                return (Element)childNodes.item(i);
            }
        }
      }
      return null;
    }

    private static boolean isAsyncResponse(CloudMessage cloudResponseMessage) throws Exception{
        Document messagePayloadAsDocument = cloudResponseMessage.getMessagePayloadAsDocument();
        if(messagePayloadAsDocument!=null) {
          Element proxyRoot = messagePayloadAsDocument.getDocumentElement(); 
          Element firstChildElement = getFirstChildElement(proxyRoot);
          if(firstChildElement!=null) {
              // Only the local name is compared, so an AsyncResponse child in any namespace
              // counts.
              return "AsyncResponse".equals(firstChildElement.getLocalName());
          }
        }
        return false;
    }
    
    private static boolean isMultiResourceResponse(CloudMessage cloudResponseMessage) throws Exception {
        Document messagePayloadAsDocument = cloudResponseMessage.getMessagePayloadAsDocument();
        if(messagePayloadAsDocument!=null) {
          Element proxyRoot = messagePayloadAsDocument.getDocumentElement();
          // Both the root's local name and its namespace URI must match the internal proxy types
          // namespace, so a root that is not namespace-aware, with a null local name, gives false.
          return ("executeResponse".equals(proxyRoot.getLocalName())) && 
                 ("http://xmlns.oracle.com/cloud/adapter/internal/commons/proxy/types".equals(proxyRoot.getNamespaceURI())); 
        }
        return false;
    }

    private static RESTCloudMessage emptyRESTCloudMessage() throws CloudInvocationException {
         // A new XML message with no payload set here.
         CloudMessage cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
         RESTCloudMessage emptyRESTCloudMessage =
             new RESTCloudMessage(cloudMessage);
         // 202 Accepted
         emptyRESTCloudMessage.setStatus(202);
         return emptyRESTCloudMessage;
    }

    public static boolean isResponseMultiPart(Map cloudOperationProperties) {
        String responseMediaType = (String) cloudOperationProperties.get("ResponseMediaType");
        // The prefix check is case-sensitive: "multipart/form-data" returns true, while a missing
        // value or "Multipart/mixed" returns false.
        if (responseMediaType != null && responseMediaType.startsWith("multipart")) {
            return true;
        }   
        return false;
    }
}
