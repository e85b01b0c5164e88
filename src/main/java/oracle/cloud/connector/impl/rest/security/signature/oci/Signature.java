package oracle.cloud.connector.impl.rest.security.signature.oci;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import oracle.cloud.connector.impl.rest.security.signature.SignatureException;

/**
 * An HTTP signature: the key id, the algorithm, the ordered list of signed header names and,
 * once signed, the Base64 signature value.
 * <p/>
 * A template (signature value null) tells a {@link Signer} what to sign; {@link #toString()}
 * gives the value of the Authorization header, for example
 * <pre>
 * Signature version="1",keyId="tenancy/user/fingerprint",algorithm="rsa-sha256",headers="date (request-target) host",signature="..."
 * </pre>
 */
public class Signature {

    /**
     * Pseudo header that stands for the lower-case method and the request path with query.
     */
    public static final String REQUEST_TARGET = "(request-target)";

    /**
     * Always written as version="1" by toString().
     */
    private static final String VERSION = "1";

    private final String keyId;
    private final SecureHashAlgorithm algorithm;
    private final String signature;
    private final List<String> headers;

    /**
     * @param keyId     the key id, required.
     * @param algorithm the algorithm name, e.g. "rsa-sha256"; see {@link SecureHashAlgorithm}.
     * @param signature the Base64 signature value, null for a template.
     * @param headers   the header names to sign, in signing order; null or empty means "date".
     * @throws IllegalArgumentException if the algorithm is not supported.
     */
    public Signature(String keyId, String algorithm, String signature, List<String> headers) {
        // An unknown algorithm becomes IllegalArgumentException so this constructor declares no
        // checked exception.
        this(keyId, toAlgorithm(algorithm), signature, headers);
    }

    public Signature(String keyId, SecureHashAlgorithm algorithm, String signature, List<String> headers) {
        this.keyId = Objects.requireNonNull(keyId, "Key id cannot be null");
        this.algorithm = Objects.requireNonNull(algorithm, "Algorithm cannot be null");
        this.signature = signature;
        List<String> names = new ArrayList<String>();
        if (headers == null || headers.isEmpty()) {
            names.add("date");
        } else {
            for (String header : headers) {
                // Names are lower-cased to agree with createSigningString, which lower-cases each
                // required name too; a null entry throws NullPointerException.
                names.add(header.toLowerCase(Locale.ROOT));
            }
        }
        // A private copy, so later changes to the caller's list do not alter the signature.
        this.headers = Collections.unmodifiableList(names);
    }

    private static SecureHashAlgorithm toAlgorithm(String algorithm) {
        try {
            return SecureHashAlgorithm.get(algorithm);
        } catch (SignatureException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String getKeyId() {
        return keyId;
    }

    public SecureHashAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * The lower-case header names in signing order (read-only).
     */
    public List<String> getHeaders() {
        return headers;
    }

    /**
     * Builds the string to sign: one "name: value" line per required header, in the given order,
     * joined by "\n" with no trailing newline. "(request-target)" gives the lower-case method, a
     * space and the uri; other values are looked up in headers ignoring case and trimmed.
     *
     * @throws SignatureException if a required header has no value.
     */
    public static String createSigningString(List<String> requiredHeaders, String method, String uri,
                                             Map<String, String> headers) throws SignatureException {
        // For example required ["date", "(request-target)"], method "GET" and uri "/a?b=1" give
        // "date: <value>\n(request-target): get /a?b=1".
        StringBuilder sb = new StringBuilder();
        for (String required : requiredHeaders) {
            String name = required.toLowerCase(Locale.ROOT);
            String value;
            // After lower-casing, "(REQUEST-TARGET)" also matches.
            if (REQUEST_TARGET.equals(name)) {
                if (method == null || uri == null) {
                    throw new SignatureException("Method and path are required for " + REQUEST_TARGET);
                }
                // Only the method is lower-cased; the uri is signed exactly as given, so it must
                // equal the path and query actually sent.
                value = method.toLowerCase(Locale.ROOT) + " " + uri;
            } else {
                // The first key that matches ignoring case wins; with keys differing only in case,
                // the map's iteration order decides.
                value = getHeaderValue(headers, name);
                if (value == null) {
                    throw new SignatureException("Missing required header " + name);
                }
                // An empty value is still signed, as "name: ".
                value = value.trim();
            }
            // The separator goes before every line but the first, so there is no trailing newline.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(name).append(": ").append(value);
        }
        return sb.toString();
    }

    private static String getHeaderValue(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The Authorization header value. The signature parameter is left out of a template.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Signature ");
        sb.append("version=\"").append(VERSION).append("\",");
        sb.append("keyId=\"").append(keyId).append("\",");
        sb.append("algorithm=\"").append(algorithm.getName()).append("\",");
        // Names are joined by single spaces in signing order; the verifier rebuilds the signing
        // string in this order.
        sb.append("headers=\"").append(String.join(" ", headers)).append('"');
        if (signature != null) {
            sb.append(",signature=\"").append(signature).append('"');
        }
        return sb.toString();
    }
}
