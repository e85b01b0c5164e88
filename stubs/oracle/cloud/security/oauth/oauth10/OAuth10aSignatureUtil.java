/* Stand-in for the OAuth 1.0a signature helper: RFC 5849 signature base string and HMAC signatures on the JDK. */
package oracle.cloud.security.oauth.oauth10;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuth10aSignatureUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] NONCE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /** A random 32 character alphanumeric nonce. */
    public String generateNonce() {
        char[] c = new char[32];
        for (int i = 0; i < c.length; i++) {
            c[i] = NONCE_CHARS[RANDOM.nextInt(NONCE_CHARS.length)];
        }
        return new String(c);
    }

    /** Seconds since the epoch. */
    public String getTimeStamp() {
        return Long.toString(System.currentTimeMillis() / 1000L);
    }

    /**
     * The signature of a request, percent-encoded so that it goes as it is into the Authorization header's
     * oauth_signature="...".
     *
     * @param params the oauth_* protocol parameters and the request's query (and form body) parameters, not
     *            encoded; oauth_signature_method picks the method (HMAC-SHA1 by default, HMAC-SHA256,
     *            HMAC-SHA512, PLAINTEXT); "realm", "oauth_signature" and null values are left out
     * @param httpMethod the request method
     * @param url the request URL; parameters in its query are added when params has none of that name
     * @param consumerSecret the client shared secret
     * @param tokenSecret the token shared secret (null: none)
     */
    public String produceSignature(Map<String, String> params, String httpMethod, String url, String consumerSecret,
            String tokenSecret) throws GeneralSecurityException, URISyntaxException {
        return percentEncode(sign(params, httpMethod, url, consumerSecret, tokenSecret));
    }

    /** The signature (base64 for the HMAC methods), not encoded. */
    private String sign(Map<String, String> params, String httpMethod, String url, String consumerSecret,
            String tokenSecret) throws GeneralSecurityException, URISyntaxException {
        String method = params.get("oauth_signature_method");
        if (method == null || method.isEmpty()) {
            method = "HMAC-SHA1";
        }
        String key = percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret);
        if ("PLAINTEXT".equalsIgnoreCase(method)) {
            return key;
        }
        String algorithm;
        switch (method.toUpperCase()) {
        case "HMAC-SHA1":
            algorithm = "HmacSHA1";
            break;
        case "HMAC-SHA256":
            algorithm = "HmacSHA256";
            break;
        case "HMAC-SHA512":
            algorithm = "HmacSHA512";
            break;
        default:
            throw new NoSuchAlgorithmException("Unsupported OAuth signature method: " + method);
        }
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        byte[] sig = mac.doFinal(getSignatureBaseString(params, httpMethod, url).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sig);
    }

    /** The signature base string (RFC 5849 section 3.4.1). */
    private String getSignatureBaseString(Map<String, String> params, String httpMethod, String url)
            throws URISyntaxException {
        URI uri = new URI(url);
        List<String[]> pairs = new ArrayList<String[]>();
        Set<String> names = new HashSet<String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String name = e.getKey();
            if (name == null || e.getValue() == null || "realm".equals(name) || "oauth_signature".equals(name)) {
                continue;
            }
            names.add(name);
            pairs.add(new String[] { percentEncode(name), percentEncode(e.getValue()) });
        }
        String query = uri.getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                String name = decode(eq < 0 ? part : part.substring(0, eq));
                String value = eq < 0 ? "" : decode(part.substring(eq + 1));
                if (!names.contains(name)) {
                    pairs.add(new String[] { percentEncode(name), percentEncode(value) });
                }
            }
        }
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : pairs) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(p[0]).append('=').append(p[1]);
        }
        return httpMethod.toUpperCase() + "&" + percentEncode(baseUri(uri)) + "&" + percentEncode(normalized.toString());
    }

    /** Scheme and host in lower case, the port only when not the default, and the path (RFC 5849 3.4.1.2). */
    private static String baseUri(URI uri) {
        String scheme = uri.getScheme().toLowerCase();
        StringBuilder sb = new StringBuilder(scheme).append("://").append(uri.getHost().toLowerCase());
        int port = uri.getPort();
        if (port > 0 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))) {
            sb.append(':').append(port);
        }
        String path = uri.getRawPath();
        sb.append(path == null || path.isEmpty() ? "/" : path);
        return sb.toString();
    }

    /** RFC 3986 percent-encoding of UTF-8 (everything but ALPHA, DIGIT, '-', '.', '_', '~'); null gives "". */
    private static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
