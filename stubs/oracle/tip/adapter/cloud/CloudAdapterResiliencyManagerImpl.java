/* Stand-in for the host's resiliency manager: the system is never quiesced. */
package oracle.tip.adapter.cloud;

public final class CloudAdapterResiliencyManagerImpl {

    private static final CloudAdapterResiliencyManagerImpl INSTANCE = new CloudAdapterResiliencyManagerImpl();

    private CloudAdapterResiliencyManagerImpl() {
    }

    public static CloudAdapterResiliencyManagerImpl getSingletonInstance() {
        return INSTANCE;
    }

    /** True while the system takes no new inbound messages. */
    public boolean isQuiesced() {
        return false;
    }
}
