/* Stand-in for the web-services policy agent's servlet filter: a plain pass-through (no policy is enforced here). */
package oracle.wsm.agent.handler.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SecurityFilter implements Filter {

    /** The init parameter that names the attached policy set. */
    public static final String POLICY_SET_PARAM = "oracle.wsm.metadata.policySet";

    private FilterConfig filterConfig;
    private String policySet;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        this.policySet = filterConfig == null ? null : filterConfig.getInitParameter(POLICY_SET_PARAM);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        filterConfig = null;
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    /** The policy set named at init, or null. */
    public String getPolicySet() {
        return policySet;
    }
}
