/* Stand-in for the OAuth client's security manager: gives access to the credential store. */
package oracle.cloud.security.oauth;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

public class SecurityManager {

    private static final SecurityManager INSTANCE = new SecurityManager();

    private CredentialStoreFrameworkWrapper csfWrapper;

    protected SecurityManager() {
    }

    public static SecurityManager getInstance() {
        return INSTANCE;
    }

    /** The host's credential store, opened on first use. */
    public synchronized CredentialStoreFrameworkWrapper getCsfWrapper() {
        if (csfWrapper == null) {
            try {
                csfWrapper = new CredentialStoreFrameworkWrapperImpl();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot open the credential store", e);
            }
        }
        return csfWrapper;
    }
}
