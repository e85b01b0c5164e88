package oracle.cloud.connector.impl.rest.security.signature.oci;

import javax.crypto.Mac;

import oracle.cloud.connector.impl.rest.security.signature.SignatureException;

/**
 * Signing algorithms of the HTTP Signatures scheme: the name used in the "algorithm" parameter of
 * the signature, the JCA algorithm that computes it, and the JCA engine type, either
 * {@link java.security.Signature} for key pairs or {@link Mac} for shared secrets.
 */
public enum SecureHashAlgorithm {

    HMAC_SHA1("hmac-sha1", "HmacSHA1", Mac.class),
    HMAC_SHA224("hmac-sha224", "HmacSHA224", Mac.class),
    HMAC_SHA256("hmac-sha256", "HmacSHA256", Mac.class),
    HMAC_SHA384("hmac-sha384", "HmacSHA384", Mac.class),
    HMAC_SHA512("hmac-sha512", "HmacSHA512", Mac.class),
    RSA_SHA1("rsa-sha1", "SHA1withRSA", java.security.Signature.class),
    RSA_SHA256("rsa-sha256", "SHA256withRSA", java.security.Signature.class),
    RSA_SHA384("rsa-sha384", "SHA384withRSA", java.security.Signature.class),
    RSA_SHA512("rsa-sha512", "SHA512withRSA", java.security.Signature.class),
    ECDSA_SHA256("ecdsa-sha256", "SHA256withECDSA", java.security.Signature.class),
    ECDSA_SHA384("ecdsa-sha384", "SHA384withECDSA", java.security.Signature.class),
    ECDSA_SHA512("ecdsa-sha512", "SHA512withECDSA", java.security.Signature.class);

    private final String name;
    private final String algorithmName;
    private final Class<?> type;

    SecureHashAlgorithm(String name, String algorithmName, Class<?> type) {
        this.name = name;
        this.algorithmName = algorithmName;
        this.type = type;
    }

    /**
     * The name written into the signature, e.g. "rsa-sha256".
     */
    public String getName() {
        return name;
    }

    /**
     * The JCA algorithm name, e.g. "SHA256withRSA".
     */
    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * {@link java.security.Signature} or {@link Mac}.
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Finds the algorithm by its signature name or its JCA name, ignoring case.
     *
     * @throws SignatureException if no algorithm has that name.
     */
    public static SecureHashAlgorithm get(String name) throws SignatureException {
        if (name != null) {
            for (SecureHashAlgorithm algorithm : values()) {
                if (algorithm.name.equalsIgnoreCase(name) || algorithm.algorithmName.equalsIgnoreCase(name)) {
                    return algorithm;
                }
            }
        }
        throw new SignatureException("Unsupported signature algorithm: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
