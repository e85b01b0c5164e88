/* Stand-in for the application server's custom-module descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor.wl;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * A custom module entry of an application descriptor.
 */
public class CustomModuleBean extends AbstractDescriptorBean {

    public String getUri() {
        return getString("uri");
    }

    public void setUri(String uri) {
        setString("uri", uri);
    }
}
