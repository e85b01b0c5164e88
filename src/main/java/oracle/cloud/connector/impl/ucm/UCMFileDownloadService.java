/*
 * Sends UCM GET_FILE and GET_SEARCH_RESULTS requests over SOAP. Each public operation reads its
 * input from a context object (dID or QueryText) and builds a GenericRequest document with
 * preparePayloadDocument. It wraps that document in a CloudMessage, swaps in the UCM WSDL with
 * setupWSDL, and attaches either a WS-Security header or a Bearer Authorization header.
 * downloadFile and searchFile then invoke the endpoint and call revert in finally.
 * createGetFilePayload returns the prepared message without invoking or reverting. Any exception,
 * a CloudInvocationException included, is rethrown wrapped in a new CloudInvocationException.
 */
package oracle.cloud.connector.impl.ucm;

import java.util.Iterator;
import java.util.Map;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.CloudMessageFactoryImpl;
import oracle.cloud.connector.impl.rest.RESTUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UCMFileDownloadService extends AbstractUCMService {

    
    /**
     * Same as the two-argument form with a null token, so the request carries a WS-Security
     * header.
     */
    public CloudMessage downloadFile(CloudInvocationContext context) throws CloudInvocationException{
            return downloadFile(context,null);
    }
    
    /**
     * wsdlUpdated starts false, so revert leaves the context alone if a failure happens before
     * setupWSDL has run.
     */
    public CloudMessage downloadFile(CloudInvocationContext context, String oauthToken) throws CloudInvocationException {
        boolean wsdlUpdated = false;
        try  {

            // With no dID in the context, getDocId returns the current time in milliseconds, and
            // the request is still built and sent with that number as dID.
            String docId = getDocId(context);
            Document payloadDoc = 
                preparePayloadDocument(context, UCMConstants.GET_FILE, new String[]{UCMConstants.DOCUMENT_ID}, 
                                       new String[]{docId});
            print(payloadDoc.getDocumentElement(), context.getLoggingService());
            //prepare something that we can send to the endpoint.
            CloudMessage ucmRequestMessage =
                CloudMessageFactoryImpl.newInstance().createCloudMessage(payloadDoc);
            //setup the WSDL /epr etc
            wsdlUpdated = setupWSDL(context);
            //prepare any headers/security tokens needed to invoke the service
            if( oauthToken == null) {
              MessageHeader wssHeader =
                  UCMSecurityHelper.createWSSHeader(context.getCloudConnectionProperties(),
                                                    context.getAuthenticationManager());
              ucmRequestMessage.addMessageHeader(wssHeader);
            } else {
              // A non-null token replaces the WS-Security header entirely; the header value is
              // "Bearer", a space, then the token.
              ucmRequestMessage.addMessageHeader(RESTUtil.buildHeader("Authorization", UCMConstants.UCM_BEARER + " " + oauthToken));
            }
            CloudMessage responseMessage =  invoke(context,ucmRequestMessage);
            print(responseMessage.getMessagePayloadAsDocument().getDocumentElement() , context.getLoggingService());
            return responseMessage;
        } catch (Exception exp) {
            throw new CloudInvocationException(exp);
        } finally {
            // Runs on success and on failure, putting back the wsdlDefinition that setupWSDL
            // displaced.
            revert(context, wsdlUpdated);
        }
    }  
    /**
     * Defaults to adding the WS-Security header.
     */
    public   CloudMessage createGetFilePayload(CloudInvocationContext context) throws CloudInvocationException{
        return createGetFilePayload(context,true);
    }
    /**
     * Builds the same GET_FILE request as downloadFile but returns it unsent; setupWSDL's change
     * to the context stays in place after return. With addWSSHeader false, no authentication
     * header is added.
     */
    public   CloudMessage createGetFilePayload(CloudInvocationContext context,boolean addWSSHeader) throws CloudInvocationException {
        try  {

            String docId = getDocId(context);
            Document payloadDoc = 
                preparePayloadDocument(context, UCMConstants.GET_FILE, new String[]{UCMConstants.DOCUMENT_ID}, 
                                       new String[]{docId});
            print(payloadDoc.getDocumentElement(), context.getLoggingService());
            //prepare something that we can send to the endpoint.
            CloudMessage ucmRequestMessage =
                CloudMessageFactoryImpl.newInstance().createCloudMessage(payloadDoc);
            //setup the WSDL /epr etc
            setupWSDL(context);
            //prepare any headers/security tokens needed to invoke the service
            if(addWSSHeader) {
            MessageHeader wssHeader =
                UCMSecurityHelper.createWSSHeader(context.getCloudConnectionProperties(),
                                                  context.getAuthenticationManager());
            ucmRequestMessage.addMessageHeader(wssHeader);
            }
            return ucmRequestMessage;
        } catch (Exception exp) {
            throw new CloudInvocationException(exp);
        } 

    }
    public CloudMessage searchFile(CloudInvocationContext context) throws CloudInvocationException{
            return searchFile(context,null);
    }
    public CloudMessage searchFile(CloudInvocationContext context, String oauthToken) throws CloudInvocationException { 
        boolean wsdlUpdated = false;
        try {

            String query = getQuery(context);
            // getQuery turns a missing context value into an empty string, so both a missing and
            // an empty query throw here before any request is built. revert is then a no-op
            // because wsdlUpdated is still false.
            if("".equals(query)) {
                throw new CloudInvocationException("Blank query detected");
            }
            // Results are requested sorted by dID in ascending order; field names and values pair
            // up by array index.
            Document payloadDoc = 
                preparePayloadDocument(context, UCMConstants.GET_SEARCH_RESULTS, 
                                       new String[]{UCMConstants.QUERY_TEXT,"SortField","SortOrder"}, 
                                       new String[]{query,"dID","ASC"});
            print(payloadDoc.getDocumentElement(), context.getLoggingService());
            //prepare something that we can send to the endpoint.
            CloudMessage ucmRequestMessage =
                CloudMessageFactoryImpl.newInstance().createCloudMessage(payloadDoc);
            //setup the WSDL /epr etc
            wsdlUpdated = setupWSDL(context);
            //prepare any headers/security tokens needed to invoke the service
            
            if( oauthToken == null) {
              MessageHeader wssHeader =
                            UCMSecurityHelper.createWSSHeader(context.getCloudConnectionProperties(),
                                                              context.getAuthenticationManager());
            ucmRequestMessage.addMessageHeader(wssHeader);
            } else {
              ucmRequestMessage.addMessageHeader(RESTUtil.buildHeader("Authorization", UCMConstants.UCM_BEARER + " " + oauthToken));
            }
            CloudMessage responseMessage =  invoke(context,ucmRequestMessage);
            print(responseMessage.getMessagePayloadAsDocument().getDocumentElement() , context.getLoggingService());
            return responseMessage;
        } catch (Exception exp) {
            throw new CloudInvocationException(exp);
        } finally {
            revert(context, wsdlUpdated);
        }
    }


    /**
     * Logs every key and value at debug level; a null map logs nothing.
     */
    private void printProperties(CloudInvocationContext context,
                                 Map<String, String> props) {
        if(props != null) {
        Iterator<String> iter = props.keySet().iterator();
        if(iter != null) {
            while(iter.hasNext()) {
                String key = iter.next();
                String value = props.get(key);
                context.getLoggingService().logDebug("props=" + key + "=" + value);
                
            }
        }
    }
}
    /**
     * Returns the dID context object when it is non-empty; otherwise returns the current time in
     * milliseconds as text.
     */
    private String getDocId(CloudInvocationContext context) {
        String docId =
            (String)context.getContextObject(UCMConstants.DOCUMENT_ID);
        if (!(docId == null || docId.isEmpty())) {
            return docId;
        }

        return (System.currentTimeMillis()+"");
    }
    /**
     * Null and empty both map to the empty string, which searchFile rejects.
     */
    private String getQuery(CloudInvocationContext context) {
        String text =
            (String)context.getContextObject(UCMConstants.QUERY_TEXT);
        if (!(text == null || text.isEmpty())) {
            return text;
        }
        return "";
    }
    /**
     * Builds GenericRequest(webKey=cs), then Service(IdcService=idcService), then Document, then
     * one Field per index with its name attribute and text value. Each fieldName index must have a
     * fieldValue entry; a shorter fieldValue array throws ArrayIndexOutOfBoundsException. For
     * GET_FILE with dID 42 this yields a single Field with name=dID and text 42.
     */
    private Document preparePayloadDocument(CloudInvocationContext context,String idcService,String[] fieldName,String[] fieldValue) {
        //Since this is ucm specific we need to build the payload here.
              
        Element requestElem =
            AbstractUCMService.createRootElement(UCMConstants.GENERIC_REQUEST,
                                                 UCMConstants.UCM_NAMESPACE);
        Document requestDoc = requestElem.getOwnerDocument();
        requestElem.setAttribute(UCMConstants.WEB_KEY, UCMConstants.CS);
        Element serviceElem =
            requestDoc.createElementNS(UCMConstants.UCM_NAMESPACE, UCMConstants.SERVICE);
        // appendChild returns the node it appended, so the reassignment keeps the same element.
        serviceElem =
                (Element)requestElem.appendChild(serviceElem);        
        serviceElem.setAttribute(UCMConstants.ICD_SERVICE, idcService);
        Element documentElem =
            requestDoc.createElementNS(UCMConstants.UCM_NAMESPACE, UCMConstants.DOCUMENT);
        documentElem =
                (Element)serviceElem.appendChild(documentElem);        
        for(int i =0;i<fieldName.length;i++)
        {
            Element fieldElem =
                requestDoc.createElementNS(UCMConstants.UCM_NAMESPACE, UCMConstants.FIELD);
                fieldElem =
                        (Element)documentElem.appendChild(fieldElem);
            
            fieldElem.setAttribute(UCMConstants.NAME, fieldName[i]);
            // The new Field has no children, so getOrCreateText appends an empty text node and
            // setData fills it.
            getOrCreateText(fieldElem).setData(fieldValue[i]);
        }
        return  requestDoc;  
    }
  


    

}
