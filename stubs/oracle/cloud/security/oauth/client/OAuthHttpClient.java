/* Stand-in for the OAuth client's HTTP client: sends token requests (default: java.net.HttpURLConnection). */
package oracle.cloud.security.oauth.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public interface OAuthHttpClient {

    /** A reply: status and body text. */
    final class Response {
        private final int status;
        private final String body;
        private final String contentType;

        public Response(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }

        public String getContentType() {
            return contentType;
        }

        public boolean isSuccessful() {
            return status >= 200 && status < 300;
        }
    }

    /**
     * Sends a request.
     *
     * @param method e.g. "POST"
     * @param url the token endpoint
     * @param headers request headers
     * @param body the body, or null
     */
    Response send(String method, String url, Map<String, String> headers, byte[] body) throws IOException;

    static OAuthHttpClient getDefault() {
        return new UrlConnectionClient();
    }

    /** The default client, on HttpURLConnection (system proxy and SSL settings apply). */
    class UrlConnectionClient implements OAuthHttpClient {
        private final int connectTimeout;
        private final int readTimeout;

        public UrlConnectionClient() {
            this(60000, 120000);
        }

        public UrlConnectionClient(int connectTimeoutMillis, int readTimeoutMillis) {
            this.connectTimeout = connectTimeoutMillis;
            this.readTimeout = readTimeoutMillis;
        }

        @Override
        public Response send(String method, String url, Map<String, String> headers, byte[] body)
                throws IOException {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                con.setRequestMethod(method);
                con.setUseCaches(false);
                con.setRequestProperty("Accept", "application/json");
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        con.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                if (body != null) {
                    con.setDoOutput(true);
                    con.setFixedLengthStreamingMode(body.length);
                    try (OutputStream os = con.getOutputStream()) {
                        os.write(body);
                    }
                }
                int status = con.getResponseCode();
                InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
                String text = "";
                if (is != null) {
                    try (InputStream in = is) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                return new Response(status, text, con.getContentType());
            } finally {
                con.disconnect();
            }
        }
    }
}
