/*
 * Servlet filter that picks, per request, which security filter guards an inbound REST call, then
 * delegates to it or bypasses it. Metadata, Swagger, OpenAPI and OPTIONS requests go straight down
 * the chain. Requests that isRequestFromParentFlow accepts run as a Subject decoded from a
 * verified bearer JWT. All others get a filter chosen from the endpoint's connection properties,
 * and these filters are cached per policy name in a shared map. After the chain, a 400, 401 or 403
 * status is recorded as an error instance and fault metric, and init must run first so the default
 * filter and the stored FilterConfig exist.
 */
package oracle.cloud.connector.impl.rest.security;

import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.rest.MetadataURIs;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.soap.HttpRequestException;
import oracle.security.restsec.jwt.JwtException;
import oracle.security.restsec.jwt.JwtToken;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.wsm.agent.handler.servlet.SecurityFilter;
import oracle.wsm.security.policy.scenario.util.ScenarioUtils;

import weblogic.security.Security;

/**
 *
 * Filter class which takes care of assigning a security filter and delegating
 * the request to it. The filter for a request can be determined by runtime properties.
 *
 */
public class RestSecurityFilter implements Filter {
    /**
     * Base address handed to MetadataURIs for requests that isMockRequest matches; for all other
     * requests the base address is null.
     */
    private static final String MOCK_BASE_ADDRESS = "https://mock-host.example:7004";
    private static final String MOCK = "EasyMock";
    /**
     * Default filter, used when configurable inbound security is off, when no policy is set, or
     * when the policy equals the one given to setPolicy; it is created in the constructor and
     * initialised in init.
     */
    private Filter securityFilter;
    /**
     * Only set through setPolicy; while it is null, no request policy can equal it, so every
     * configured policy uses a filter from the cache.
     */
    private String policy;
    /**
     * Saved by init and wrapped in OwsmFilterConfig to initialise each per-policy SecurityFilter.
     */
    private FilterConfig filterConfig;
    private static Logger LOGGER = Logger.getLogger("oracle.soa.adapter.cloud");
    private static final String INBOUND_HTTP_BASIC_AUTH_POLICY = "oracle/wss_http_token_service_policy";
    private static final String INBOUND_HTTP_MULTI_TOKEN_POLICY = "oracle/multi_token_rest_service_policy";
    /**
     * Request attribute written by getSecurityFilterForRequestPolicy: TRUE for the basic-auth
     * policy, FALSE for any other policy, and left unset when the method returns the default
     * filter early.
     */
    private static final String BASIC_AUTH_ATTRIBUTE = RestSecurityFilter.class.getName() + ".basicAuth";
    /**
     * Per-policy filters keyed by the effective policy name; lookup, insertion and destroy all
     * synchronize on this instance.
     */
    private final Map<String, Filter> policyFilters = new HashMap<String, Filter>();
	/**
	 * A Referer with one of these paths and TEST_UI_QUERY as an exact query parameter counts as a
	 * test-page request, which skips the basic-auth challenge.
	 */
	private static final List<String> TEST_UI_PATHS = new ArrayList<String>();
	private static final String TEST_UI_QUERY = "root=invokeIntegration";

    /**
     * Messages for the three statuses doFilter records as faults; any other status returns before
     * this map is read.
     */
    private static Map<Integer, String> httpErrorMap = new HashMap<Integer,String>();
    static {
        httpErrorMap.put(401, " HTTP STATUS 401 Unauthorized");
        httpErrorMap.put(400, " HTTP STATUS 400"+"Bad Request" );
        httpErrorMap.put(403, " HTTP STATUS 403"+"Forbidden");
    }
    static {
    	TEST_UI_PATHS.add("/ic/home/");
    	TEST_UI_PATHS.add("/ic/home/index.html");
    }
    /**
     * The default filter exists from construction but is only initialised in init;
     * setSecurityFilter can replace it later.
     */
    public RestSecurityFilter() {
        securityFilter = new SecurityFilter();
    }

