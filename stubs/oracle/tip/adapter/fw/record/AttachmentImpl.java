/* Stand-in for the host's message attachment: a plain holder of a content stream (or the key of its stored content) and its headers. */
package oracle.tip.adapter.fw.record;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.adapter.api.AttachmentManagerFactory;
import oracle.tip.adapter.api.record.Attachment;

public class AttachmentImpl implements Attachment {

    private String id;
    private String contentType;
    private String encoding;
    private String contentDisposition;
    private String contentDescription;
    private InputStream content;
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public void setAttachment(InputStream content) {
        this.content = content;
    }

    /**
     * The content stream. When no stream was set but the attachment has been stored (its
     * "attachmentKey" property is set), a new stream on the stored content is opened; null when
     * there is neither.
     */
    public InputStream getAsInputStream() {
        if (content == null) {
            String key = properties.get("attachmentKey");
            if (key != null) {
                try {
                    return AttachmentManagerFactory.getAttachmentManager().getAttachmentInputStream(key);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return content;
    }

    public String getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public void setProperty(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }
}
