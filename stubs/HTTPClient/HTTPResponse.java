/* Stand-in for the old HTTP client's response: status, headers and the body, read in full when the request completes. */
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HTTPResponse {
    private final int statusCode;
    private final String reasonLine;
    private final Map<String, List<String>> headers;
    private final byte[] data;
    private final String effectiveUri;

    HTTPResponse(int statusCode, String reasonLine, Map<String, List<String>> headers, byte[] data,
            String effectiveUri) {
        this.statusCode = statusCode;
        this.reasonLine = reasonLine;
        Map<String, List<String>> h = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null) {
                    h.put(e.getKey(), e.getValue());
                }
            }
        }
        this.headers = Collections.unmodifiableMap(h);
        this.data = data == null ? new byte[0] : data;
        this.effectiveUri = effectiveUri;
    }

    public int getStatusCode() throws IOException, ModuleException {
        return statusCode;
    }

    public String getReasonLine() throws IOException, ModuleException {
        return reasonLine;
    }

    /** The first value of the named header (any case), or null. */
    public String getHeader(String name) throws IOException, ModuleException {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public int getHeaderAsInt(String name) throws IOException, ModuleException, NumberFormatException {
        String value = getHeader(name);
        if (value == null) {
            return -1;
        }
        return Integer.parseInt(value.trim());
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getData() throws IOException, ModuleException {
        return data.clone();
    }

    /** The body as text, in the charset named by the Content-Type header (ISO-8859-1 when none). */
    public String getText() throws IOException, ModuleException {
        Charset cs = StandardCharsets.ISO_8859_1;
        String ct = getHeader("Content-Type");
        if (ct != null) {
            for (String part : ct.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        cs = Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignore) {
                        // unknown charset: keep the default
                    }
                }
            }
        }
        return new String(data, cs);
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(data);
    }

    public String getEffectiveURI() {
        return effectiveUri;
    }
}
