/*
 * Holds one attachment's stream and MIME-style metadata, and turns the stream into bytes on
 * demand. getAsByteArray reads the whole stream once under a lock and caches the bytes, and
 * getSize only reports that cache. Whenever an attachment key has been set, getInputStream fetches
 * a stream from the AttachmentManager instead. Free-form properties live in a concurrent map
 * beside the fixed fields.
 */
package oracle.cloud.connector.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.connector.api.Attachment;
import oracle.tip.adapter.api.AttachmentManager;
import oracle.tip.adapter.api.AttachmentManagerFactory;

/**
 * {@link AttachmentImpl} class describes cloud attachment implementation object.
 */
public class AttachmentImpl implements Attachment
{
    private static final long serialVersionUID = -4986102836366708436L;
    private String contentId;
    private String contentType;
    private String transferEncoding;
    private String partName;
    /**
     * Null until getAsByteArray first runs; afterwards it holds every byte read from the stream.
     */
    private byte[] content;
    private String contentDisposition;
    private String contentDescription;
    private String characterSet;
    private InputStream inputStream;
    /**
     * Guards the one-time conversion so that concurrent callers of getAsByteArray read the stream
     * only once.
     */
    private Object lockObject = new Object();
    /**
     * When non-null, getInputStream replaces the held stream with the one the AttachmentManager
     * returns for this key.
     */
    private String attachmentKey;
    private Map<String, String> propertyHolder = new ConcurrentHashMap<>();

    /**
     * @param id                  content Id.
     * @param contentType         content Type.
     * @param encoding            transfer encoding
     * @param part                part name
     * @param contentDisposition  content disposition
     * @param contentDescription  content description
     * @param inputStream         input stream
     */
    public AttachmentImpl(String id, String contentType, String encoding, String part,
                          String contentDisposition, String contentDescription, InputStream inputStream)
    {
        // The stream is the only argument checked; every other value may be null.
        if (inputStream == null)
        {
            throw new IllegalArgumentException("Invalid content stream");
        }
        this.contentId = id;
        this.contentType = contentType;
        this.transferEncoding = encoding;
        this.partName = part;
        this.contentDisposition = contentDisposition;
        this.contentDescription = contentDescription;
        this.inputStream = inputStream;
    }
    
    @Override
    public String getContentID()
    {
        return contentId;
    }

    /**
     * Reads the stream to its end without closing it. Afterwards the held stream is exhausted, and
     * getInputStream returns it in that state unless an attachment key is set.
     */
    private void convertToByte()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int count = -1;
            // Only count bytes are written per pass. For a 2500-byte stream whose reads fill as
            // much of the buffer as they can, the passes copy 1024, 1024 and 452 bytes before read
            // returns -1.
            while ((count = inputStream.read(buf)) > -1)
            {
                baos.write(buf, 0, count);
            }
            baos.flush();
            this.content = baos.toByteArray();
        }
        catch (Exception ex)
        {
            // Read failures surface as an unchecked RuntimeException wrapping the cause, not as
            // the IOException that getAsByteArray declares.
            throw new RuntimeException(ex);
        }
    }

    public void setContentID(String contentId)
    {
        this.contentId = contentId;
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public void setContentType(String type)
    {
        this.contentType = type;
    }

    /**
     * Each call with a key set asks the AttachmentManager again and overwrites the held stream, so
     * a later closeInputStream closes the most recently fetched one.
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        if (this.attachmentKey != null)
        {
            AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
            this.inputStream = attachmentManager.getAttachmentInputStream(attachmentKey);
        }
        return inputStream;
    }

    @Override
    public void closeInputStream() throws IOException
    {
        if (this.inputStream != null)
        {
            this.inputStream.close();
        }
    }

    /**
     * The second null check inside the lock stops a caller that waited on the lock from reading
     * the already consumed stream again.
     */
    @Override
    public byte[] getAsByteArray() throws IOException
    {
        if (this.content == null)
        {
            synchronized (lockObject)
            {
                if (this.content == null)
                {
                    convertToByte();
                }
            }
        }
        return this.content;
    }

    /**
     * Does not read the stream. It returns -1 until getAsByteArray has cached the content, and
     * then the cached length, for example 2500 for the stream above.
     */
    @Override
    public int getSize() throws IOException
    {
        if (this.content == null)
        {
            return -1;
        }
        else
        {
            return this.content.length;
        }
    }

    public void setTransferEncoding(String encoding)
    {
        this.transferEncoding = encoding;
    }

    @Override
    public String getTransferEncoding()
    {
        return transferEncoding;
    }

    @Override
    public void setPartName(String part)
    {
        this.partName = part;
    }

    @Override
    public String getPartName()
    {
        return partName;
    }

    @Override
    public String getContentDisposition()
    {
        return contentDisposition;
    }

    public void setContentDisposition(String value)
    {
        this.contentDisposition = value;
    }

    @Override
    public String getContentDescription()
    {
        return contentDescription;
    }

    public void setContentDescription(String value)
    {
        this.contentDescription = value;
    }

    @Override
    public String getCharacterSet()
    {
        return characterSet;
    }

    public void setCharacterSet(String characterSet)
    {
        this.characterSet = characterSet;

    }

    @Override
    public String getProperty(String name)
    {
        return this.propertyHolder.get(name);
    }

    /**
     * The backing ConcurrentHashMap throws NullPointerException for a null name or value, and
     * getProperty does the same for a null name.
     */
    @Override
    public void setProperty(String name, String value)
    {
        this.propertyHolder.put(name, value);
    }

    /**
     * The iterator runs over the live key set, so properties added during iteration may or may not
     * appear, and no ConcurrentModificationException is thrown.
     */
    public Iterator<String> getPropertyNames()
    {
        return this.propertyHolder.keySet().iterator();
    }

    @Override
    public String getAttachmentKey()
    {
        return this.attachmentKey;
    }

    @Override
    public void setAttachmentKey(String key)
    {
        this.attachmentKey = key;
    }

    /**
     * Lists metadata only; the content bytes and the stream are left out.
     */
    @Override
    public String toString() {
        return "AttachmentImpl{" +
                "contentId='" + contentId + '\'' +
                ", contentType='" + contentType + '\'' +
                ", transferEncoding='" + transferEncoding + '\'' +
                ", partName='" + partName + '\'' +
                ", contentDisposition='" + contentDisposition + '\'' +
                ", contentDescription='" + contentDescription + '\'' +
                ", characterSet='" + characterSet + '\'' +
                ", attachmentKey='" + attachmentKey + '\'' +
                '}';
    }
}
