/*
 * Stand-in for the OAuth client's provider factory contract, implemented by an adapter's connection factory. The
 * default hands out the standard OAuthSecurityProvider for an auth context.
 */
package oracle.cloud.security.oauth.client;

import oracle.cloud.security.oauth.client.context.AuthContext;

public interface AbstractSecurityProviderFactory {

    /** Makes the security provider for an auth context. */
    interface SecurityProviderFactory {
        OAuthSecurityProvider getSecurityProvider(AuthContext authContext) throws Exception;
    }

    default SecurityProviderFactory getOAuthSecurityProviderFactory() {
        return OAuthSecurityProvider::new;
    }
}
