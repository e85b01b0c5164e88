package oracle.cloud.connector.impl.rest.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * A FilterConfig implementation that wraps another FilterConfig so as to
 * configure the OWSM policy filter from OWSM policy as a String.
 * 
 */

public class OwsmFilterConfig implements FilterConfig {

    /**
     * Init parameter name under which the generated policy set XML is exposed.
     */
    private final String PARAM_POLICYSET =
    // policy retrieve location detected by filter
            "oracle.wsm.metadata.policySet";

    /**
     * %s is filled with the policy URI; the result attaches that policy as enabled security to
     * every REST resource.
     */
    private final String TEMPLATE_POLICYSET =
    // SCA enveloper for policy String
            "<sca11:policySet name=\"policySet\" \n" +
            "     appliesTo=\"REST-Resource()\" \n" +
            "     attachTo=\"Service('*')\" \n" +
            "     xmlns:sca11=\"http://docs.oasis-open.org/ns/opencsa/sca/200903\" \n" +
            "     xmlns:orawsp=\"http://schemas.oracle.com/ws/2006/01/policy\" \n" +
            "     xmlns:wsp15=\"http://www.w3.org/ns/ws-policy\">\n" +
            "        <wsp15:PolicyReference \n           URI=\"%s\"\n" +
            "           orawsp:category=\"security\" orawsp:status=\"enabled\"> \n" +
            "        </wsp15:PolicyReference>\n" +
            "     </sca11:policySet>";

    // delegate FilterConfig to wrap
    private FilterConfig filterConfig;

    // actual policy set to use
    private String policy;

    // policy set xml used as filter config.
    private String policySet;

    /**
     * Instantiates a new FilterConfig.
     * 
     * @param filterConfig
     *            filter config to wrap
     * @param policy
     *            the policy to be used to configure the filter
     */
    OwsmFilterConfig(FilterConfig filterConfig, final String policy) {
        this.filterConfig = filterConfig;
        this.policy = policy;

        if (null != policy) {
            // A null policy leaves policySet null, so the parameter reads as null and is not added
            // to the name list.
            this.policySet = String.format(TEMPLATE_POLICYSET, policy);
        }

    }

    /*
     * @see javax.servlet.FilterConfig#getFilterName()
     */
    @Override
    public String getFilterName() {
        return filterConfig.getFilterName();
    }

    /*
     * @see javax.servlet.FilterConfig#getServletContext()
     */
    @Override
    public ServletContext getServletContext() {
        return filterConfig.getServletContext();
    }

    /*
     * @see javax.servlet.FilterConfig#getInitParameter(java.lang.String)
     */
    @Override
    public String getInitParameter(String name) {
        // search for policySet init parameter
        if (PARAM_POLICYSET.equals(name)) {
            // return policySet String (XML) as value of the parameter if
            // available
            return policySet;

        } else {
            // look for init parameter in filterConfig for other parameter name
            // definitions
            return filterConfig.getInitParameter(name);
        }
    }

    /*
     * @see javax.servlet.FilterConfig#getInitParameterNames()
     */
    @Override
    public Enumeration<String> getInitParameterNames() {

        // With no policy set, the wrapped enumeration is returned as is, even when it is null.
        Enumeration<String> filterParams = filterConfig.getInitParameterNames();

        if (null != policySet) {
            // policy set has been configured, add policy set definition to enveloped parameters and return enumeration
            ArrayList<String> params =
                    // Copy params from filter to a new enumeration
                    (null != filterParams && filterParams.hasMoreElements()) ? Collections.list(filterParams)
                            : new ArrayList<String>();

            // add policySet parameter
            params.add(PARAM_POLICYSET);

            // Gives the wrapped names followed by the policy set name; if the wrapped config
            // already declares that name it appears twice.
            return Collections.enumeration(params);

        } else {
            // no policy configured, return plain filter parameters
            return filterParams;
        }
    }
}