    @Override
    public void destroy() {
        securityFilter.destroy();
        // Destroys every cached filter and then empties the map under the same lock used for
        // lookups, so a later request would build and init a fresh filter.
        synchronized (this) {
            for (Filter policyFilter : policyFilters.values()) {
                policyFilter.destroy();
            }
            policyFilters.clear();
        }
    }

    /**
     * Chooses the filter from the endpoint's connection properties. Example:
     * rest.inbound.security.configurable is "true" and security is
     * oracle/wss_http_token_service_policy. The attribute is then set TRUE and the policy becomes
     * the multi-token policy. Unless that policy equals this.policy, the cached filter for it is
     * returned, or a new one is built and cached.
     */
    private Filter getSecurityFilterForRequestPolicy(HttpServletRequest httpRequest) throws ServletException,
                                                                                     HttpRequestException {
        try {
            CloudAdapterEndpointContext endpointContext = CloudAdapterUtil.getEndpointContext(httpRequest);
            String inBoundSecurityConfigurable =
                (String)endpointContext.getCloudInvocationContext().getCloudConnectionProperties().get("rest.inbound.security.configurable");
            // Boolean.parseBoolean gives false for null or for any text other than "true" in some
            // case, so a missing property falls back to the default filter.
            if (!Boolean.parseBoolean(inBoundSecurityConfigurable)) {
                return securityFilter;
            }

            String policy =
                (String)endpointContext.getCloudInvocationContext().getCloudConnectionProperties().get("security");
            if (null == policy) {
                return securityFilter;
            }
            // Basic-auth requests are served by the multi-token filter; the TRUE attribute lets
            // doFilter answer 401 itself when no Basic Authorization header is sent.
            if (isBasicAuthPolicy(policy)) {
                httpRequest.setAttribute(BASIC_AUTH_ATTRIBUTE, Boolean.TRUE);
                policy = INBOUND_HTTP_MULTI_TOKEN_POLICY;
            }
            else
                httpRequest.setAttribute(BASIC_AUTH_ATTRIBUTE, Boolean.FALSE);

            if (policy.equals(this.policy)) {
                return securityFilter;
            }

            // Lookup and insertion share one lock, so two concurrent first requests for a policy
            // build and init only one filter.
            synchronized (this) {
                Filter policyFilter = policyFilters.get(policy);
                if (policyFilter == null) {
                    // This policy gets an OBOSecurityFilter, cached without calling init; every
                    // other policy gets a SecurityFilter initialised with a config carrying that
                    // policy name.
                    if (policy.equals("ics/http_oci_obo_token_policy")) {
                        policyFilter = new OBOSecurityFilter();
                    } else {
                        policyFilter = new SecurityFilter();
                        policyFilter.init(getFilterConfigWithPolicy(policy));
                    }
                    policyFilters.put(policy, policyFilter);
                }
                return policyFilter;
            }
        } catch (HttpRequestException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a null endpoint context, a non-String property or a
            // failed filter init, becomes a 503 carrying the original message.
            throw new HttpRequestException(e.getMessage(), 503);
        }
    }

    

	private boolean isTestPageRequest(HttpServletRequest httpRequest) {
    	String header = httpRequest.getHeader("Referer");
    	if (null == header || header.isEmpty())
    		return false;
    	else
    		LOGGER.log(Level.FINEST,"Checking testpage request for {0}  " + header )  ;
    	try {
			URI uri = URI.create(header);
			String path = uri.getPath();
			if (!TEST_UI_PATHS.contains(path)) {
				return false;
			}
			String query = uri.getQuery();
			if (null == query || query.trim().isEmpty())
				return false;
			String[] queryParams = query.split("&");
			for (String q : queryParams) {
				if (TEST_UI_QUERY.equals(q)) {
					return true;
				}
			}
			return false;
		} catch (Throwable t) {
			// URI.create throws on a malformed Referer; that case is logged and treated as not a
			// test-page request.
			LOGGER.warning("Assumimng not a test page request. Unparsable referer header  " + header );
			return false;
		}
    	
	}

	private boolean isBasicAuthPolicy(String policy) {

        return INBOUND_HTTP_BASIC_AUTH_POLICY.equals(policy);
    }

