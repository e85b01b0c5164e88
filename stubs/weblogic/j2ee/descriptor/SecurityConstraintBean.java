/* Stand-in for the application server's security-constraint descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * A security constraint of a web descriptor.
 */
public class SecurityConstraintBean extends AbstractDescriptorBean {

    public WebResourceCollectionBean createWebResourceCollection() {
        return addChild("web-resource-collection", new WebResourceCollectionBean());
    }

    public AuthConstraintBean createAuthConstraint() {
        return addChild("auth-constraint", new AuthConstraintBean());
    }

    public UserDataConstraintBean createUserDataConstraint() {
        return addChild("user-data-constraint", new UserDataConstraintBean());
    }
}
