/*
 * Turns failures of a REST call into a normalized APIInvocationError fault and writes it into the
 * outgoing message in the configured response media type. handleFaultMessage takes an XML fault
 * payload and either reuses an APIInvocationError element found inside it, filling in status,
 * title, type and detail, or builds a fault from a template. handleTranslationException and
 * handleUnknownError build a fault from an exception instead. Each path picks a fault schema, sets
 * the message payload and status, then calls RESTTranslatorUtil.translateMessageFromXML with a
 * QName made of the schema target namespace and getFaultName. Around that call an optional JSON
 * fault filter is stored under the context key xmlToJsonFilter and removed afterward.
 */
package oracle.cloud.connector.impl;

import com.sun.jersey.api.client.ClientResponse.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.api.util.RESTNamespaceAdviser;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudAdapterLoggingService.Level;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.HTTPErrorResolver.Reference;
import oracle.cloud.connector.impl.HTTPErrorResolver.Templates;
import oracle.cloud.connector.impl.rest.RESTRuntimeNamespaceAdviser;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceUtil;
import oracle.cloud.connector.impl.rest.translator.RESTJsonFaultFilter;
import oracle.cloud.connector.impl.rest.translator.RESTTranslationException;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.impl.util.rest.RESTHelper;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static oracle.cloud.connector.impl.HTTPErrorResolver.Client.getStatus;
import static oracle.cloud.connector.impl.rest.RESTUtil.buildHeader;

/**
 * Holds one RESTJsonFaultFilter per handler instance, reused for every fault handled through it.
 * The three handle methods return false whether or not translation succeeded, so the return value
 * cannot tell success from failure.
 */
public class RESTFaultHandler {


    /**
     * Substring searched for in the reason of an unmapped fault; when it is found anywhere in the
     * reason, the fault status becomes 400 instead of 500.
     */
    private static final String TRACKING_INITIALIZATION_FAILED_MESSAGE =
        "Tracking initialization failed";
    /**
     * Put into the context only for endpoints whose SDK version lacks
     * REMOVE_PREFIX_FROM_ERROR_RESPONSE; the same instance is reused across calls to this handler.
     */
    private RESTJsonFaultFilter jsonFaultFilter = new RESTJsonFaultFilter();

