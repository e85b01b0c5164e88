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

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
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
        private static final int CONNECT_TIMEOUT = 60000;
        private static final int READ_TIMEOUT = 120000;

        @Override
        public Response send(String method, String url, Map<String, String> headers, byte[] body)
                throws IOException {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                con.setConnectTimeout(CONNECT_TIMEOUT);
                con.setReadTimeout(READ_TIMEOUT);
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
                return new Response(status, text);
            } finally {
                con.disconnect();
            }
        }
    }
}
