/*
 * Cleanup helpers run after an inbound message has been processed. One deletes the stored
 * attachments through the AttachmentManager from AttachmentManagerFactory, using each attachment's
 * key; the other closes each attachment's input stream. Both walk the message's attachment map and
 * keep going when one attachment fails, logging the failure instead of throwing.
 */
package oracle.cloud.connector.impl.rest;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.tip.adapter.api.AttachmentManager;
import oracle.tip.adapter.api.AttachmentManagerFactory;

public class CloudAttachmentManager {

    /**
     * In inbound processing this method deletes the attachments that were created in
     * VFS to further process the inbound message.
     * @param cloudMessage
     * @param logger
     */
    public static void deleteInboundAttachmentsFromVFS(CloudMessage cloudMessage, CloudAdapterLoggingService logger) {
        // Only RESTCloudMessage instances are handled; any other message type, or a null
        // attachment map, is left untouched.
        if(cloudMessage instanceof RESTCloudMessage){
            Map<String, Attachment> attachmentMap = ((RESTCloudMessage)cloudMessage).getAttachments();
            if(attachmentMap!=null && attachmentMap.keySet()!=null){
                Set<String> keys = attachmentMap.keySet();
                for(String key : keys){
                    Attachment attachment = attachmentMap.get(key);
                    AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
                    try {
                        attachmentManager.deleteAttachment(attachment.getAttachmentKey());
                        logger.logDebug("[RESTTransportServlet] Successfully deleted the attachment from VFS for key " + attachment.getAttachmentKey());
                    } catch (IOException e) {
                        logger.logWarning("[RESTTransportServlet] Exception in deleting the attachment from VFS for key " + attachment.getAttachmentKey());
                    }
                }
            }
        }

    }

    /**
     * This method closes the input stream associated with each attachment
     * so that the associated file handle is released.
     * @param message
     * @param logger
     */
    public static void closeAttachmentInputStreams(CloudMessage message, CloudAdapterLoggingService logger) {
        Map<String, Attachment> attachmentsMap = message.getAttachments();
        if (attachmentsMap != null && !attachmentsMap.isEmpty()) {
            for (Iterator iter = attachmentsMap.keySet().iterator();
                 iter.hasNext(); ) {
                String fileName = (String)iter.next();
                Attachment attachment = attachmentsMap.get(fileName);
                try {
                    attachment.closeInputStream();
                } catch (IOException e) {
                    if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                        logger.logDebug("[RESTTransportServlet] " + e.getMessage(), e);
                    }
                }
            }
        }
    }
}