    /**
     * Writes an HTML error page whose body includes the exception's localized message; doFilter
     * sets status 503 before calling this.
     */
    protected void respondWithInternalServerError503(HttpServletRequest request, HttpServletResponse response,
                                                     Exception reason) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Error 503--Service Unavailable</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        sb.append("<FONT FACE=Helvetica><BR CLEAR=all>\n");
        sb.append("<TABLE border=0 cellspacing=5><TR><TD><BR CLEAR=all>\n");
        sb.append("<FONT FACE=\"Helvetica\" COLOR=\"black\" SIZE=\"3\"><H2>Error 503--Service Unavailable</H2>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("<TABLE border=0 width=100% cellpadding=10><TR><TD VALIGN=top WIDTH=100% ");
        sb.append("BGCOLOR=white><FONT FACE=\"Courier New\"><FONT FACE=\"Helvetica\" SIZE=\"3\">");
        sb.append("<H3>From RFC 2068 <i>Hypertext Transfer Protocol -- HTTP/1.1</i>:</H3>\n");
        sb.append("</FONT><FONT FACE=\"Helvetica\" SIZE=\"3\"><H4>503 Service Unavailable</H4>\n");
        sb.append("</FONT><P><FONT FACE=\"Courier New\">The server encountered an unexpected condition ");
        sb.append("which prevented it from fulfilling the request.</p><p>\n");
        sb.append("<b>" + reason.getLocalizedMessage() + "</b>");
        sb.append("\n</FONT></P>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");
        response.setContentType("text/html");
        response.setCharacterEncoding("utf-8");
        response.getWriter().write(sb.toString());
    }

