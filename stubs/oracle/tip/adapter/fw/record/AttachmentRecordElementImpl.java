/* Stand-in for the host's attachment record element: attachments kept in a map by name. */
package oracle.tip.adapter.fw.record;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.tip.adapter.api.record.Attachment;
import oracle.tip.adapter.api.record.AttachmentRecordElement;

public class AttachmentRecordElementImpl extends RecordElementImpl implements AttachmentRecordElement {

    private final Map<String, Attachment> attachments = new LinkedHashMap<String, Attachment>();

    public void addAttachment(String name, Attachment attachment) {
        attachments.put(name, attachment);
    }

    public Map<String, Attachment> getAttachments() {
        return attachments;
    }
}
