/* Stand-in for the security platform's context: hands out its services (here the trust service). */
package oracle.security.jps;

import oracle.security.jps.service.trust.TrustService;

public class JpsContext {

    JpsContext() {
    }

    /** The service of that type, or null when this context has none. */
    public <T> T getServiceInstance(Class<T> serviceClass) {
        if (serviceClass == TrustService.class) {
            return serviceClass.cast(TrustService.getDefault());
        }
        return null;
    }
}
