/* Stand-in for the web-services kit's MIME part reader: the headers of one MIME part. Only a type here: nothing on the class path makes one. */
package oracle.j2ee.ws.saaj.util.mime;

import java.util.Set;

public interface MimeReader {

    Set<String> getHeaderNames();

    /** The value of the header (first one), or null. */
    String getHeader(String name);
}