    private FilterConfig getFilterConfigWithPolicy(String policy) {
        // Wraps the config saved by init so that the new filter sees the given policy name.
        return new OwsmFilterConfig(filterConfig, policy);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                                     ServletException {

        // Start time for the elapsed time reported with each fault metric.
        long t = System.currentTimeMillis(); 
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        // Metadata and OPTIONS requests go down the chain with no security filter at all.
        if (isMetadataRequest(httpRequest)) {
            chain.doFilter(httpRequest, httpResponse);
        } else if (httpRequest.getMethod().equals("OPTIONS")) {
            chain.doFilter(httpRequest, httpResponse);
        } else if (oracle.tip.adapter.cloud.CloudAdapterUtil.isRequestFromParentFlow(httpRequest)) {
            // Parent-flow requests skip the policy filters. If the token is missing or invalid,
            // the status is left at 401 and the exception is only logged, so the status check
            // below still runs.
            try {
            	LOGGER.log(Level.FINE,"[RestSecurtiyFilter] Request is received from parent flow, bypassing owsm");
                runAsSubjectFromJwtAndBypassOwsm(httpRequest, httpResponse, chain);
            } catch (HttpRequestException e) {
                LOGGER.log(Level.SEVERE, "Unable to run child flow due to: [" + e.getMessage() + "]", e);
            }
        } else {
        	LOGGER.log(Level.FINE,"[RestSecurtiyFilter] Request is not received by an identified parent flow.");
            try {
                // Example: under the basic-auth policy, a request with no Basic Authorization
                // header and no test-page Referer gets 401 with a Basic WWW-Authenticate header.
                // That request never reaches a filter or the chain. With the header, or coming
                // from the test page, it goes to the multi-token filter.
                Filter securityFilterForPolicy = getSecurityFilterForRequestPolicy(httpRequest);
                // handle basic auth usecase. owsm doesn't do that out the box
                if (Boolean.TRUE.equals(httpRequest.getAttribute(BASIC_AUTH_ATTRIBUTE)) && !isTestPageRequest(httpRequest) && !isBasicAuthHeader(httpRequest)) {

                    ((HttpServletResponse)response).setStatus(401);
                    ((HttpServletResponse)response).setHeader("WWW-Authenticate", "Basic realm=\"owsm\"");

                } else if (null != securityFilterForPolicy) {
                    // Logs which filter class was picked, telling the default SecurityFilter apart
                    // from an OBOSecurityFilter.
                    LOGGER.log(Level.FINE,"[RestSecurtiyFilter] Selected filter : "+ securityFilterForPolicy.getClass().getSimpleName());
                    securityFilterForPolicy.doFilter(request, response, chain);
                } else {

                    securityFilter.doFilter(request, response, chain);
                }
            } catch (HttpRequestException exp) {
                LOGGER.log(Level.SEVERE, "[RestSecurityFilter] Not able to handle the request: [" + exp.getMessage() + "]", exp);
                // If filter selection fails, an error instance and a fault metric are recorded
                // with the exception's code. The response is then 503, and the return skips the
                // status check below.
                CloudAdapterUtil.createErrorInstance(httpRequest, exp, "oic.trigger.error.instance");
                CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis() - t, null, exp.getErrorCode(), true);
                httpResponse.setStatus(503);
                respondWithInternalServerError503(httpRequest, httpResponse, exp);
                return;
            }
        }
        try {
           
            // Reached after every branch except the 503 one; the final status decides whether to
            // record a fault.
            int statusCode = httpResponse.getStatus();

            // A 401 sent to a request that had no Authorization header is not recorded, because
            // the client may retry with credentials after the challenge.
            boolean skipFault = skipInitialFaultForNonPreemtiveAuthorization(httpRequest, statusCode);
            if (skipFault) {
                return;
            }
            if (statusCode != 400 && statusCode != 401 && statusCode != 403) {

                return;
            }
            // Skipped when the response already carries an X-ORACLE-ICS-INSTANCE-ID header. Since
            // the status here is 400, 401 or 403, the map lookup always finds a message.
            if (!instanceExists(httpResponse)) {
                String errMsg = httpErrorMap.get(statusCode);
                if (errMsg.isEmpty()) {
                    //for any other error marking as bad request
                    errMsg = httpErrorMap.get(400);
                }
                // Example: a 403 with no instance header produces an HttpRequestException with
                // code 403, which is recorded along with the time elapsed since t.
                HttpRequestException exp = new HttpRequestException(errMsg, statusCode);
                CloudAdapterUtil.createErrorInstance(httpRequest, exp, "oic.trigger.error.instance");
                 CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis() - t, null,  statusCode, true);
            }
        }
        catch (Exception exp) {
            //intentional
        }
    }

    /**
     * Accepts any Authorization value that starts with "basic" after trimming and lowercasing; the
     * credentials are not checked here.
     */
    private boolean isBasicAuthHeader(HttpServletRequest httpRequest) {
        String header = httpRequest.getHeader("Authorization");
        if (null != header && header.trim().toLowerCase().startsWith("basic")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean instanceExists(HttpServletResponse httpResponse) {
        // Any value of this header, even an empty one, counts as an existing instance.
        Object val = httpResponse.getHeader("X-ORACLE-ICS-INSTANCE-ID");

        if (val != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for status 401 when CommonUtils.isNull reports the Authorization header as null.
     */
    private boolean skipInitialFaultForNonPreemtiveAuthorization(HttpServletRequest request, int statusCode) {
        if (statusCode != 401 || request == null) {
            return false;
        }
        if (CommonUtils.isNull(request.getHeader("Authorization")))

        {

            return true;
        }

        return false;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // init base filter with default policy.
        securityFilter.init(filterConfig);
        // Saved only after the default filter's init succeeds; per-policy filters are initialised
        // later from this config.
        this.filterConfig = filterConfig;
    }

    /**
     * Removes the base address from the request URI with MetadataURIs, then tests what remains
     * against RESTUtil's metadata, Swagger and OpenAPI checks.
     */
    private boolean isMetadataRequest(HttpServletRequest httpRequest) {
        String requestURI = httpRequest.getRequestURI();
        String bAdd = getBaseAddress(httpRequest);
        MetadataURIs metadataURIs = new MetadataURIs(bAdd);
        String relativeUri = metadataURIs.relativeRequestUri(requestURI);
        return RESTUtil.isMetadataUri(relativeUri) || RESTUtil.isSwaggerUri(relativeUri) ||
        RESTUtil.isOpenAPI(relativeUri);
    }

    private String getBaseAddress(HttpServletRequest httpRequest) {
        if (isMockRequest(httpRequest))
            return MOCK_BASE_ADDRESS;
        return null;
    }

    private boolean isMockRequest(HttpServletRequest httpRequest) {
        // Matches requests whose toString begins with the MOCK prefix.
        return httpRequest.toString().startsWith(MOCK);
    }

    /**
     * The new filter is not initialised here, and destroy calls destroy on whichever filter is set
     * at that time.
     */
    public void setSecurityFilter(SecurityFilter securityFilter) {
        this.securityFilter = securityFilter;
    }

    /**
     * A request whose effective policy equals this value is served by the default filter rather
     * than a cached one.
     */
    public void setPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * Verifies the bearer JWT against the trustservice alias, then decodes the Subject serialized
     * in its encoded_subject claim. It converts that Subject with ScenarioUtils and runs the rest
     * of the chain as it. A missing or non-Bearer header, failed verification or an unparsable
     * token sets 401 and raises HttpRequestException. A failed Subject conversion or an exception
     * in the chain sets 401 and is only logged.
     */
    private void runAsSubjectFromJwtAndBypassOwsm(final HttpServletRequest request,
                                                  final HttpServletResponse response, final FilterChain chain) throws HttpRequestException {
        JwtToken token = null;
        String authorizationHeaderValue = request.getHeader("Authorization");
        String jwtTokenString = null;
        final String alias = "trustservice";

        if (authorizationHeaderValue != null && authorizationHeaderValue.startsWith("Bearer ")) {
            // The prefix check is case-sensitive, and the token is the second space-separated
            // part: "Bearer abc" gives "abc".
            jwtTokenString = authorizationHeaderValue.split(" ")[1];
            boolean verified = oracle.tip.adapter.cloud.CloudAdapterUtil.verifyJwtToken(jwtTokenString, alias);
            try {
                if (!verified) {
                    LOGGER.log(Level.SEVERE, "[RestSecurityFilter] Unable to verify the jwt token");
                    response.setStatus(401);
                    throw new HttpRequestException("Invalid token in http request.", 401);
                }
                token = new JwtToken(jwtTokenString);
                String base64EncodedSubject = (String)token.getClaimParameter("encoded_subject");
                Subject subject =
                    (Subject)oracle.tip.adapter.cloud.CloudAdapterUtil.getObjectFromBase64SerializedString(base64EncodedSubject);
                subject = ScenarioUtils.getWebLogicSubject(subject);
                try {
                    // The chain continues inside runAs so downstream code sees the decoded
                    // Subject; exceptions from the chain arrive wrapped in
                    // PrivilegedActionException.
                    Security.runAs(subject, new PrivilegedExceptionAction<String>() {
                            @Override
                            public String run() throws Exception {
                                chain.doFilter(request, response);
                                return "done";
                            }
                        });
                } catch (PrivilegedActionException e) {
                    response.setStatus(401);
                    LOGGER.log(Level.SEVERE, "Unable to run child flow due to: [" + e.getMessage() + "]", e);
                }

            } catch (oracle.wsm.security.SecurityException e) {
                response.setStatus(401);
                LOGGER.log(Level.SEVERE, "Unable to get WebLogicSubject from jpsSubject due to: [" + e.getFaultCode() +
                           "]");
                LOGGER.log(Level.SEVERE, e.getMessage(), e.getCause());
            } catch (JwtException e) {
                LOGGER.log(Level.SEVERE, "Could not create JWT token from Authorization header.", e);
                response.setStatus(401);
                throw new HttpRequestException("Invalid token in http request.", 401);
            }
        } else {
            LOGGER.log(Level.SEVERE,
                       "Invalid authorization. Authorization header is missing or it doesn't have Bearer token.");
            response.setStatus(401);
            throw new HttpRequestException("Credentials not found in http request.", 401);
        }
    }

}
