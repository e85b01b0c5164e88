/* Stand-in for the security platform's context factory: one default context per JVM. */
package oracle.security.jps;

public class JpsContextFactory {

    private static final JpsContextFactory INSTANCE = new JpsContextFactory();
    private final JpsContext defaultContext = new JpsContext();

    protected JpsContextFactory() {
    }

    /**
     * In this stub this never fails, unlike the platform's factory, which can throw JpsException.
     */
    public static JpsContextFactory getContextFactory() {
        return INSTANCE;
    }

    /** The default context. */
    public JpsContext getContext() {
        return defaultContext;
    }
}
