/* Stand-in for the host's XML message record API. */
package oracle.tip.adapter.api.record;

import java.util.Map;

import javax.resource.cci.Record;

public interface XMLRecord extends Record {

    String getPrimaryKey();

    void setPrimaryKey(String primaryKey);

    RecordElement getPayloadRecordElement();

    void setPayloadRecordElement(RecordElement element);

    /** The attachment element, an AttachmentRecordElement, or null. */
    RecordElement getAttachmentRecordElement();

    void setAttachmentRecordElement(RecordElement element);

    Map<String, String> getHeaderProperties();

    void setHeaderProperties(Map<String, String> headerProperties);

    long getSize();

    void setSize(long size);
}
