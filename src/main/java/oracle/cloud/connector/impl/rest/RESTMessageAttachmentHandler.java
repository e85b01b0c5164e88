/*
 * Writes a message's attachments into a DOM request element as XML. Each entry holds a key plus
 * seven or eight metadata fields copied from the Attachment getters. insertAttachments reads the
 * claim-check flag from the invocation context and passes the same map to one of two static
 * builders. The plain builder appends each <attachment> directly under the request element, in the
 * request's namespace, and puts its child fields in a namespace looked up through RESTUtil. The
 * claim-check builder wraps all entries in one <attachments> element and puts every entry and
 * field in a single fixed types namespace. It names the key field attachmentReference and adds a
 * fileInputHtmlFieldName field.
 */
package oracle.cloud.connector.impl.rest;

import java.util.Iterator;
import java.util.Map;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.RESTCloudMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Has no fields; all output goes into the DOM tree passed in, and every node is created from the
 * request element's owner document.
 */
public class RESTMessageAttachmentHandler {

    /**
     * Both branches read the map from restCloudMessage.getAttachments() and add nothing when it is
     * null or empty, so the request element is then left unchanged.
     */
    public void insertAttachments(Element executeRequestElement, RESTCloudMessage restCloudMessage,
            CloudInvocationContext cloudInvocationContext) {
        // The request element's own namespace is reused for the outer attachment elements, so they
        // sit in the same namespace as the request.
        final String NS_URI = executeRequestElement.getNamespaceURI();
        // When the context enables the claim-check feature the claim-check layout is written;
        // otherwise the plain layout is.
        if (CloudAdapterUtil.isClaimCheckFeatureEnabled(cloudInvocationContext)) {
            insertAttachmentAttributesForClaimCheck(executeRequestElement, NS_URI, restCloudMessage.getAttachments(),
                    cloudInvocationContext);
        } else {
            insertAttachmentAttributes(executeRequestElement, NS_URI, restCloudMessage.getAttachments(), 
                    cloudInvocationContext);
        }
    }

    /**
     * Populates the attachment elements
     * @param element
     * @param ns
     * @param attachments
     * @param context 
     */
    private static void insertAttachmentAttributes(Element element, String ns, Map<String,Attachment> attachments,
            CloudInvocationContext context) {
        // Null and empty maps return before any element is created.
        if (attachments == null || attachments.size() == 0) {
            return;
        } else {
            // The child-field namespace is looked up once per call, so every field of every
            // attachment shares it, while the <attachment> element itself uses ns.
            String elemNS = RESTUtil.getNSForAttachmentElements(context);
            // Entries are written in the map's key-iteration order. The map key is used only to
            // fetch the Attachment; the attachmentKey text comes from the Attachment itself, not
            // from the key.
            Iterator<String> iterator = attachments.keySet().iterator();
            while (iterator.hasNext()) {
                Element attachmentElement = element.getOwnerDocument().createElementNS(ns, "attachment");
                // The <attachment> element is appended while still empty. Because DOM appends link
                // the node itself, the children added below still end up under it inside element.
                element.appendChild(attachmentElement);
                String name = iterator.next();
                Attachment attachment = attachments.get(name);

                // Add the <attachmentKey>
                Element attachmentKeyFieldElement =
                    attachmentElement.getOwnerDocument().createElementNS(elemNS, "attachmentKey");
                Text textNodeAttachmentKey =
                    attachmentKeyFieldElement.getOwnerDocument().createTextNode(attachment.getAttachmentKey());
                attachmentKeyFieldElement.appendChild(textNodeAttachmentKey);
                attachmentElement.appendChild(attachmentKeyFieldElement);
                
                // Add the <attachmentProperties>
                Element attachmentPropertyElement =
                    attachmentElement.getOwnerDocument().createElementNS(elemNS, "attachmentProperties");
                Document ownerDocument = attachmentPropertyElement.getOwnerDocument();

                // Field: <contentId>
                Element attachmentContentIdFieldElement = ownerDocument.createElementNS(elemNS, "contentId");
                // textNode is reassigned for each field, but each createTextNode call makes a new
                // node, so no text node is shared between fields.
                Text textNode = ownerDocument.createTextNode(attachment.getContentID());
                attachmentContentIdFieldElement.appendChild(textNode);
                attachmentPropertyElement.appendChild(attachmentContentIdFieldElement);

                // Field: <!-- contentType -->
                Element attachmentContentTypeFieldElement = ownerDocument.createElementNS(elemNS, "contentType");
                textNode = ownerDocument.createTextNode(attachment.getContentType());
                attachmentContentTypeFieldElement.appendChild(textNode);
                attachmentPropertyElement.appendChild(attachmentContentTypeFieldElement);

                // Field: <!-- transferEncoding -->
                Element attachmentTransferEncodingFieldElement =
                    ownerDocument.createElementNS(elemNS, "transferEncoding");
                textNode = ownerDocument.createTextNode(attachment.getTransferEncoding());
                attachmentTransferEncodingFieldElement.appendChild(textNode);
                attachmentPropertyElement.appendChild(attachmentTransferEncodingFieldElement);

                // Field: <!-- partName -->
                Element attachmentPartNameFieldElement = ownerDocument.createElementNS(elemNS, "partName");
                textNode = ownerDocument.createTextNode(attachment.getPartName());
                attachmentPartNameFieldElement.appendChild(textNode);
                attachmentPropertyElement.appendChild(attachmentPartNameFieldElement);

                // Field: <!-- contentDisposition -->
                Element attachmentContentDispositionFieldElement =
                    ownerDocument.createElementNS(elemNS, "contentDisposition");
                textNode = ownerDocument.createTextNode(attachment.getContentDisposition());
                attachmentContentDispositionFieldElement.appendChild(textNode);
                attachmentPropertyElement.appendChild(attachmentContentDispositionFieldElement);

                // Field: <!-- contentDescription -->
                Element attachmentContentDescriptionFieldElement =
                    ownerDocument.createElementNS(elemNS, "contentDescription");
                textNode = ownerDocument.createTextNode(attachment.getContentDescription());
                attachmentContentDescriptionFieldElement.appendChild(textNode);
                attachmentPropertyElement.appendChild(attachmentContentDescriptionFieldElement);

                // Field: <!-- characterSet -->
                Element attachmentCharacterSetFieldElement = ownerDocument.createElementNS(elemNS, "characterSet");
                textNode = ownerDocument.createTextNode(attachment.getCharacterSet());
                attachmentCharacterSetFieldElement.appendChild(textNode);
                attachmentPropertyElement.appendChild(attachmentCharacterSetFieldElement);

                // The properties block is appended after its seven fields are filled. Each
                // <attachment> therefore has two children, attachmentKey then
                // attachmentProperties.
                attachmentElement.appendChild(attachmentPropertyElement);
            }
        }
    }

