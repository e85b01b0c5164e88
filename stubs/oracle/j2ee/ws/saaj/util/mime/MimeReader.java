/* Stand-in for the web-services kit's MIME part reader: the headers of one MIME part (names kept as given, looked up without regard to case). */
package oracle.j2ee.ws.saaj.util.mime;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

public class MimeReader {

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public MimeReader(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public MimeReader(MimeHeaders mimeHeaders) {
        if (mimeHeaders != null) {
            for (Iterator<?> it = mimeHeaders.getAllHeaders(); it.hasNext();) {
                MimeHeader h = (MimeHeader) it.next();
                if (!headers.containsKey(h.getName())) {
                    headers.put(h.getName(), h.getValue());
                }
            }
        }
    }

    public Set<String> getHeaderNames() {
        return headers.keySet();
    }

    /** The value of the header (first one), or null. */
    public String getHeader(String name) {
        String value = headers.get(name);
        if (value == null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return value;
    }
}
