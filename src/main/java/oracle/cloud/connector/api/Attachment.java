/*
 * Describes a serializable attachment of a CloudMessage. It exposes MIME-style metadata such as
 * content id, type, disposition, encoding and charset, and its content as a stream, a byte array
 * or a size. It also carries a settable part name, key and string properties.
 */
package oracle.cloud.connector.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * An attachment carried by a {@link CloudMessage}, such as a MIME part.
 */
public interface Attachment extends Serializable {

    String getContentID();

    String getContentType();

    void setContentType(String type);

    InputStream getInputStream() throws IOException;

    void closeInputStream() throws IOException;

    byte[] getAsByteArray() throws IOException;

    int getSize() throws IOException;

    String getTransferEncoding();

    void setPartName(String part);

    String getPartName();

    String getContentDisposition();

    String getContentDescription();

    String getCharacterSet();

    String getProperty(String name);

    void setProperty(String name, String value);

    String getAttachmentKey();

    void setAttachmentKey(String key);
}
