/* Stand-in for the OAuth client's security manager: gives access to the credential store. */
package oracle.cloud.security.oauth;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

public class SecurityManager {

    private static final SecurityManager INSTANCE = new SecurityManager();

    private volatile CredentialStoreFrameworkWrapper csfWrapper;

    protected SecurityManager() {
    }

    public static SecurityManager getInstance() {
        return INSTANCE;
    }

    /** The credential store (the host's default one unless another was set). */
    public CredentialStoreFrameworkWrapper getCsfWrapper() {
        CredentialStoreFrameworkWrapper w = csfWrapper;
        if (w == null) {
            synchronized (this) {
                if (csfWrapper == null) {
                    try {
                        csfWrapper = new CredentialStoreFrameworkWrapperImpl();
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot open the credential store", e);
                    }
                }
                w = csfWrapper;
            }
        }
        return w;
    }

    public void setCsfWrapper(CredentialStoreFrameworkWrapper csfWrapper) {
        this.csfWrapper = csfWrapper;
    }
}
