/* Stand-in for the application server's web-resource-collection descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * The URL patterns a security constraint covers.
 */
public class WebResourceCollectionBean extends AbstractDescriptorBean {

    public void setWebResourceName(String name) {
        setString("web-resource-name", name);
    }

    public void addUrlPattern(String pattern) {
        addString("url-pattern", pattern);
    }
}
