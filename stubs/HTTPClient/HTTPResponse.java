/* Stand-in for the old HTTP client's response: the status and the body, read in full when the request completes. */
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HTTPResponse {
    private final int statusCode;
    private final byte[] data;

    HTTPResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() throws IOException, ModuleException {
        return statusCode;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(data);
    }
}
