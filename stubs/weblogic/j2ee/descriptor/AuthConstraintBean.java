/* Stand-in for the application server's auth-constraint descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * The roles allowed by a security constraint.
 */
public class AuthConstraintBean extends AbstractDescriptorBean {

    public void addDescription(String description) {
        addString("description", description);
    }

    public void addRoleName(String roleName) {
        addString("role-name", roleName);
    }
}
