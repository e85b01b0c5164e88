/* Stand-in for the application server's filter descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * A filter declaration of a web descriptor.
 */
public class FilterBean extends AbstractDescriptorBean {

    public String getFilterName() {
        return getString("filter-name");
    }

    public void setFilterName(String name) {
        setString("filter-name", name);
    }

    public String getFilterClass() {
        return getString("filter-class");
    }

    public void setFilterClass(String className) {
        setString("filter-class", className);
    }

    public ParamValueBean createInitParam() {
        return addChild("init-param", new ParamValueBean());
    }

    public ParamValueBean[] getInitParams() {
        return getChildren("init-param", ParamValueBean.class);
    }
}