    /**
     * Populates the attachment elements for claim check
     * @param element
     * @param ns
     * @param attachments
     * @param context 
     */
    private static void insertAttachmentAttributesForClaimCheck(Element element, String ns,
            Map<String,Attachment> attachments, CloudInvocationContext context) {
        // Null or empty input returns here, so no empty <attachments> wrapper is ever written.
        if (attachments == null || attachments.size() == 0) {
            return;
        } else {
            // One wrapper is created per call, in the request's namespace; each attachment becomes
            // its child rather than a child of the request element.
            Element attachmentsElement = element.getOwnerDocument().createElementNS(ns, "attachments");
            element.appendChild(attachmentsElement);

            Iterator<String> iterator = attachments.keySet().iterator();
            while (iterator.hasNext()) {
                  // Unlike the plain layout, the entry and all of its fields use one namespace
                  // literal instead of ns or RESTUtil's lookup, so every occurrence must change
                  // together or an entry would be split across namespaces.
                  Element attachmentElement = element.getOwnerDocument().createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "attachment");
                  attachmentsElement.appendChild(attachmentElement);
                  String name = iterator.next();
                  Attachment attachment = attachments.get(name);

                  // Add the <attachmentReference>
                  Element attachmentKeyFieldElement =
                      attachmentElement.getOwnerDocument().createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "attachmentReference");
                  // The attachment key is written under the name attachmentReference here, where
                  // the plain layout uses attachmentKey.
                  Text textNodeAttachmentKey =
                      attachmentKeyFieldElement.getOwnerDocument().createTextNode(attachment.getAttachmentKey());
                  attachmentKeyFieldElement.appendChild(textNodeAttachmentKey);
                  attachmentElement.appendChild(attachmentKeyFieldElement);

                  // Add the <attachmentProperties>
                  Element attachmentPropertyElement =
                      attachmentElement.getOwnerDocument().createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "attachmentProperties");
                  Document ownerDocument = attachmentPropertyElement.getOwnerDocument();

                  // Field: <contentId>
                  Element attachmentContentIdFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "contentId");
                  Text textNode = ownerDocument.createTextNode(attachment.getContentID());
                  attachmentContentIdFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentContentIdFieldElement);

                  // Field: <!-- contentType -->
                  Element attachmentContentTypeFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "contentType");
                  textNode = ownerDocument.createTextNode(attachment.getContentType());
                  attachmentContentTypeFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentContentTypeFieldElement);

                  // Field: <!-- transferEncoding -->
                  Element attachmentTransferEncodingFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "transferEncoding");
                  textNode = ownerDocument.createTextNode(attachment.getTransferEncoding());
                  attachmentTransferEncodingFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentTransferEncodingFieldElement);

                  // Field: <!-- partName -->
                  Element attachmentPartNameFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "partName");
                  textNode = ownerDocument.createTextNode(attachment.getPartName());
                  attachmentPartNameFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentPartNameFieldElement);

                  // Field: <!-- contentDisposition -->
                  Element attachmentContentDispositionFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "contentDisposition");
                  textNode = ownerDocument.createTextNode(attachment.getContentDisposition());
                  attachmentContentDispositionFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentContentDispositionFieldElement);

                  // Field: <!-- contentDescription -->
                  Element attachmentContentDescriptionFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "contentDescription");
                  textNode = ownerDocument.createTextNode(attachment.getContentDescription());
                  attachmentContentDescriptionFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentContentDescriptionFieldElement);

                  // Field: <!-- characterSet -->
                  Element attachmentCharacterSetFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "characterSet");
                  textNode = ownerDocument.createTextNode(attachment.getCharacterSet());
                  attachmentCharacterSetFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentCharacterSetFieldElement);
                  
                  // Field: <!-- fileInputHtmlFieldName -->
                  Element attachmentHtmlFieldNameFieldElement =
                      ownerDocument.createElementNS("http://xmlns.oracle.com/cloud/ics/attachment/v1/types", "fileInputHtmlFieldName");
                  // This eighth field has no counterpart in the plain layout and is read through
                  // the Attachment's generic property lookup rather than a dedicated getter.
                  textNode = ownerDocument.createTextNode(attachment.getProperty("fileInputHtmlFieldName"));
                  attachmentHtmlFieldNameFieldElement.appendChild(textNode);
                  attachmentPropertyElement.appendChild(attachmentHtmlFieldNameFieldElement);

                  // The properties block is appended only after all eight fields are in place,
                  // following attachmentReference.
                  attachmentElement.appendChild(attachmentPropertyElement);
              }
        }
    }
}
