/* Stand-in for the application server's server-specific web descriptor root bean: a plain holder. */
package weblogic.j2ee.descriptor.wl;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * The root of the server-specific part of a web application descriptor.
 */
public class WeblogicWebAppBean extends AbstractDescriptorBean {

    public void setWlDispatchPolicies(String[] policies) {
        setStrings("wl-dispatch-policy", policies);
    }

    public SecurityRoleAssignmentBean createSecurityRoleAssignment() {
        return addChild("security-role-assignment", new SecurityRoleAssignmentBean());
    }
}
