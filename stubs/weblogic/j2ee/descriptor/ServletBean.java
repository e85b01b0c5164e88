/* Stand-in for the application server's servlet descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * A servlet declaration of a web descriptor.
 */
public class ServletBean extends AbstractDescriptorBean {

    public String getServletName() {
        return getString("servlet-name");
    }

    public void setServletName(String name) {
        setString("servlet-name", name);
    }

    public String getServletClass() {
        return getString("servlet-class");
    }

    public void setServletClass(String className) {
        setString("servlet-class", className);
    }

    public ParamValueBean createInitParam() {
        return addChild("init-param", new ParamValueBean());
    }

    public ParamValueBean[] getInitParams() {
        return getChildren("init-param", ParamValueBean.class);
    }
}
