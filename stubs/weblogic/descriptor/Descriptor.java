/* Stand-in for the application server's deployment descriptor: holds a root bean and its version. */
package weblogic.descriptor;

/**
 * A deployment descriptor: a tree of {@link DescriptorBean}s under one root.
 */
public class Descriptor {

    private final DescriptorBean rootBean;
    private volatile String originalVersionInfo;

    Descriptor(AbstractDescriptorBean rootBean) {
        this.rootBean = rootBean;
        rootBean.setDescriptor(this);
    }

    public DescriptorBean getRootBean() {
        return rootBean;
    }

    /** The schema version the descriptor was written for, or null when not set. */
    public String getOriginalVersionInfo() {
        return originalVersionInfo;
    }

    public void setOriginalVersionInfo(String version) {
        this.originalVersionInfo = version;
    }
}
