/* Stand-in for the application server's descriptor bean contract. */
package weblogic.descriptor;

/**
 * A node of a deployment descriptor tree.
 */
public interface DescriptorBean {

    /** The descriptor whose tree this bean is part of. */
    Descriptor getDescriptor();

    /** The bean this one was created in, or null for a root bean. */
    DescriptorBean getParentBean();
}
