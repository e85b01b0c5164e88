/* Stand-in for the host's attachment store API: attachments are stored and then found again by key. */
package oracle.tip.adapter.api;

import java.io.IOException;
import java.io.InputStream;

import oracle.tip.adapter.api.record.Attachment;

public interface AttachmentManager {

    /** Stores the attachment's content and returns the key to find it by. */
    String storeAttachment(Attachment attachment) throws IOException;

    /** Opens a new stream on the stored content. */
    InputStream getAttachmentInputStream(String key) throws IOException;

    /** Deletes the stored content; a key with nothing stored is ignored. */
    void deleteAttachment(String key) throws IOException;
}
