/* Stand-in for the application server's security-role-assignment descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor.wl;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * Maps a security role to principal names.
 */
public class SecurityRoleAssignmentBean extends AbstractDescriptorBean {

    public void setRoleName(String roleName) {
        setString("role-name", roleName);
    }

    public void addPrincipalName(String principal) {
        addString("principal-name", principal);
    }
}
