/* Stand-in for the application server's web descriptor (web.xml) root bean: a plain holder. */
package weblogic.j2ee.descriptor;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * The root of a web application descriptor.
 */
public class WebAppBean extends AbstractDescriptorBean {

    @Override
    protected String getNamespace() {
        return "http://xmlns.jcp.org/xml/ns/javaee";
    }

    public String getVersion() {
        return getAttribute("version");
    }

    public void setVersion(String version) {
        setAttribute("version", version);
    }

    public ServletBean createServlet() {
        return addChild("servlet", new ServletBean());
    }

    public ServletBean[] getServlets() {
        return getChildren("servlet", ServletBean.class);
    }

    public ServletMappingBean createServletMapping() {
        return addChild("servlet-mapping", new ServletMappingBean());
    }

    public ServletMappingBean[] getServletMappings() {
        return getChildren("servlet-mapping", ServletMappingBean.class);
    }

    public FilterBean createFilter() {
        return addChild("filter", new FilterBean());
    }

    public FilterBean[] getFilters() {
        return getChildren("filter", FilterBean.class);
    }

    public FilterMappingBean createFilterMapping() {
        return addChild("filter-mapping", new FilterMappingBean());
    }

    public FilterMappingBean[] getFilterMappings() {
        return getChildren("filter-mapping", FilterMappingBean.class);
    }

    public SecurityConstraintBean createSecurityConstraint() {
        return addChild("security-constraint", new SecurityConstraintBean());
    }

    public LoginConfigBean createLoginConfig() {
        return addChild("login-config", new LoginConfigBean());
    }

    public SecurityRoleBean createSecurityRole() {
        return addChild("security-role", new SecurityRoleBean());
    }
}
