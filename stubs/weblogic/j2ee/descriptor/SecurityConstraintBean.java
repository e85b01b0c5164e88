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

    public WebResourceCollectionBean[] getWebResourceCollections() {
        return getChildren("web-resource-collection", WebResourceCollectionBean.class);
    }

    public AuthConstraintBean createAuthConstraint() {
        return addChild("auth-constraint", new AuthConstraintBean());
    }

    public AuthConstraintBean getAuthConstraint() {
        return getChild("auth-constraint", AuthConstraintBean.class);
    }

    public UserDataConstraintBean createUserDataConstraint() {
        return addChild("user-data-constraint", new UserDataConstraintBean());
    }

    public UserDataConstraintBean getUserDataConstraint() {
        return getChild("user-data-constraint", UserDataConstraintBean.class);
    }
}
