/* Stand-in for the application server's filter-mapping descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * Applies a filter to servlets by name.
 */
public class FilterMappingBean extends AbstractDescriptorBean {

    public String getFilterName() {
        return getString("filter-name");
    }

    public void setFilterName(String name) {
        setString("filter-name", name);
    }

    public String[] getServletNames() {
        return getStrings("servlet-name");
    }

    public void setServletNames(String[] names) {
        setStrings("servlet-name", names);
    }
}
