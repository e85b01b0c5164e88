/*
 * Stand-in for the REST security kit's JWT: decodes a compact JWS (RFC 7515/7519), exposes its header and claims,
 * signs new tokens and verifies RS256 signatures on the JDK, with Jackson for the JSON.
 */
package oracle.security.restsec.jwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.service.trust.TrustService;

public class JwtToken {

    /** The signing algorithms supported, by their JWS names. */
    public enum SIGN_ALGORITHM {
        RS256("SHA256withRSA");

        private final String jcaName;

        SIGN_ALGORITHM(String jcaName) {
            this.jcaName = jcaName;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE =
            new TypeReference<LinkedHashMap<String, Object>>() { };

    private final String compact;
    private final Map<String, Object> header;
    private final Map<String, Object> claims;
    private final byte[] signature;

    /**
     * Decodes a compact token (header.payload.signature). The signature is not checked here: see
     * {@link #verify(PublicKey)}.
     */
    public JwtToken(String compact) throws JwtException {
        if (compact == null) {
            throw new JwtException("No token given");
        }
        String[] parts = compact.trim().split("\\.", -1);
        if (parts.length != 3) {
            throw new JwtException("Not a compact JWS: expected 3 parts, found " + parts.length);
        }
        try {
            Base64.Decoder dec = Base64.getUrlDecoder();
            this.header = Collections.unmodifiableMap(
                    MAPPER.readValue(dec.decode(parts[0]), MAP_TYPE));
            this.claims = Collections.unmodifiableMap(
                    MAPPER.readValue(dec.decode(parts[1]), MAP_TYPE));
            this.signature = dec.decode(parts[2]);
        } catch (Exception e) {
            throw new JwtException("Cannot decode the token: " + e.getMessage(), e);
        }
        this.compact = compact.trim();
    }

    /**
     * Builds and signs a token.
     *
     * @param claims the claims (values: strings, numbers, booleans, lists or maps)
     * @param alg the signing algorithm
     * @param keyId the "kid" header (null: none)
     * @param key the signing key
     */
    public static JwtToken sign(Map<String, Object> claims, SIGN_ALGORITHM alg, String keyId, PrivateKey key)
            throws JwtException {
        Map<String, Object> header = new LinkedHashMap<String, Object>();
        header.put("alg", alg.name());
        header.put("typ", "JWT");
        if (keyId != null) {
            header.put("kid", keyId);
        }
        try {
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            String signingInput = enc.encodeToString(MAPPER.writeValueAsBytes(header)) + "."
                    + enc.encodeToString(MAPPER.writeValueAsBytes(claims));
            Signature s = Signature.getInstance(alg.jcaName);
            s.initSign(key);
            s.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return new JwtToken(signingInput + "." + enc.encodeToString(s.sign()));
        } catch (JwtException e) {
            throw e;
        } catch (Exception e) {
            throw new JwtException("Cannot sign the token: " + e.getMessage(), e);
        }
    }

    /** The value of a claim (a String, Number, Boolean, List or Map), or null. */
    public Object getClaimParameter(String name) {
        return claims.get(name);
    }

    public String getIssuer() {
        return (String) claims.get("iss");
    }

    public String getKeyId() {
        return (String) header.get("kid");
    }

    private SIGN_ALGORITHM getSignatureAlgorithm() throws JwtException {
        Object alg = header.get("alg");
        try {
            return SIGN_ALGORITHM.valueOf(String.valueOf(alg));
        } catch (IllegalArgumentException e) {
            throw new JwtException("Unsupported signing algorithm: " + alg);
        }
    }

    /** The date claim (seconds since the epoch) of that name, or null. */
    private Date dateClaim(String name) {
        Object v = claims.get(name);
        return v instanceof Number ? new Date(((Number) v).longValue() * 1000L) : null;
    }

    /**
     * True when the signature was made with the private key of this public key and the token is within its
     * validity (exp, nbf).
     */
    public boolean verify(PublicKey key) throws JwtException {
        if (key == null) {
            return false;
        }
        SIGN_ALGORITHM alg = getSignatureAlgorithm();
        int dot = compact.lastIndexOf('.');
        try {
            Signature s = Signature.getInstance(alg.jcaName);
            s.initVerify(key);
            s.update(compact.substring(0, dot).getBytes(StandardCharsets.US_ASCII));
            if (!s.verify(signature)) {
                return false;
            }
        } catch (GeneralSecurityException e) {
            return false;
        }
        long now = System.currentTimeMillis();
        Date exp = dateClaim("exp");
        Date nbf = dateClaim("nbf");
        return (exp == null || exp.getTime() > now) && (nbf == null || nbf.getTime() <= now);
    }

    /** {@link #verify(PublicKey)} with the trust service's key under the alias (e.g. "trustservice"). */
    public boolean verify(String keyAlias) throws JwtException {
        TrustService ts = JpsContextFactory.getContextFactory().getContext().getServiceInstance(TrustService.class);
        return verify(ts.getPublicKey(keyAlias));
    }

    /** The compact form. */
    public String serialize() {
        return compact;
    }

    @Override
    public String toString() {
        return compact;
    }
}
