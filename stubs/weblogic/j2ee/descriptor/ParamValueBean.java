/* Stand-in for the application server's init-param descriptor bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * A name/value parameter (init-param, context-param).
 */
public class ParamValueBean extends AbstractDescriptorBean {

    public String getParamName() {
        return getString("param-name");
    }

    public void setParamName(String name) {
        setString("param-name", name);
    }

    public String getParamValue() {
        return getString("param-value");
    }

    public void setParamValue(String value) {
        setString("param-value", value);
    }
}
