/*
 * Holds the result of parsing an inbound multipart request: the concatenated non-file body bytes,
 * plain form fields, file attachments and the summed part sizes. Setters and constructors store
 * the given array and maps by reference, and the three-argument constructor leaves effectiveLength
 * at zero.
 */
package oracle.cloud.connector.impl.rest.multipart;

import java.util.Map;

import oracle.cloud.connector.api.Attachment;

public class MultipartContent {

    Map<String, Attachment> attachments;
    byte[] payload;
    Map<String, String> formData;
    /**
     * Sum of MimeBodyPart sizes across all parts, where a part of unknown size counts as -1, so it
     * need not equal the payload's byte length.
     */
    int effectiveLength;

    public Map<String, Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, Attachment> m_attachments) {
        this.attachments = m_attachments;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] m_payload) {
        this.payload = m_payload;
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    public void setFormData(Map<String, String> m_formData) {
        this.formData = m_formData;
    }


    public MultipartContent(byte[] m_payload, Map<String, String> m_formData, Map<String, Attachment> m_attachments) {
        payload = m_payload;
        this.formData = m_formData;
        this.attachments = m_attachments;
    }
    public MultipartContent(byte[] m_payload, Map<String, String> m_formData, Map<String, Attachment> m_attachments,int effectiveLength) {
        payload = m_payload;
        this.formData = m_formData;
        this.attachments = m_attachments;
        this.effectiveLength = effectiveLength;
    }

    public void setEffectiveLength(int effectiveLength) {
        this.effectiveLength = effectiveLength;
    }

    public int getEffectiveLength() {
        return effectiveLength;
    }
}
