/*
 * Static factory methods that produce Attachment objects from a raw stream, from an adapter record
 * attachment or from a SOAP attachment part. The stream-based variants build an AttachmentImpl,
 * which rejects a null stream with IllegalArgumentException. The SOAP variant delegates to
 * SOAPAttachmentUtil.
 */
package oracle.cloud.connector.impl;

import java.io.InputStream;
import java.io.Serializable;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.impl.soap.SOAPAttachmentUtil;

public class AttachmentFactory implements Serializable
{

    private static final long serialVersionUID = -4986102836366708436L;

    public static Attachment createAttachment(String id, String contentType, InputStream inputStream)
    {
        return new AttachmentImpl(id, contentType, null, null, null, null, inputStream);
    }

    public static Attachment createAttachment(String id, String contentType, InputStream inputStream, String transferEncoding)
    {
        return new AttachmentImpl(id, contentType, transferEncoding, null, null, null, inputStream);
    }

    /**
     * Copies id, content type, encoding, disposition, description and stream from the record
     * attachment, and uses its "att.partName" property as the part name.
     */
    public static Attachment createAttachment(oracle.tip.adapter.api.record.Attachment attachment)
    {
        String contentId = attachment.getID();
        String contentType = attachment.getContentType();
        String propertyEncoding = attachment.getEncoding();
        String propertyPartName = attachment.getProperty("att.partName");
        String propertyFileInputHtmlFieldName = attachment.getProperty("fileInputHtmlFieldName");
        InputStream inputStream = attachment.getAsInputStream();
        String contentDisposition = attachment.getContentDisposition();
        String contentDescription = attachment.getContentDescription();
        AttachmentImpl impl = new AttachmentImpl(contentId, contentType, propertyEncoding, propertyPartName, contentDisposition, contentDescription, inputStream);
        // Without this check, a missing property would reach the ConcurrentHashMap behind
        // setProperty as a null value and throw NullPointerException.
        if(propertyFileInputHtmlFieldName != null)
        {
            impl.setProperty("fileInputHtmlFieldName", propertyFileInputHtmlFieldName);
        }
        return impl;
    }
    
    public static Attachment createAttachment(AttachmentPart attachmentPart) throws SOAPException  {
        return SOAPAttachmentUtil.convertSoapAttachment(attachmentPart);
    }
}
