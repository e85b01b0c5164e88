package oracle.cloud.connector.impl.rest.security.signature.oci;

import oracle.cloud.connector.impl.rest.security.signature.SignatureException;

/**
 * Signing algorithms of the HTTP Signatures scheme: the name used in the "algorithm" parameter of
 * the signature, the JCA algorithm that computes it, and the JCA engine type
 * ({@link java.security.Signature}).
 */
public enum SecureHashAlgorithm {

    /**
     * The first value is matched by get() and written into the signature; the second is passed to
     * the JCA Signature engine.
     */
    RSA_SHA256("rsa-sha256", "SHA256withRSA", java.security.Signature.class);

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
     * {@link java.security.Signature}.
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Finds the algorithm by its signature name, ignoring case.
     *
     * @throws SignatureException if no algorithm has that name.
     */
    public static SecureHashAlgorithm get(String name) throws SignatureException {
        if (name != null) {
            for (SecureHashAlgorithm algorithm : values()) {
                // Matches the signature name field, not name(), so "rsa-sha256" matches while the
                // constant name "RSA_SHA256" does not.
                if (algorithm.name.equalsIgnoreCase(name)) {
                    return algorithm;
                }
            }
        }
        // A null name also ends here, giving the message "Unsupported signature algorithm: null".
        throw new SignatureException("Unsupported signature algorithm: " + name);
    }
}
