/* Stand-in for the application server's security-role descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * A security role declared by a web application.
 */
public class SecurityRoleBean extends AbstractDescriptorBean {

    public void addDescription(String description) {
        addString("description", description);
    }

    public void setRoleName(String roleName) {
        setString("role-name", roleName);
    }
}
