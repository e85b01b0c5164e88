/* Stand-in for the application server's deployment descriptor: holds a root bean. */
package weblogic.descriptor;

/**
 * A deployment descriptor: a tree of {@link DescriptorBean}s under one root.
 */
public class Descriptor {

    private final DescriptorBean rootBean;

    Descriptor(AbstractDescriptorBean rootBean) {
        this.rootBean = rootBean;
        rootBean.setDescriptor(this);
    }

    public DescriptorBean getRootBean() {
        return rootBean;
    }

    /** The stand-in does not keep the schema version: the XML carries the root bean's own attributes. */
    public void setOriginalVersionInfo(String version) {
    }
}
