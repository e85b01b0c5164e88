/* Stand-in for the host's record element that carries a message's attachments. */
package oracle.tip.adapter.api.record;

import java.util.Map;

public interface AttachmentRecordElement {

    /** Adds or replaces the attachment under the given name. */
    void addAttachment(String name, Attachment attachment);

    /** The attachments by name, in the order they were added. */
    Map<String, Attachment> getAttachments();
}
