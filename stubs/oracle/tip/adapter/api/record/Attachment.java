/* Stand-in for the host's message attachment API. */
package oracle.tip.adapter.api.record;

import java.io.InputStream;

public interface Attachment {

    String getID();

    void setID(String id);

    String getContentType();

    void setContentType(String contentType);

    String getEncoding();

    void setEncoding(String encoding);

    String getContentDisposition();

    void setContentDisposition(String contentDisposition);

    String getContentDescription();

    void setContentDescription(String contentDescription);

    /** Sets the content stream. */
    void setAttachment(InputStream content);

    /** The content stream, or null. */
    InputStream getAsInputStream();

    String getProperty(String name);

    /** Sets a property; a null value removes it. */
    void setProperty(String name, String value);
}