    /**
     * Normalizes a fault payload already held by the message and translates it into the response
     * format. Any exception, including a null schema or a translation failure, goes to
     * handleUnknownError, and the finally block removes the fault filter on every path. The result
     * is false in all cases.
     */
    public boolean handleFaultMessage(final CloudInvocationContext context, RESTCloudMessage message) throws Exception {
        try {

            CloudAdapterLoggingService loggingService = context.getLoggingService();
            //we received a fault from the rest ep that we cannot map. However we have
            //an exception fault message that is a well formed xml. 
            Document faultDocument = message.getMessagePayloadAsDocument();
            // Serialized once up front because both the error log here and the missing-element log
            // below reuse it; this happens even when no logging service is set.
            String faultAsString = CloudAdapterUtil.getDomAsString(faultDocument, "UTF-8", true);
            if (loggingService != null) {
            	loggingService.logError("[RESTFaultHandler] handleFaultMessage called with payload [" + faultAsString + "]");
            }
            // A null schema raises CloudInvocationException, which the catch below routes to
            // handleUnknownError; that method looks the same schema up again.
            XMLSchema schema = getRestFaultSchema(context, message);

            if ( schema == null ) {
                throw new CloudInvocationException("Exception while translating . Fault XMLSchema is null.");
            }

            //Check whether the fault already contains an APIInvocationError element.
            Element faultElem = faultDocument.getDocumentElement();
            Node restFaultNode = null;

            // getElementsByTagName searches the descendants of the root, not the root itself, and
            // only the first match in document order is used.
            NodeList nl = faultElem.getElementsByTagName("APIInvocationError");

            if (null != nl && nl.getLength() > 0) {
                Node restFault = nl.item(0);
                // Deep clone so the whole subtree, children included, is carried into the new
                // document built in the else branch without changing faultDocument.
                restFaultNode = restFault.cloneNode(true);                
            }

            if (null == restFaultNode) {
                //we have a rest exception but not a well formed REST fault. Log that
                if (loggingService != null && loggingService.isLevel(Level.ERROR)) {
                    loggingService.logError(
                        RESTResourceBundle.getString(
                            "rest.fault.element.missing", "APIInvocationError") +
                        "[" + faultAsString + "]");
                }

                // faultDocument is typed Document, so this resolves to the unmapped-fault
                // overload, which reads the children of the first detail element and sets the
                // message status to 500, or 400 for a tracking initialization failure.
                Document restFaultPayload = getRestFaultPayload(context, message, faultDocument, schema.getSchemaTargetNS());
                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                    String payload = CloudAdapterUtil.getDomAsString(restFaultPayload, "UTF-8", true);
                	loggingService.logDebug("[RESTFaultHandler] handleFaultMessage normalized fault is [" + payload + "]");
                } 

                // The payload is replaced before translation because translateMessageFromXML
                // receives the message and works from what it holds at that point.
                message.setMessagePayload(restFaultPayload);
                
                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                    schema.printSchema();
                }

                // The media type comes from ResponseMediaType in the operation properties,
                // defaulting to application/json; MediaType.valueOf throws on a malformed value,
                // which ends up in handleUnknownError.
                MediaType faultMediaType = MediaType.valueOf(getFaultMediaType(context, message));

                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                	loggingService.logDebug("[RESTFaultHandler] handleFaultMessage fault media type " + faultMediaType);
                }
                // Must run before the translation call so the filter is in the context during it;
                // the finally block of this method removes it again.
                setFaultFilter(context);
                

                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                	loggingService.logDebug("[RESTFaultHandler] handleFaultMessage calling translateMessageFromXML");
                }

                // Only the main type is compared, so any multipart subtype, for example
                // multipart/form-data, takes this branch.
                if (faultMediaType.getType().equals("multipart")) {
                    //Multipart faults are translated as XML
                    RESTTranslatorUtil.translateMessageFromXML(schema, message,
                                MediaType.APPLICATION_XML_TYPE,
                                new QName(schema.getSchemaTargetNS(), getFaultName(context)), context);

                    // The translated body is XML here, so a Content-Type header of application/xml
                    // is added to match it.
                    HTTPHeaderBuilder headerbuilder = new HTTPHeaderBuilder();
                    headerbuilder.setName("Content-Type");
                    //based on the body being XML always set the media type to XML
                    headerbuilder.addValue(MediaType.APPLICATION_XML);
                    MessageHeader header = headerbuilder.build();                   
                    message.addMessageHeader(header);
                } else {
                    RESTTranslatorUtil.translateMessageFromXML(schema, message, faultMediaType,
                                new QName(schema.getSchemaTargetNS(), getFaultName(context)), context);

                }
            }else 
                {
                // importNode is needed because restFaultNode still belongs to the incoming fault's
                // document; a DOM node cannot be appended to a different document directly.
                XMLDocument restFaultPayload = new XMLDocument();
                Node importedNode = restFaultPayload.importNode(restFaultNode, true);
                restFaultPayload.appendChild(importedNode);

                // Fills in errorCode, detail, title and type and sets the message status before
                // the payload is logged and stored.
                resolveFaultStatus(restFaultPayload, message);

                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                    String payload = CloudAdapterUtil.getDomAsString(restFaultPayload, "UTF-8", true);
                	loggingService.logDebug("[RESTFaultHandler] handleFaultMessage normalized fault is [" + payload + "]");
                } 

                message.setMessagePayload(restFaultPayload);

                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                    schema.printSchema();
                }

                MediaType faultMediaType = MediaType.valueOf(getFaultMediaType(context, message));

                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                	loggingService.logDebug("[RESTFaultHandler] handleFaultMessage fault media type " + faultMediaType);
                }
                setFaultFilter(context);
       
                if (loggingService != null && loggingService.isLevel(Level.DEBUG)) {
                	loggingService.logDebug("[RESTFaultHandler] handleFaultMessage calling translateMessageFromXML");
                }

                RESTTranslatorUtil.translateMessageFromXML(schema, message, faultMediaType,
                            new QName(schema.getSchemaTargetNS(), getFaultName(context)), context);

                
            }

        } catch (Exception e) {
            // Covers failures anywhere above, including translation; handleUnknownError writes its
            // own fault or, if that also fails, the exception message as the payload.
            handleUnknownError(context, message, e);
            //we return false since we already addressed the error.
            return false;
        } finally {
            // Runs on both the success and the error path; it checks the same SDK feature as
            // setFaultFilter, so it only clears what that method set.
            clearFaultFilter(context);            
        }
       
        return false;
    }

    /**
     * Chooses the schema used to translate a fault. Multi-resource messages read it from the
     * integration WSDL by the fault namespace of the requested operation; otherwise the context
     * map faultSchemas is used, falling back to the bundled RestFault.xsd when the map is absent
     * or empty. A non-empty map without an APIInvocationError entry yields null, which the callers
     * handle in different ways.
     */
    private XMLSchema getRestFaultSchema(CloudInvocationContext context, RESTCloudMessage message) throws Exception {
        CloudAdapterLoggingService loggingService = context.getLoggingService();

        if (MultiResourceUtil.isMultiResourceMessage(message)) {

            String requestedOperation = message.getRequestedOperation();
            RESTNamespaceAdviser namespaceAdviser = RESTRuntimeNamespaceAdviser.getInstance(context);
            String faultNamespaceUri = namespaceAdviser.getFaultNamespaceUri(requestedOperation);

            return MultiResourceUtil.getXMLSchemaFromWSDL(faultNamespaceUri, context.getIntegrationWSDL());

        }
        XMLSchema schema = null;


        // Unchecked cast: the context object is expected to map fault names to schemas, and only
        // the APIInvocationError key is read from it.
        @SuppressWarnings("unchecked")
        Map<String, XMLSchema> faultSchemas = (Map<String, XMLSchema>) context.getContextObject("faultSchemas");

        if (faultSchemas == null || faultSchemas.size() == 0) {
            //the REST endpoint was not modeled with fault mappings
            //use the RestFault.xsd schema instead.

            //provide a log warning:
            String fltStr = RESTResourceBundle.getString("rest.faults.not.implemented.msg");
            if (loggingService != null && loggingService.isLevel(Level.WARNING)) {
                loggingService.logWarning("The configured REST endpoint doesn\'t have fault schemas. " +
                                          "It is recommended that the integration is remodeleted to have fault mappings." +
                                          fltStr);
            }

            // The leading slash makes the path absolute on the classpath of RESTHelper's class;
            // try-with-resources closes the stream once the schema is built, and a missing
            // resource raises CloudApplicationAdapterException.
            try (InputStream resourceAsStream =
                RESTHelper.class.getResourceAsStream("/META-INF/rest/RestFault.xsd")) {
                if (resourceAsStream == null) {
                    throw new CloudApplicationAdapterException("RestFault schema not found. Handle Unknown Error.");
                }
                InputSource inputSource = new InputSource(resourceAsStream);
                //convert the InputSource to an XMLSchema

                XSDBuilder schemaBuilder = new XSDBuilder();

                schema = (XMLSchema) schemaBuilder.build(inputSource);

            }
        } else {
            //The fault schemas are defined use them
            schema = faultSchemas.get("APIInvocationError");
        }
        return schema;
    }

    /**
     * Normalizes the top-level fields of an APIInvocationError fault in place and sets the message
     * status. errorDetails is resolved first; then errorCode, detail, title and type are checked
     * against childElems, a map taken before any insertion, and each missing one is inserted as
     * the first child. Because every insert goes to the front, a fault lacking all four ends up
     * with type, title, detail, errorCode ahead of its existing children.
     */
    private void resolveFaultStatus(XMLDocument restFaultPayload, RESTCloudMessage restMessage) throws IOException {
        Element restFaultElem = restFaultPayload.getDocumentElement();
        Map<String, Element> childElems = RESTUtil.getChildElements(restFaultElem);

        //resolve errorDetails and extract relevant information.
        resolveFaultDetails(restFaultPayload, childElems);

        String ns = restFaultElem.getNamespaceURI();
        // Keys are built as prefix plus local name, for example prefix ns gives ns:errorCode, and
        // new elements use the root's namespace so they match their siblings; without a prefix the
        // bare name is used.
        String prefix =  RESTUtil.isNull(restFaultElem.getPrefix()) ? "" : restFaultElem.getPrefix() + ":";
        Element newElem = null;

        //If status is null make it 500
        String nname = prefix + "errorCode";

        // Starts at 500 so every branch that cannot resolve a code leaves a server error.
        int code = Status.INTERNAL_SERVER_ERROR.getStatusCode();
        if (childElems.containsKey(nname)) {
            try {
                Element errorCode = childElems.get(nname);
                String codeVal = errorCode.getTextContent();
                code = Integer.parseInt(codeVal);
                // Only 4xx and 5xx codes are kept. Examples: 404 is a client error and stays 404;
                // 302 is a redirection and becomes 500; the text abc throws NumberFormatException
                // and becomes 500. The element text itself is left unchanged.
                if (Status.getFamilyByStatusCode(code) != Response.Status.Family.CLIENT_ERROR &&
                    Status.getFamilyByStatusCode(code) != Response.Status.Family.SERVER_ERROR) {
                    code = Status.INTERNAL_SERVER_ERROR.getStatusCode();
                }
            } catch (Exception e) { //catches numeric format exception
                code = Status.INTERNAL_SERVER_ERROR.getStatusCode();
            }
        } else { //if status is not found then create it and default it to a 500
            // The new errorCode text of 500 agrees with the default already held in code.
            newElem = restFaultPayload.createElementNS(ns, nname);
            newElem.setTextContent("500");
            restFaultElem.insertBefore(newElem, restFaultElem.getFirstChild());
        }
        
        // The message status always receives the resolved code, which lies between 400 and 599.
        restMessage.setStatus(code);

        Status errorStatus = null;
        try {
            // If RESTUtil.getErrorStatus throws for the code, 500 is used; errorStatus only serves
            // to fill an empty title or type below.
            errorStatus = RESTUtil.getErrorStatus(String.valueOf(code));
        } catch (Exception e) {
            errorStatus = Status.INTERNAL_SERVER_ERROR;
        }
        
        //Fill in safe defaults for status details.
        //detail
        nname = prefix + "detail";
        // A missing detail gets the localized internal-error message; an existing one, even an
        // empty one, is kept as it is.
        if (!childElems.containsKey(nname)) {
            newElem = restFaultPayload.createElementNS(ns, nname);
            newElem.setTextContent(RESTResourceBundle.getString("rest.internal.error.msg"));
            restFaultElem.insertBefore(newElem, restFaultElem.getFirstChild());
        }
        
        //title
        nname = prefix + "title";
        if(childElems.containsKey(nname)) {
           Element titleElem = childElems.get(nname);
           try {
               String titleVal = titleElem.getTextContent();
               // An existing but empty title takes the reason phrase of the status resolved above;
               // a missing title always gets the 500 reason phrase, not the resolved one.
               if (CommonUtils.isNull(titleVal)) {
                   titleVal = errorStatus.getReasonPhrase();
                   titleElem.setTextContent(titleVal);
               }
           } catch (Exception e) {
               titleElem.setTextContent(Status.INTERNAL_SERVER_ERROR.getReasonPhrase());
           }
        } else {
            newElem = restFaultPayload.createElementNS(ns, nname);
            newElem.setTextContent(Status.INTERNAL_SERVER_ERROR.getReasonPhrase());
            restFaultElem.insertBefore(newElem, restFaultElem.getFirstChild());
        }
        
        //type
        nname = prefix + "type";
        if(childElems.containsKey(nname)) {
           Element typeElem = childElems.get(nname);
           try {
               String typeVal = typeElem.getTextContent();
               // Same rule as title: an empty type gets the reference URI for the resolved code,
               // while a missing type gets the URI for 500.
               if (CommonUtils.isNull(typeVal)) {
                   typeVal = Reference.getURI(errorStatus.getStatusCode());
                   typeElem.setTextContent(typeVal);
               }
           } catch (Exception e) {
               typeElem.setTextContent(Reference.getURI(Status.INTERNAL_SERVER_ERROR.getStatusCode()));
           }
        } else {
            newElem = restFaultPayload.createElementNS(ns, nname);
            newElem.setTextContent(Reference.getURI(Status.INTERNAL_SERVER_ERROR.getStatusCode()));
            restFaultElem.insertBefore(newElem, restFaultElem.getFirstChild());
        }

    }

    //have a look at errorDetails, check that it contains an instance element, and extract data out of that instance element.
    private void resolveFaultDetails(XMLDocument restFaultPayload, Map<String, Element> childElems) throws IOException {
        // When errorDetails holds an instance whose text is a genericRestFault XML string, that
        // string is parsed into a RESTFaultDetail and its values rewrite errorCode, errorPath,
        // title, instance and type inside errorDetails. A missing errorCode child is appended at
        // the end, and each further missing child is inserted before the one placed last, so new
        // children end up ordered type, instance, title, errorPath, errorCode. Empty childElems or
        // no qualifying instance returns without changes.
        Element restFaultElem = restFaultPayload.getDocumentElement();
        String ns = restFaultElem.getNamespaceURI();
        String prefix = RESTUtil.isNull(restFaultElem.getPrefix()) ? "" : restFaultElem.getPrefix() + ":";

        RESTFaultDetail fd = new RESTFaultDetail();
        
        if (null == childElems || childElems.size() == 0) {
            return;
        }

        if (childElems.containsKey(prefix + "errorDetails")) {
            Element errorDetailsElem = childElems.get(prefix + "errorDetails");
            // Searches all descendants of errorDetails by the unprefixed name instance and uses
            // the first; the lookups into childElements below use prefixed names.
            NodeList nl = errorDetailsElem.getElementsByTagName("instance");
            if (null != nl && nl.getLength() > 0) {
                String reason = nl.item(0).getTextContent();
                // Only reasons that start exactly with the genericRestFault tag are parsed;
                // leading whitespace fails the check.
                if (!RESTUtil.isNull(reason) && isRestFault(reason)) {
                    fd = getRESTFaultDetail(reason);
                    Map<String, Element> childElements = RESTUtil.getChildElements(errorDetailsElem);


                    Element newElem = null;
                    Element prevElem = null;
                    
                    //errorCode
                    String nname = prefix + "errorCode";
                    if (childElements.containsKey(nname)) {
                        prevElem = childElements.get(nname); 
                        // errorDetails' errorCode always becomes the literal APIInvocationError;
                        // the code carried in the parsed reason only drives the title and type
                        // below.
                        prevElem.setTextContent("APIInvocationError");
                    } else {
                        newElem = restFaultPayload.createElementNS(ns, nname);
                        newElem.setTextContent("APIInvocationError");
                        errorDetailsElem.appendChild(newElem);
                        prevElem = newElem;
                    }

                    //errorPath
                    nname = prefix + "errorPath";
                    if (childElements.containsKey(nname)) {
                        prevElem = childElements.get(nname);
                        prevElem.setTextContent(fd.getErrorPath());
                    } else {
                        newElem = restFaultPayload.createElementNS(ns, nname);
                        newElem.setTextContent(fd.getErrorPath());
                        // insertBefore requires prevElem to be a direct child of errorDetailsElem;
                        // otherwise the DOM raises NOT_FOUND_ERR.
                        errorDetailsElem.insertBefore(newElem, prevElem);
                        prevElem = newElem;
                    }

                    //Resolve the fd.errorCode for the errorDetails/type and errorDetails/title
                    String reasonPhrase = null;
                    String refSection = null;
                    String fdErrorCode = fd.getErrorCode();
                    // Example: REST_RES_PLD_ERR keeps that code as the type and INTERNAL REST
                    // ERROR. as the title; 404 gives the reference URI for 404 and the title Not
                    // Found.
                    if (isInternalErrorCode(fdErrorCode)) {
                        refSection = fdErrorCode;
                        reasonPhrase = "INTERNAL REST ERROR.";
                    } else {
                        // A non-numeric code falls back to 404. A numeric code that Status does
                        // not know makes fromStatusCode return null, which also falls back to
                        // 404.
                        Status errorStatus = Status.NOT_FOUND; //set to a safe default
                        try {
                            errorStatus =  Status.fromStatusCode(Integer.parseInt(fd.getErrorCode()));
                        } catch (Exception e) { //catches numeric format exception
                            errorStatus = Status.NOT_FOUND;
                        }
                        if (errorStatus == null) {
                            errorStatus = Status.NOT_FOUND;
                        }

                        refSection = Reference.getURI(errorStatus.getStatusCode());
                        reasonPhrase = errorStatus.getReasonPhrase();

                    }
                    //title
                    nname = prefix + "title";
                    // title, instance and type are overwritten when present, so values that came
                    // with the remote payload are replaced by the parsed ones.
                    if (childElements.containsKey(nname)) {
                        prevElem = childElements.get(nname);
                        prevElem.setTextContent(reasonPhrase);
                    } else {
                        newElem = restFaultPayload.createElementNS(ns, nname);
                        newElem.setTextContent(reasonPhrase);
                        errorDetailsElem.insertBefore(newElem, prevElem);
                        prevElem = newElem;
                    }

                    //Use instance
                    nname = prefix + "instance";
                    if (childElements.containsKey(nname)) {
                        prevElem = childElements.get(nname);
                        prevElem.setTextContent(fd.getInstance());
                    } else {
                        newElem = restFaultPayload.createElementNS(ns, nname);
                        newElem.setTextContent(fd.getInstance());
                        errorDetailsElem.insertBefore(newElem, prevElem);
                        prevElem = newElem;
                    }


                    //type
                    nname = prefix + "type";
                    if (childElements.containsKey(nname)) {
                        prevElem = childElements.get(nname);
                        prevElem.setTextContent(refSection);
                    } else {
                        newElem = restFaultPayload.createElementNS(ns, nname);
                        newElem.setTextContent(refSection);
                        errorDetailsElem.insertBefore(newElem, prevElem);
                    }

                }
            }
        } //errorDetails not found

    }

    /**
     * Cheap prefix test before the full parse in getRESTFaultDetail; it does not check that the
     * rest of the string is well formed.
     */
    private boolean isRestFault(String reason) {
        //really simple check
        return reason.startsWith("<genericRestFault>");

    }

    /**
     * Parses the reason string and takes the text of the first errorCode, errorPath and instance
     * elements at any depth. Parse errors are swallowed, so a malformed string yields a detail
     * whose fields are null; title and type are never set here.
     */
    private RESTFaultDetail getRESTFaultDetail(String reason) {
        RESTFaultDetail faultDetail = new RESTFaultDetail();
        StringReader sr = null;
        try {
            sr = new StringReader(reason);
            DOMParser parser = new DOMParser();
            parser.parse(sr);
            XMLDocument document = parser.getDocument();
            //errorCode
            NodeList nl = document.getElementsByTagName("errorCode");
            if (nl != null && nl.getLength() > 0) {
                faultDetail.setErrorCode(nl.item(0).getTextContent());
            }

            //errorPath
            nl = document.getElementsByTagName("errorPath");
            if (nl != null && nl.getLength() > 0) {
                faultDetail.setErrorPath(nl.item(0).getTextContent());
            }

            //instance
            nl = document.getElementsByTagName("instance");
            if (nl != null && nl.getLength() > 0) {
                faultDetail.setInstance(nl.item(0).getTextContent());
            }

        } catch (Exception e) {
            //do nothing here
        } finally {
            try {
                // sr stays null only if the StringReader constructor itself failed.
                if(null != sr) sr.close();
            } catch (Exception ex) {
                //ignored
            }           
        }
        return faultDetail;
    }

    

    /**
     * Builds a translation fault from rte and translates it into the response media type. With no
     * fault schema it logs a warning and rethrows rte. Otherwise Content-Type and Date headers are
     * added, the status comes from HTTPErrorResolver.Client.getStatus(rte), and the template
     * payload is translated; the filter key is then set to null whatever the SDK version. Returns
     * false when it does not throw.
     */
    public boolean handleTranslationException(CloudInvocationContext context, RESTCloudMessage restMessage, RESTTranslationException rte) throws Exception {
    	
    	CloudAdapterLoggingService loggingService = context.getLoggingService();
    	
        if (loggingService != null && loggingService.isLevel(Level.DEBUG))
        {
        	loggingService.logDebug ("Handling translation exception in the GENERIC REST Adapter occurred during... " + rte.getTranslationType().toString());
        }
        
        XMLSchema schema = getRestFaultSchema(context, restMessage);
        
        if (schema == null)
        {
        	  if ( loggingService != null && loggingService.isLevel(Level.WARNING)) 
        	  {
        	      loggingService.logWarning("The configured REST endpoint doesn\'t have the APIInvocationError schemas. " + 
        	                                "Please remodel your REST endpoint if you would like to have fault mappings.");        	                                
        	  }
        	  //throw the exception so it continues to be logged normally
        	  throw rte;
        }
        
        // Content-Type comes from getFaultMediaType, the same value used to pick the translation
        // media type below.
        restMessage.addMessageHeader(buildHeader("Content-Type", getFaultMediaType(context, restMessage)));
        restMessage.addMessageHeader(buildHeader("Date", new Date().toString()));
        
        //set up the response code
        restMessage.setStatus(getStatus(rte).getStatusCode());

        Document restFaultPayload = getRESTTranslationFaultPayload(context, restMessage, rte, schema.getSchemaTargetNS());
        
        restMessage.setMessagePayload(restFaultPayload);
        
        MediaType faultMediaType = MediaType.valueOf(getFaultMediaType(context, restMessage));
        try {
            setFaultFilter(context);

            RESTTranslatorUtil.translateMessageFromXML(schema, restMessage, faultMediaType,
                        new QName(schema.getSchemaTargetNS(), getFaultName(context)), context);
        } finally {
            context.setContextObject("xmlToJsonFilter", null);
        }
        	   
        return false;
    }
    
    /**
     * Passes a null target namespace to the four-argument form.
     */
    private Document getRESTTranslationFaultPayload(CloudInvocationContext context, RESTCloudMessage restMessage, final RESTTranslationException rte) throws Exception {
    	return getRESTTranslationFaultPayload(context, restMessage, rte, null);
    }

    /**
     * Parses the translation-fault template for targetNS and fills it from rte: type from the
     * reference section of the mapped status, title, detail and errorCode from rte, and each
     * errorDetails child set to NA. The template must contain each of these elements, since a null
     * item(0) would end in a NullPointerException.
     */
    private Document getRESTTranslationFaultPayload(CloudInvocationContext context, RESTCloudMessage restMessage, final RESTTranslationException rte, final String targetNS) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(
            new ByteArrayInputStream(Templates.restTranslationFault(targetNS).getBytes()));
        XMLDocument faultDoc = parser.getDocument();

        Status status = getStatus(rte);

        //this is not an original payload message fault.
        Node node = faultDoc.getDocumentElement().getElementsByTagName("type").item(0);
        // getSection, not getURI as in resolveFaultStatus, supplies the type text here.
        node.setTextContent(Reference.getSection(status.getStatusCode()));

        node = faultDoc.getDocumentElement().getElementsByTagName("title").item(0);
        node.setTextContent(rte.getTitle());


        node = faultDoc.getDocumentElement().getElementsByTagName("detail").item(0);
        node.setTextContent(rte.getMessage());

        node = faultDoc.getDocumentElement().getElementsByTagName("errorCode").item(0);
        node.setTextContent(rte.getErrorCode());

        //This is the error details node
        node = faultDoc.getDocumentElement().getElementsByTagName("errorDetails").item(0);
        Element errorDetailsElem = (Element)node;

        node = errorDetailsElem.getElementsByTagName("type").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("instance").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("title").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("errorPath").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("errorCode").item(0);
        node.setTextContent("NA");
        
        return faultDoc;
        
    }

    /**
     * Builds the fault for an unexpected exception from the unknown-fault template: title from the
     * rest.unknown.error.msg bundle entry, detail from getDetailsFromException, errorCode as the
     * decimal status from getStatus(e), and each errorDetails child set to NA. It also sets the
     * message status to that code.
     */
    public Document getRestFaultPayload(CloudInvocationContext context, RESTCloudMessage restMessage, final Exception e, final String targetNS) throws Exception {

        DOMParser parser = new DOMParser();
        parser.parse(
            new ByteArrayInputStream(Templates.unknownFault(targetNS).getBytes()));
        XMLDocument faultDoc = parser.getDocument();


        Status status  = getStatus(e);

        //this is not an original payload message fault.
        Node node = faultDoc.getDocumentElement().getElementsByTagName("type").item(0);
        node.setTextContent(Reference.getSection(status.getStatusCode()));

        node = faultDoc.getDocumentElement().getElementsByTagName("title").item(0);
        node.setTextContent(RESTResourceBundle.getString("rest.unknown.error.msg"));


        node = faultDoc.getDocumentElement().getElementsByTagName("detail").item(0);
        node.setTextContent(getDetailsFromException(e));

        node = faultDoc.getDocumentElement().getElementsByTagName("errorCode").item(0);
        // Example: a status of 500 writes the text 500.
        node.setTextContent(Integer.toString(status.getStatusCode()));

        //This is the error details node
        node = faultDoc.getDocumentElement().getElementsByTagName("errorDetails").item(0);
        Element errorDetailsElem = (Element)node;

        node = errorDetailsElem.getElementsByTagName("type").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("instance").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("title").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("errorPath").item(0);
        node.setTextContent("NA");

        node = errorDetailsElem.getElementsByTagName("errorCode").item(0);
        node.setTextContent("NA");

        restMessage.setStatus(status.getStatusCode());

        return faultDoc;
        
    
    }
    
    /**
     * Passes a null target namespace to the four-argument form.
     */
    public Document getRestFaultPayload(CloudInvocationContext context, RESTCloudMessage restMessage, final Document unmappedFaultDoc) throws Exception {
    	return getRestFaultPayload(context, restMessage, unmappedFaultDoc, null);
    }

    /**
     * Builds a fault for an unmapped fault document. UnMappedFault reads the children of its first
     * detail element, and their values fill errorDetails: type as UnMappedFault: plus the
     * operation, instance with the request, title with the reason, errorPath with the location and
     * errorCode with the code. Children that were absent stay NA.
     */
    public Document getRestFaultPayload(CloudInvocationContext context, RESTCloudMessage restMessage, final Document unmappedFaultDoc, final String targetNS) throws Exception {

        String faultMessage = Templates.unmappedFault();
        //this is an UnMapped Fault

        UnMappedFault uff = new UnMappedFault(unmappedFaultDoc, context);
        int statusCode = Status.INTERNAL_SERVER_ERROR.getStatusCode();
        // A reason that contains the tracking message anywhere gives 400; any other reason,
        // including the NA default, gives 500. Example: Tracking initialization failed for flow
        // gives 400.
        if (uff.reason != null && uff.reason.indexOf(TRACKING_INITIALIZATION_FAILED_MESSAGE) != -1) {
            // see if this is a tracking initialization failure
            faultMessage = Templates.trackingInitializationFault();
            statusCode = Status.BAD_REQUEST.getStatusCode();
        }


        DOMParser parser = new DOMParser();
        // The document is parsed from the unmapped-fault template for targetNS in both cases; only
        // the status depends on the tracking check.
        parser.parse(
            new ByteArrayInputStream(Templates.unmappedFault(targetNS).getBytes()));
        XMLDocument faultDoc = parser.getDocument();

        //This is the error details node
        Node node = faultDoc.getDocumentElement().getElementsByTagName("errorDetails").item(0);
        Element errorDetailsElem = (Element)node;

        node = errorDetailsElem.getElementsByTagName("type").item(0);
        node.setTextContent("UnMappedFault:" + uff.operation);

        node = errorDetailsElem.getElementsByTagName("instance").item(0);
        node.setTextContent(uff.request);

        node = errorDetailsElem.getElementsByTagName("title").item(0);
        node.setTextContent(uff.reason);

        node = errorDetailsElem.getElementsByTagName("errorPath").item(0);
        node.setTextContent(uff.location);

        node = errorDetailsElem.getElementsByTagName("errorCode").item(0);
        node.setTextContent(uff.errorCode);

        restMessage.setStatus(statusCode);

        return faultDoc;

    }

    /**
     * Builds a one-line description: simple class name, in:, the top stack frame's class and
     * method, then the message with no separator. Example: IllegalStateException thrown in
     * Parser.read with message boom gives IllegalStateException in: Parser.readboom. A null
     * message appends the text null, and a null exception gives Details unknown.
     */
    private String getDetailsFromException (Exception e) {

        StringBuilder detailsBuilder = new StringBuilder();
        if (e == null) {
            detailsBuilder.append("Details unknown");
        }
        else {
            detailsBuilder.append(e.getClass().getSimpleName()).append(" in: ");
            final StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                detailsBuilder.append(stackTrace[0].getClassName()).append(".").append(stackTrace[0].getMethodName());
            }
            detailsBuilder.append(e.getMessage());
        }
        return detailsBuilder.toString();
    }
    
    /**
     * Last-resort handler: logs e, adds Content-Type and Date headers, builds the unknown-error
     * fault and translates it. If any step fails, for example a null schema causing a
     * NullPointerException at getSchemaTargetNS, the payload becomes e.getMessage() and headers
     * already added stay. The filter key is set to null in every case and false is returned.
     */
    public boolean handleUnknownError(CloudInvocationContext context, RESTCloudMessage restMessage, Exception e) {

        try {
            CloudAdapterLoggingService loggingService = context.getLoggingService();
            if (loggingService != null) {
                loggingService.logError("Handling unknown error in the GENERIC REST Adapter occurred", e);
            }

            restMessage.addMessageHeader(buildHeader("Content-Type", getFaultMediaType(context, restMessage)));
            restMessage.addMessageHeader(buildHeader("Date", new Date().toString()));

            XMLSchema schema = getRestFaultSchema(context, restMessage);

            Document restFaultPayload = getRestFaultPayload(context, restMessage, e, schema.getSchemaTargetNS());

            restMessage.setMessagePayload(restFaultPayload);

            MediaType faultMediaType = MediaType.valueOf(getFaultMediaType(context, restMessage));

            setFaultFilter(context);

            RESTTranslatorUtil.translateMessageFromXML(schema, restMessage, faultMediaType,
                        new QName(schema.getSchemaTargetNS(), getFaultName(context)), context);
            
        } catch (Exception e1) {

            //at this point we give up. we return the original exception message.
            restMessage.setMessagePayload(e.getMessage());
            
            return false;
            
        } finally {
            context.setContextObject("xmlToJsonFilter", null);
        }
        
        return false;
    }
    

    protected String getFaultMediaType(CloudInvocationContext context) {
    	return getFaultMediaType(context, null);
    }

    /**
     * Reads ResponseMediaType from the operation properties; null or whitespace-only values fall
     * back to application/json, so a value of two spaces trims to length 0 and gives
     * application/json. Other values are returned untrimmed.
     */
    protected String getFaultMediaType(CloudInvocationContext context, RESTCloudMessage message) {
        String faultMediaType = (String)getCloudOperationProperties(context,message).get("ResponseMediaType");

        if (faultMediaType == null || faultMediaType.trim().length() == 0) {
            faultMediaType = "application/json";
        }

        return faultMediaType;
    }

    /**
     * Multi-resource messages take the properties of their own operation through
     * MultiResourceCloudInvocationContextFacade; others use the context's operation properties.
     * The raw Map means callers cast the value they read.
     */
    private Map getCloudOperationProperties(CloudInvocationContext context, RESTCloudMessage message) {
    	
    	if (MultiResourceUtil.isMultiResourceMessage(message)) {
    		String operationName = MultiResourceUtil.getOperationName(message);
    		MultiResourceCloudInvocationContextFacade contextFacade = new MultiResourceCloudInvocationContextFacade(context);
    		return contextFacade.getRESTOperationProperties(operationName);
    	}
    	else {
    		return context.getCloudOperationProperties();
    	}
    }

    /**
     * Protected, so a subclass may return another local name; combined with the schema target
     * namespace it forms the QName passed to translateMessageFromXML.
     */
    protected String getFaultName(CloudInvocationContext context) {
        //the default guaranteed fault name which every restAdapter has
        return "APIInvocationError";
    }

    ///////////////////////////////////////////////////////////////////////////////
    //                RESTFaultDetail CLASS                                      //
    ///////////////////////////////////////////////////////////////////////////////

    private static class RESTFaultDetail {
        /**
         * Holds values parsed from a genericRestFault string; only errorCode, errorPath and
         * instance are set in this file, so title and type stay null.
         */
        private String errorCode;
        private String errorPath;
        private String title;
        private String instance;
        private String type;

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorPath() {
            return errorPath;
        }

        public void setErrorPath(String errorPath) {
            this.errorPath = errorPath;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getInstance() {
            return instance;
        }

        public void setInstance(String instance) {
            this.instance = instance;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

    }

    /**
     * The four fixed codes are not parsed as HTTP statuses; a match makes resolveFaultDetails use
     * the code itself as the type and a fixed title. A null code matches none of them.
     */
    private boolean isInternalErrorCode(String fdErrorCode) {
        return
            "REST_REQ_HDR_ERR".equals(fdErrorCode) ||
            "REST_REQ_PLD_ERR".equals(fdErrorCode) ||
            "REST_RES_HDR_ERR".equals(fdErrorCode) ||
            "REST_RES_PLD_ERR".equals(fdErrorCode);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //                UNMAPPEDFAULT CLASS                                        //
    ///////////////////////////////////////////////////////////////////////////////

    private static class UnMappedFault {
        /**
         * Every field starts as NA, so a field whose element is absent still writes NA into the
         * fault.
         */
        private String errorCode = "NA";
        private String reason = "NA";
        private String location = "NA";
        private String operation = "NA";
        private String request = "NA";
        
        /**
         * Scans the children of the first detail element found under the root and copies
         * errorCode, reason, operation, location and request_payload by tag name, later matches
         * overwriting earlier ones. summary replaces reason and a nested detail appends to it with
         * a colon, so child order matters: reason timeout then detail x gives timeout:x, while
         * detail x alone gives NA:x. location and request_payload are printed as XML and wrapped
         * in CDATA markers.
         */
        public UnMappedFault(Document doc, CloudInvocationContext context) throws Exception {
            try {
                Element root = doc.getDocumentElement();
                NodeList detail = root.getElementsByTagName("detail");
                if (detail != null  && detail.getLength() > 0) {
                    Node detailNode = detail.item(0);
                    if (detailNode.hasChildNodes()) {
                        NodeList childNodes = detailNode.getChildNodes();
                        if (childNodes != null) {
                            Node item = null;
                            XMLElement itemElem = null;
                            for (int i=0; i < childNodes.getLength(); i++) {
                                item = childNodes.item(i);
                                // Only XMLElement children are read; text and comment nodes are
                                // skipped.
                                if (item instanceof XMLElement) {
                                    itemElem = (XMLElement)item;
                                    if ("errorCode".equals(itemElem.getTagName())) {
                                        errorCode = itemElem.getText();
                                    }
                                    else if ("reason".equals(itemElem.getTagName())) {
                                        reason = itemElem.getText();
                                    }
                                    else if ("operation".equals(itemElem.getTagName())) {
                                        operation = itemElem.getText();
                                    }
                                    else if ("location".equals(itemElem.getTagName())) {
                                        StringWriter writer = new StringWriter();
                                        writer.append("<![CDATA[");
                                        itemElem.print(writer);
                                        writer.append("]]>");
                                        location = writer.toString();
                                    }
                                    else if ("request_payload".equals(itemElem.getTagName())) {
                                        StringWriter writer = new StringWriter();
                                        writer.append("<![CDATA[");
                                        writer.append("Please inspect the logs for more details. ");
                                        writer.append("Initiating Request: ");
                                        itemElem.print(writer);
                                        writer.append("]]>");
                                        request = writer.toString();
                                    }
                                    else if ("summary".equals(itemElem.getTagName())) {
                                        reason = itemElem.getText();
                                    }
                                    else if ("detail".equals(itemElem.getTagName())) {
                                        reason = reason == null ? itemElem.getText() : reason + ":" + itemElem.getText();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //unexpected but at least we are logging it.
                CloudAdapterLoggingService loggingService = context.getLoggingService();
                // The error and the whole document are logged and the exception rethrown when a
                // logging service exists.
                if (loggingService != null) {
                    loggingService.logError("Cannot create a fault from an unmapped fault.", e);
                    loggingService.logError(CloudAdapterUtil.getDomAsString(doc, "utf8", true));
                    loggingService.logDebug("This will be handled as an unknown error.");
                    throw e;
                }
            }
        }
    }
    
    /**
     * Checks the feature against the SDK version the endpoint was created with; when
     * REMOVE_PREFIX_FROM_ERROR_RESPONSE is supported no filter is set and a warning naming the
     * feature is logged, otherwise jsonFaultFilter is stored under xmlToJsonFilter.
     */
    private void setFaultFilter(CloudInvocationContext context) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        CloudAdapterLoggingService loggingService = context.getLoggingService();
        if (feature.supported(CloudAdapterSdkFeatureType.REMOVE_PREFIX_FROM_ERROR_RESPONSE, CloudAdapterUtil.getSDKCreatedVersion(context))) {
            if (loggingService != null) {
                loggingService.logWarning(CloudAdapterSdkFeatureType.REMOVE_PREFIX_FROM_ERROR_RESPONSE.toString());
            }
        } else{
            //if the rest ep was modelled prior to 20.4.2 then include the fault filter
            if (loggingService != null) {
                loggingService.logWarning("Including fault filters for endpoints modeled before 20.4.2");
            }
            context.setContextObject("xmlToJsonFilter", jsonFaultFilter);
        }
    }

    /**
     * Repeats the same check so the key is cleared only when setFaultFilter would have set it;
     * handleTranslationException and handleUnknownError clear the key directly instead.
     */
    private void clearFaultFilter(CloudInvocationContext context) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        CloudAdapterLoggingService loggingService = context.getLoggingService();
        if (feature.supported(CloudAdapterSdkFeatureType.REMOVE_PREFIX_FROM_ERROR_RESPONSE, CloudAdapterUtil.getSDKCreatedVersion(context))) {
            if (loggingService != null) {
                loggingService.logDebug("Fault filters not included.");
            }
        } else {
            if (loggingService != null) {
                loggingService.logDebug("Clearing fault filters.");
            }
            context.setContextObject("xmlToJsonFilter", null);
        }
    }

}
