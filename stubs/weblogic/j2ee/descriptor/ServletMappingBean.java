/* Stand-in for the application server's servlet-mapping descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * Maps URL patterns to a servlet.
 */
public class ServletMappingBean extends AbstractDescriptorBean {

    public String getServletName() {
        return getString("servlet-name");
    }

    public void setServletName(String name) {
        setString("servlet-name", name);
    }

    public String[] getUrlPatterns() {
        return getStrings("url-pattern");
    }

    public void setUrlPatterns(String[] patterns) {
        setStrings("url-pattern", patterns);
    }
}
