/* Stand-in for the application server's login-config descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * How users of a web application authenticate.
 */
public class LoginConfigBean extends AbstractDescriptorBean {

    public void setAuthMethod(String method) {
        setString("auth-method", method);
    }
}
