/*
 * Stand-in for the OAuth client's handler factory contract, implemented by an adapter's connection factory. The
 * default hands out a DefaultAuthSecurityHandler.
 */
package oracle.cloud.security.oauth.client;

public interface AbstractSecurityHandlerFactory {

    /** Makes security handlers. */
    interface SecurityHandlerFactory {
        OAuthSecurityHandler getSecurityHandler();
    }

    default SecurityHandlerFactory getSecurityHandlerFactory() {
        return DefaultAuthSecurityHandler::new;
    }
}
