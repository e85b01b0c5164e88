/* Stand-in for the application server's user-data-constraint descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * The transport guarantee (NONE, INTEGRAL, CONFIDENTIAL) of a security constraint.
 */
public class UserDataConstraintBean extends AbstractDescriptorBean {

    public void addDescription(String description) {
        addString("description", description);
    }

    public void setTransportGuarantee(String guarantee) {
        setString("transport-guarantee", guarantee);
    }
}
