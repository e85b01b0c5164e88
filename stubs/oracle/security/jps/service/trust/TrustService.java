/*
 * Stand-in for the security platform's trust service: holds a signing key pair generated once per JVM (RSA 2048,
 * under the alias "trustservice") and the token manager that issues JWTs signed with it.
 */
package oracle.security.jps.service.trust;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import oracle.security.jps.service.trust.token.TokenManager;

public class TrustService {

    /** The alias of the signing key. */
    public static final String DEFAULT_KEY_ALIAS = "trustservice";

    private static final TrustService DEFAULT = new TrustService();

    private volatile KeyPair keyPair;
    private final TokenManager tokenManager = new TokenManager(this);

    protected TrustService() {
    }

    public static TrustService getDefault() {
        return DEFAULT;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public String getSigningKeyAlias() {
        return DEFAULT_KEY_ALIAS;
    }

    /** The public key under the alias, or null for an unknown alias. */
    public PublicKey getPublicKey(String alias) {
        return DEFAULT_KEY_ALIAS.equals(alias) ? keyPair().getPublic() : null;
    }

    /** The signing key (used by the token manager). */
    public PrivateKey getSigningKey() {
        return keyPair().getPrivate();
    }

    private KeyPair keyPair() {
        KeyPair kp = keyPair;
        if (kp == null) {
            synchronized (this) {
                kp = keyPair;
                if (kp == null) {
                    try {
                        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                        gen.initialize(2048);
                        kp = gen.generateKeyPair();
                    } catch (NoSuchAlgorithmException e) {
                        throw new IllegalStateException("RSA is not available", e);
                    }
                    keyPair = kp;
                }
            }
        }
        return kp;
    }
}
