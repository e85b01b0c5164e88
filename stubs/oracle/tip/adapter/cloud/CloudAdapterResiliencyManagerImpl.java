/* Stand-in for the host's resiliency manager: only a quiesced flag, which the host sets. */
package oracle.tip.adapter.cloud;

public final class CloudAdapterResiliencyManagerImpl {

    private static final CloudAdapterResiliencyManagerImpl INSTANCE = new CloudAdapterResiliencyManagerImpl();

    private volatile boolean quiesced;

    private CloudAdapterResiliencyManagerImpl() {
    }

    public static CloudAdapterResiliencyManagerImpl getSingletonInstance() {
        return INSTANCE;
    }

    /** True while the system takes no new inbound messages. */
    public boolean isQuiesced() {
        return quiesced;
    }

    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }
}
