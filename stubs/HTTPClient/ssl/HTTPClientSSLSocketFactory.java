/*
 * Stand-in for the old HTTP client's SSL socket factory: hands out the JDK SSLContext's factory, set up from
 * the system properties (HTTPClient.ssl.contextAlgorithm, javax.net.ssl.keyStore*, HTTPClient.ssl.identityAlias).
 */
package HTTPClient.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

public final class HTTPClientSSLSocketFactory {

    private static final String CONTEXT_ALGORITHM = "HTTPClient.ssl.contextAlgorithm";
    private static final String IDENTITY_ALIAS = "HTTPClient.ssl.identityAlias";

    private HTTPClientSSLSocketFactory() {
    }

    /**
     * A factory for the protocol in HTTPClient.ssl.contextAlgorithm (default TLSv1.2), trusting the JDK's
     * default trust store (javax.net.ssl.trustStore) and, when javax.net.ssl.keyStore is set, presenting the
     * key under HTTPClient.ssl.identityAlias (or any key, when no alias is set) for two-way SSL.
     */
    public static SSLSocketFactory getInstance() throws IOException, GeneralSecurityException {
        String protocol = System.getProperty(CONTEXT_ALGORITHM, "TLSv1.2");
        SSLContext ctx = SSLContext.getInstance(protocol);
        ctx.init(keyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    private static KeyManager[] keyManagers() throws IOException, GeneralSecurityException {
        String location = System.getProperty("javax.net.ssl.keyStore");
        if (location == null || location.isEmpty() || "NONE".equals(location)) {
            return null;
        }
        String type = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
        String pwd = System.getProperty("javax.net.ssl.keyStorePassword");
        char[] password = pwd == null ? null : pwd.toCharArray();
        KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(location)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        KeyManager[] kms = kmf.getKeyManagers();
        final String alias = System.getProperty(IDENTITY_ALIAS);
        if (alias == null || alias.isEmpty()) {
            return kms;
        }
        for (int i = 0; i < kms.length; i++) {
            if (kms[i] instanceof X509KeyManager) {
                kms[i] = new AliasKeyManager((X509KeyManager) kms[i], alias);
            }
        }
        return kms;
    }

    /** Presents only the configured client alias. */
    private static final class AliasKeyManager implements X509KeyManager {
        private final X509KeyManager km;
        private final String alias;

        AliasKeyManager(X509KeyManager km, String alias) {
            this.km = km;
            this.alias = alias;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return km.getClientAliases(keyType, issuers);
        }

        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return km.getPrivateKey(alias) != null ? alias : null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return km.getServerAliases(keyType, issuers);
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return km.chooseServerAlias(keyType, issuers, socket);
        }

        public X509Certificate[] getCertificateChain(String a) {
            return km.getCertificateChain(a);
        }

        public PrivateKey getPrivateKey(String a) {
            return km.getPrivateKey(a);
        }
    }
}
