/*
 * Attaches binary content to SOAP request elements for MTOM sending, turns received SAAJ
 * attachment parts into connector Attachment objects, and stores or deletes attachments through
 * the attachment manager. setupMTOMAttachmentInSOAP reads the "multiAttachment" operation property
 * and picks a path. The multi path finds elements by the XPaths from getDataNode and matches each
 * one to an attachment by the key in its text. The single path binds the first attachment to the
 * first element located by the context's BinaryElementPathInfo. Both paths turn plain DOM elements
 * into OracleSOAPElement copies, give each a DataHandler and mark the message as MTOM. The
 * response helpers read operation properties and context objects to decide whether binding MTOM
 * and incoming-attachment streaming are turned on.
 */
package oracle.cloud.connector.impl.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.wsdl.Definition;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.AttachmentImpl;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.j2ee.ws.saaj.soap.MessageImpl;
import oracle.j2ee.ws.saaj.util.mime.MimeReader;
import oracle.tip.adapter.api.AttachmentManager;
import oracle.tip.adapter.api.AttachmentManagerFactory;
import oracle.webservices.ImplType;
import oracle.webservices.WsMetaFactory;
import oracle.webservices.soap.OracleSOAPElement;
import oracle.xml.xpath.JXPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPAttachmentUtil {

    public static String HREF = "href";
    /**
     * Only clearAttachment writes to this logger, to warn when a delete fails.
     */
    private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

    public SOAPAttachmentUtil() {
    }

    public static BinaryElementPathInfo getBinaryNodeLocations(Definition integrationWsdl) {
        return new BinaryElementPathInfo();
    }

    public static void setupMTOMAttachmentInSOAP(CloudInvocationContext context,
                                                 SOAPMessage requestMessage,
                                                 CloudMessage cloudMessage) throws SOAPException {

        String multiAttachment =
            (String) context.getCloudOperationProperties().get("multiAttachment");

        if (null != multiAttachment) {
            multiAttachment = multiAttachment.toLowerCase();
        }

        // The value is lower-cased first, so "TRUE" or "True" also choose the multi path; a
        // missing value or any other value chooses the single-element path.
        if ("true".equals(multiAttachment)) {
            setupMultiMtomAttachments(context, requestMessage, cloudMessage);
        } else {
            setupMtomAttachments(context, requestMessage, cloudMessage);
        }

    }

    /**
     * Binds one attachment to each element matched by the configured XPaths. An element's text
     * must equal an attachment key exactly. Elements with no matching key keep their text.
     */
    public static void setupMultiMtomAttachments(CloudInvocationContext context,
                                                 SOAPMessage requestMessage,
                                                 CloudMessage cloudMessage) throws SOAPException {
        // If there are no XPaths, no attachments or no matched elements, the method returns before
        // setting the MTOM packaging properties, so the message is sent unchanged.
        List<String> xpaths = getDataNode(context);
        if (xpaths == null || xpaths.isEmpty()) {
            return;
        }

        if (cloudMessage.getAttachments() == null || cloudMessage.getAttachments().size() == 0) {
            return;
        }
        SOAPBody body = requestMessage.getSOAPBody();
        List<Element> binElemList = SOAPUtil.getAllElements(body, xpaths);
        if (binElemList == null || binElemList.size() == 0) {
            return;
        }
        for (final Element theElm : binElemList) {
            OracleSOAPElement theSOAPElem = null;
            // setDataHandler exists only on OracleSOAPElement. Other DOM elements are copied
            // through the JRF SOAP factory, and the copy takes the original's place in the tree so
            // the binding lands in the body that is sent.
            if (theElm instanceof OracleSOAPElement) {
                theSOAPElem = (OracleSOAPElement) theElm;
            } else {
                WsMetaFactory jrfMetaFactory = WsMetaFactory.newInstance(ImplType.JRF);
                SOAPFactory fact = jrfMetaFactory.createSOAPFactory();
                theSOAPElem = (OracleSOAPElement) fact.createElement(theElm);
                theElm.getParentNode().replaceChild(theSOAPElem, theElm);

            }
            // The element's text holds the key of the attachment to bind to it
            String val = theSOAPElem.getTextContent();
            // The text is compared as-is, with no trimming, so whitespace around a key means no
            // match and the element is left alone.
            final Attachment attachment = getAttachment(cloudMessage, val);

            if (attachment != null) {
                // Clears the key text so that the element carries only the binary reference once
                // it is serialized.
                theSOAPElem.removeContents();
                final OracleSOAPElement soapElem = theSOAPElem;
                // The DataSource reads the attachment lazily: each getInputStream call goes to
                // attachment.getInputStream. It is read-only, since writing throws. Its content
                // type falls back to application/octet-stream, and its name is the element's local
                // name.
                DataHandler dataHandler =
                    new DataHandler(new DataSource() {
                        
                        public InputStream getInputStream() throws IOException {
                            return attachment.getInputStream();
                        }
                        
                        public OutputStream getOutputStream() throws IOException {
                            throw new IOException();
                        }
                        
                        public String getContentType() {
                            if (attachment != null && attachment.getContentType() != null) {
                                return attachment.getContentType();
                            } else {
                                return "application/octet-stream";
                            }
                        }
                        
                        public String getName() {
                            return soapElem.getLocalName();
                        }
                    });
                theSOAPElem.setDataHandler(dataHandler);
            }
        }
        // These properties are set once the loop ends, as long as at least one element matched an
        // XPath, even if none of those elements matched an attachment.
        requestMessage.setProperty("PackagingStyle", "MTOM");
        requestMessage.setProperty("AttachmentStylePackaging", "true");
    }

    /**
     * Scans every attachment and returns the first one whose key equals the given key, or null if
     * none does. The key and the attachment map must be non-null; callers check the map before
     * calling.
     */
    private static Attachment getAttachment(CloudMessage message, String key) {
        Collection<Attachment> allAttachment = message.getAttachments().values();
        Attachment attachment = null;
        for (Attachment att : allAttachment) {
            if (key.equals(att.getAttachmentKey())) {
                attachment = att;
                break;
            }
        }
        return attachment;
    }

    /**
     * Binds one attachment to one element. The element locations come from the
     * BinaryElementPathInfo stored in the context under "attachmentLocation".
     */
    public static void setupMtomAttachments(CloudInvocationContext context,
                                            SOAPMessage requestMessage,
                                            CloudMessage cloudMessage) throws SOAPException {

        BinaryElementPathInfo binaryElementPathInfo =
            (BinaryElementPathInfo) context.getContextObject("attachmentLocation");

        if (binaryElementPathInfo == null ||
            binaryElementPathInfo.getXpathExpressions() == null ||
            binaryElementPathInfo.getXpathExpressions().isEmpty()) {
            return;
        }
        if (cloudMessage.getAttachments() == null || cloudMessage.getAttachments().size() == 0) {
            return;
        }

        SOAPBody body = requestMessage.getSOAPBody();

        List<Element> binElemList = SOAPUtil.getAllElements(body, binaryElementPathInfo);
        if (binElemList == null || binElemList.size() == 0) {
            return;
        }
        // Only the first matched element is used; any further matches keep their contents.
        Element theElm = binElemList.get(0);
        OracleSOAPElement theSOAPElem = null;
        if (theElm instanceof OracleSOAPElement) {
            theSOAPElem = (OracleSOAPElement) theElm;
        } else {
            WsMetaFactory jrfMetaFactory = WsMetaFactory.newInstance(ImplType.JRF);
            SOAPFactory fact = jrfMetaFactory.createSOAPFactory();
            theSOAPElem = (OracleSOAPElement) fact.createElement(theElm);
            theElm.getParentNode().replaceChild(theSOAPElem, theElm);
        }

        theSOAPElem.removeContents();

        // The check above guarantees the map is not empty, so next() cannot fail. Which attachment
        // counts as "first" depends on the map's key iteration order.
        Iterator<String> attKeyItr = cloudMessage.getAttachments().keySet().iterator();
        String firstAttachmentKey = attKeyItr.next();
        final Attachment attachment =
            cloudMessage.getAttachments().get(firstAttachmentKey);
        final OracleSOAPElement soapElem = theSOAPElem;

        DataHandler dataHandler =
            new DataHandler(new DataSource() {

                
                public InputStream getInputStream() throws IOException {
                    return attachment.getInputStream();
                }

                
                public OutputStream getOutputStream() throws IOException {
                    throw new IOException();
                }

                
                public String getContentType() {
                    if (attachment != null && attachment.getContentType() != null) {
                        return attachment.getContentType();
                    } else {
                        return "application/octet-stream";
                    }
                }

                
                public String getName() {
                    return soapElem.getLocalName();
                }
            });
        theSOAPElem.setDataHandler(dataHandler);

        requestMessage.setProperty("PackagingStyle", "MTOM");
        requestMessage.setProperty("AttachmentStylePackaging", "true");
    }

    /**
     * Builds a map keyed by part name from every attachment part of the message. A later part with
     * the same name replaces an earlier one. Returns null, not an empty map, when the message has
     * no attachments.
     */
    public Map<String, Attachment> convertSoapAttachments(SOAPMessage soapMessage) throws SOAPException {
        Iterator iter = soapMessage.getAttachments();
        Map<String, Attachment> map =
            new ConcurrentHashMap<String, Attachment>();

        while (iter.hasNext()) {
            AttachmentPart part = (AttachmentPart) iter.next();
            Attachment attachment = convertSoapAttachment(part);
            map.put(attachment.getPartName(), attachment);
        }
        return map.size() > 0 ? map : null;
    }

    /**
     * Copies the Content-ID, content type, transfer encoding, part name and raw content stream
     * into an AttachmentImpl, with disposition and description left null. Each MIME header whose
     * first value is non-empty is then copied as a property.
     */
    public static Attachment convertSoapAttachment(AttachmentPart part) throws SOAPException {
        String contentId = part.getContentId();
        String contentType = part.getContentType();
        String contentTransferEncoding = getProperty(part, "Content-Transfer-Encoding");
        String partName = getPartName(part);
        // SAAJ's getSize can return -1 when the size cannot be determined; that value is then
        // stored as the string "-1".
        int size = part.getSize();
        // The stream is handed to the AttachmentImpl unread, so the part must remain readable for
        // as long as the attachment is used.
        InputStream inputStream = part.getRawContent();
        String contentDisposition = null;
        String contentDescription = null;
        AttachmentImpl impl =
            new AttachmentImpl(contentId, contentType, contentTransferEncoding, partName,
                               contentDisposition, contentDescription, inputStream);
        Iterator<String> iter = getPropertyNames(part);
        while (iter.hasNext()) {
            String name = iter.next();
            String val = getProperty(part, name);
            if (val != null && !val.isEmpty()) {
                impl.setProperty(name, val);
            }
        }
        // Set after the header loop, so it replaces any MIME header that is also named
        // "attachmentSize".
        impl.setProperty("attachmentSize", String.valueOf(size));
        return impl;
    }

    /**
     * A HashSet collapses repeated header names, so each name appears once, in no particular
     * order.
     */
    public static Iterator<String> getPropertyNames(AttachmentPart attachmentPart) {
        Set<String> names = new HashSet<String>();
        Iterator mimeHeaders = attachmentPart.getAllMimeHeaders();
        while (mimeHeaders.hasNext()) {
            MimeHeader mimeHeader = (MimeHeader) mimeHeaders.next();
            names.add(mimeHeader.getName());
        }
        return names.iterator();
    }

    /**
     * Returns null when the part has no Content-ID; otherwise returns the name derived by
     * formatPartName.
     */
    public static String getPartName(AttachmentPart part) {
        String contentId = part.getContentId();
        if (contentId == null) {
            return null;
        }
        return formatPartName(contentId);
    }

    /**
     * The input must be non-null. Angle brackets are stripped, then everything from the first '='
     * onward is removed; for example "<doc1=abc@host>" becomes "doc1". Text without brackets is
     * only trimmed, so "doc1=abc" is returned unchanged.
     */
    public static String formatPartName(String contentId) {
        contentId = contentId.trim();
        if (contentId.startsWith("<") && contentId.endsWith(">")) {
            contentId = contentId.substring(1, contentId.length() - 1);
        } else {
            return contentId;
        }

        int idx = contentId.indexOf('=');
        if (idx == -1) {
            return contentId;
        }
        return contentId.substring(0, idx);
    }

    /**
     * Same bracket stripping as formatPartName, but any '=' suffix is kept and null input returns
     * null; "<doc1=abc>" gives "doc1=abc".
     */
    public static String removeBrackets(String contentId) {
        if (contentId == null) {
            return null;
        }
        contentId = contentId.trim();
        if (contentId.startsWith("<") && contentId.endsWith(">")) {
            contentId = contentId.substring(1, contentId.length() - 1);
        }
        return contentId;
    }

    /**
     * Returns only the first value of the header, or null when the header is absent or has no
     * values.
     */
    public static String getProperty(AttachmentPart attachmentPart, String headerName) {
        String[] vals = attachmentPart.getMimeHeader(headerName);
        if (vals != null && vals.length > 0) {
            return vals[0];
        }
        return null;
    }

    /**
     * Response MTOM counts as on when "attachmentXpathInfoForResponse" is non-empty, or when
     * "streamIncomingMtomAttachment" parses as true. Boolean.parseBoolean ignores case and treats
     * null as false.
     */
    public static boolean isResponseMTOMEnabled(CloudInvocationContext context) {
        String mtomResEnabled =
            (String) context.getCloudOperationProperties().get("attachmentXpathInfoForResponse");
        String streamIncomingProp = (String) context.getCloudOperationProperties().get("streamIncomingMtomAttachment");
        return (mtomResEnabled != null && mtomResEnabled.length() >
             0) || Boolean.parseBoolean(streamIncomingProp);

    }
    /**
     * The string context object "enableResponseAttachments" set to "true" turns on response
     * attachment handling even when response MTOM is off.
     */
    public static boolean enableResponseAttachmentProcessing(CloudInvocationContext context) {
        
        boolean isResponseMTOMEnabled = isResponseMTOMEnabled(context);
        String enableResponseAttachments = (String)context.getContextObject("enableResponseAttachments");

        boolean forceEnableResponseAttachments = Boolean.parseBoolean(enableResponseAttachments);
        return (isResponseMTOMEnabled ||forceEnableResponseAttachments);
    }

    public static void enabledMtomOnBinding(CloudInvocationContext context,
                                            Dispatch<SOAPMessage> dispatch,
                                            SOAPMessage requestMessage) throws CloudInvocationException {
        String mtomReqEnabled =
            (String) context.getCloudOperationProperties().get("attachmentXpathInfo");
        String mtomResEnabled =
            (String) context.getCloudOperationProperties().get("attachmentXpathInfoForResponse");
        String streamIncomingProp = (String) context.getCloudOperationProperties().get("streamIncomingMtomAttachment");

        // Binding MTOM depends only on the two XPath properties. The streaming property alone
        // leaves the binding alone but still, through isResponseMTOMEnabled, sets
        // StreamIncomingAttachments below.
        if ((mtomReqEnabled != null &&
             mtomReqEnabled.length() > 0) || (mtomResEnabled != null && mtomResEnabled.length() > 0)) {
            SOAPBinding soapBinding = (SOAPBinding) dispatch.getBinding();
            soapBinding.setMTOMEnabled(true);
        }

        try {
            if (isResponseMTOMEnabled(context)) {
                // Setting the property on the request message tells the runtime to stream
                // attachments in the reply; a failure surfaces as CloudInvocationException.
                requestMessage.setProperty("StreamIncomingAttachments", new Boolean("true"));

            }
        } catch (SOAPException e) {
            throw new CloudInvocationException(e);
        }

    }

    /**
     * Converts the attachment to the adapter record type, stores it, and writes the returned key
     * onto both the stored copy and the caller's attachment. Any failure is rethrown as
     * SOAPException, and the caller's key is then left unchanged.
     */
    public static void saveAttachment(Attachment attachment,
                                      CloudInvocationContext context) throws SOAPException {
        oracle.tip.adapter.api.record.Attachment apiAttachment = null;
        try {
            apiAttachment = CloudAdapterUtil.getApiAttachmentForCloudAttachment(attachment);
            AttachmentManager attachmentManager =
                AttachmentManagerFactory.getAttachmentManager();
            String key = attachmentManager.storeAttachment(apiAttachment);
            apiAttachment.setProperty("attachmentKey", key);
            attachment.setAttachmentKey(key);
            attachmentManager = null;
        } catch (Exception e) {
            throw new SOAPException(e);
        }
    }

    /**
     * Never throws: any failure while deleting is only logged as a warning.
     */
    public static void clearAttachment(String attachmentKey) {
        try {
            AttachmentManager attachmentManager =
                AttachmentManagerFactory.getAttachmentManager();
            attachmentManager.deleteAttachment(attachmentKey);
        } catch (Exception e) {
            logger.warning("Unable to delete attachment from VFS for key : " +
                           attachmentKey);
        }
    }

    /**
     * Splits "attachmentXpathInfo" into trimmed XPaths using "xpathSeperator", which defaults to a
     * comma. Returns an empty list, never null, when the property is absent. For example "/a/b,
     * /c/d" gives "/a/b" and "/c/d".
     */
    public static List<String> getDataNode(CloudInvocationContext ctx) {
        List<String> attachmentXpaths = new ArrayList<String>();
        String val =
            (String) ctx.getCloudOperationProperties().get("attachmentXpathInfo");
        String xpathSeperatorJcaVal =
            (String) ctx.getCloudOperationProperties().get("xpathSeperator");
        String xPathSeperator = ",";
        if (xpathSeperatorJcaVal != null && !xpathSeperatorJcaVal.isEmpty()) {
            xPathSeperator = xpathSeperatorJcaVal;
        }
        if (val != null && !val.isEmpty()) {
            // String.split reads the separator as a regular expression, so separators such as "|"
            // or "." carry their regex meaning.
            String[] allXpaths = val.split(xPathSeperator);
            for (String dataObjectXpath : allXpaths) {
                if (dataObjectXpath != null && !dataObjectXpath.isEmpty()) {
                    attachmentXpaths.add(dataObjectXpath.trim());
                }
            }
        }
        return attachmentXpaths;
    }


    /**
     * Copies the Content-Type and Content-ID headers of the incoming attachment, matched
     * case-insensitively, onto the attachment. The response must be the Oracle MessageImpl type,
     * because of the cast. When the "IncomingAttachments" property is absent, the attachment is
     * left unchanged.
     */
    public static void populateHeaders(Attachment attachment, SOAPMessage soapResponseMessage) {
        MimeReader mimeReader = (MimeReader)((MessageImpl)(Object) soapResponseMessage).getProperty("IncomingAttachments");
         if(mimeReader!=null){
             Set<String> headers = mimeReader.getHeaderNames();
             for(Iterator<String> headerNames = headers.iterator();headerNames.hasNext();){
                 String header = headerNames.next();
                 if(header.equalsIgnoreCase("content-type")){
                       String contentTyp = mimeReader.getHeader(header);
                       if(contentTyp!=null){attachment.setContentType(contentTyp);}
                 }
                 if(header.equalsIgnoreCase("content-id")){
                      String contentId = mimeReader.getHeader(header);
                      if(contentId!=null){
                          // The part name is derived as in formatPartName, so "<doc1=x>" sets the
                          // part name "doc1".
                          String partName = SOAPAttachmentUtil.formatPartName(contentId);
                          if(partName!=null){
                              attachment.setPartName(partName);
                          }
                      }else{
                          // A content-id header with no value gets a random UUID as its part name,
                          // so the attachment still has one.
                          attachment.setPartName(UUID.randomUUID().toString());
                      }
                 }
             }
         }
    }
    /**
     * Replaces the xop:Include child of the element at the given XPath with the attachment key as
     * text. Both lookups take their first match, so the XPath should select one element whose
     * Include child is the one removed. Any XPath or DOM error is rethrown as
     * CloudInvocationException.
     */
    public static void replaceXopWithAttachmentKey(Node firstBodyEle, String key, String xpath) throws CloudInvocationException {
            XPath xPath = new JXPathFactory().newXPath();
            // Testing namespace-uri() and local-name() picks out the XOP Include element without a
            // prefix mapping on the XPath object.
            String XOPNodePath = xpath+"/*[namespace-uri()='http://www.w3.org/2004/08/xop/include' and local-name()='Include']";
            try{
                XPathExpression xpe = xPath.compile(XOPNodePath);
                NodeList nodeListXop = (NodeList) xpe.evaluate(firstBodyEle, XPathConstants.NODESET);
                // With no Include under the element, the tree is left as it is and no key is
                // written.
                if(nodeListXop!=null && nodeListXop.getLength()>0 ){
                    Node nodeXop = nodeListXop.item(0);
                    xpe = xPath.compile(xpath);
                    NodeList nodeList = (NodeList) xpe.evaluate(firstBodyEle, XPathConstants.NODESET);
                      if(nodeList!=null && nodeList.getLength()>0 ){
                        Node node = nodeList.item(0);
                        node.removeChild(nodeXop);
                        // setTextContent replaces all remaining children of the node with the
                        // single key text.
                        node.setTextContent(key);
                      } 
                }
                }catch(Exception e){
                   throw new CloudInvocationException(e);
               }
        }
}
