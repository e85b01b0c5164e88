/* Stand-in for the host's XML message record: a plain holder of payload, attachments and header properties. */
package oracle.tip.adapter.fw.record;

import java.util.HashMap;
import java.util.Map;

import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;

/**
 * Keeps payload, attachments, headers and size as plain fields; both record elements are
 * transient, so a serialised record comes back without them.
 */
public class XMLRecordImpl extends BaseRecordImpl implements XMLRecord {

    private static final long serialVersionUID = 1L;

    private String primaryKey;
    private transient RecordElement payloadRecordElement;
    private transient RecordElement attachmentRecordElement;
    private Map<String, String> headerProperties = new HashMap<String, String>();
    private long size;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public RecordElement getPayloadRecordElement() {
        return payloadRecordElement;
    }

    public void setPayloadRecordElement(RecordElement element) {
        this.payloadRecordElement = element;
    }

    public RecordElement getAttachmentRecordElement() {
        return attachmentRecordElement;
    }

    public void setAttachmentRecordElement(RecordElement element) {
        this.attachmentRecordElement = element;
    }

    /** The header properties; the map given to setHeaderProperties is kept, not copied. */
    public Map<String, String> getHeaderProperties() {
        return headerProperties;
    }

    public void setHeaderProperties(Map<String, String> headerProperties) {
        this.headerProperties = headerProperties;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
