/*
 * Decides CORS handling and adds CORS response headers for a trigger that carries several REST
 * operations, listed comma-separated under the "operations" property. For each listed operation it
 * fetches that operation's properties through a MultiResourceCloudInvocationContextFacade. It
 * keeps the operation only if a RESTRequestDispatcher maps the request path and the operation's
 * verb back to that same name. isConfigured reports whether any kept operation has an allowed
 * origin. addHeaders and addHeadersForOptionsRequest gather the kept operations' origins and verbs
 * into sets and hand each value to the parent's single-value header methods. Each of these calls
 * rescans and re-dispatches every listed operation, with nothing cached between calls.
 */
package oracle.cloud.connector.impl.rest;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.cloud.adapter.rest.MultiResourceValidationException;
import oracle.cloud.adapter.rest.RESTRequestDispatcher;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;

import weblogic.servlet.FutureServletResponse;

/**
 * CORS decisions for a request that may match several operations. Each operation's properties are
 * looked up by name, and only those that the request path routes to take part.
 */
public class MVRPCorsConfigurator extends CorsConfigurator {
    private Map cloudOperationProps;
    private HttpServletRequest request;
    private FutureServletResponse response;
    private String origin;
    private CloudAdapterLoggingService logger;
    /**
     * Both sets are replaced on each header pass, so they only hold the values from the latest
     * addAllowedOriginHeader or addAllowedMethodHeader call.
     */
    private Set<String> allowed_origins = new HashSet<String>();
    private Set<String> allowed_methods = new HashSet<String>();
    private final String OPTIONS = "OPTIONS";
    private final String ACCESS_ORIGIN = "Access-Control-Allow-Origin";
    private final String ACCESS_METHODS = "Access-Control-Allow-Methods";
    private final String ACCESS_HEADERS = "Access-Control-Allow-Headers";
    private CloudInvocationContext cloudInvocationContext;
    
    public MVRPCorsConfigurator(HttpServletRequest request,
                                FutureServletResponse response,
                                Map cloudOperationProps,
                                CloudAdapterLoggingService logger,
                                CloudInvocationContext cloudInvocationContext) {
        // The parent gets the same objects, and this class keeps its own references to them for
        // its own methods.
        super(request, response, cloudOperationProps, logger);
        this.cloudOperationProps = cloudOperationProps;
        this.request = request;
        this.response = response;
        // Read once at construction, so the value is null when the request sends no Origin header.
        this.origin = request.getHeader("Origin");
        this.logger = logger;
        this.cloudInvocationContext = cloudInvocationContext;
    }

    public boolean isConfigured() {
        return checkCorsConfiguration();
    }
    
    /**
     * True if at least one listed operation matches the request URI and has a non-empty
     * CORSAllowedOrigin. Every operation is checked with no early exit. A null "operations" entry
     * throws NullPointerException.
     */
    private boolean checkCorsConfiguration(){
        boolean isCorsConfigured = false;
        MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade =
            new MultiResourceCloudInvocationContextFacade(this.cloudInvocationContext);
        // The value must be a non-null comma-separated string. split does not trim, so "getOrder,
        // createOrder" looks up " createOrder" with its leading space.
        String all_ops = (String)this.cloudOperationProps.get("operations");
        String[] opList = all_ops.split(",");
        for(String op : opList) {
            Map<String,String> opProperties = cloudInvocationContextFacade.getRESTOperationProperties(op);
            String domain_name = opProperties.get("CORSAllowedOrigin");
            if (routesTo(op, opProperties) && (domain_name != null && !domain_name.isEmpty())) {
                isCorsConfigured = true;
            }
        }
        return isCorsConfigured;
    }

    /**
     * True if the trigger's dispatcher routes the request path, with the operation's own verb, to
     * the operation, so "/orders" does not match a request for "/orders/7" and "/orders/{id}" does.
     */
    private boolean routesTo(String op, Map<String,String> opProperties) {
        try {
            // A fresh dispatcher is built for every operation on every call, using the whole
            // trigger's properties, so only the path and this operation's verb vary between
            // checks.
            return op.equals(new RESTRequestDispatcher(this.cloudOperationProps, this.logger,
                CloudAdapterUtil.getSDKVersion(this.cloudInvocationContext))
                .getOperationName(this.request.getPathInfo(), opProperties.get("HttpVerb"), false));
        } catch (MultiResourceValidationException e) {
            // A dispatch validation failure counts as "not this operation" instead of failing the
            // CORS decision.
            return false;
        }
    }

    /**
     * The full operation scan in isConfigured runs before the method check, even for requests that
     * are not OPTIONS.
     */
    public boolean isConfiguredOptionsRequest() {
        return isConfigured() && isOptions();
    }

    /**
     * Origin and method headers come from the routed operations only, followed by the parent's
     * OPTIONS-specific allowed-headers step.
     */
    public void addHeadersForOptionsRequest() {
        if (this.logger != null) {
            this.logger.logDebug("[Cors] Adding headers for options request for MVRP.");
        }
        addAllowedOriginHeader();
        addAllowedMethodHeader();
        addAllowedHeadersForOptions();
    }
    
    /**
     * Calls the parent's single-origin method once per distinct non-empty origin of the routed
     * operations, in HashSet order. For example, two routed operations that share an origin give
     * one call.
     */
    protected void addAllowedOriginHeader() {
        allowed_origins = getAllAllowedCorsOriginsAndMethods("CORSAllowedOrigin");
        if (allowed_origins != null && !allowed_origins.isEmpty()) {
            Iterator<String> it = allowed_origins.iterator();
            while (it.hasNext()) {
                String allowedOrigin = it.next();
                super.addAllowedOriginHeader(allowedOrigin);
            }
        }
    }
    
    private String[] convertSetToStringArray(Set<String> mySet){
        String[] convertedArray = new String[mySet.size()];
        int index = 0; 
        for (String str : mySet) { 
        convertedArray[index++] = str; 
        } 
           return convertedArray;
    }

    /**
     * Uses the routed operations' HttpVerb values. For example, routed GET and POST operations
     * give two parent calls, while two GET operations collapse to one.
     */
    protected void addAllowedMethodHeader() {
        allowed_methods = getAllAllowedCorsOriginsAndMethods("HttpVerb");
        if (allowed_methods != null && !allowed_methods.isEmpty()) {
            Iterator<String> it = allowed_methods.iterator();
            while (it.hasNext()) {
                String allowedMethods = it.next();
                super.addAllowedMethodHeader(allowedMethods);
            }
        }
    }


    
    /**
     * Same origin and method steps as the OPTIONS path, but finishes with the parent's general
     * CORS allowed-headers step.
     */
    public void addHeaders() {
        if (this.logger != null) {
            this.logger.logDebug("[Cors] Adding headers for origin, method and headers for cors.");
        }
        this.addAllowedOriginHeader();
        this.addAllowedMethodHeader();
        this.addAllowedHeadersForCORS();
    }
    
    /**
     * Any propertyName other than CORSAllowedOrigin (compared ignoring case) reads HttpVerb. Null
     * or empty values are skipped, and duplicates collapse in the set. The result is never null,
     * even when no operation routes.
     */
    private Set<String> getAllAllowedCorsOriginsAndMethods(String propertyName) {
        Set<String> corsSet = new HashSet<String>();
        String propertyValue = null;
        MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade =
            new MultiResourceCloudInvocationContextFacade(this.cloudInvocationContext);
        String all_ops = (String)this.cloudOperationProps.get("operations");
        String[] opList = all_ops.split(",");
        for(String op : opList) {
            Map<String,String> opProperties = cloudInvocationContextFacade.getRESTOperationProperties(op);
            if (routesTo(op, opProperties)) {
                if(propertyName.equalsIgnoreCase("CORSAllowedOrigin")){
                    propertyValue = opProperties.get(propertyName);
                }else {
                    propertyValue = opProperties.get("HttpVerb");
                }
                if(propertyValue != null && !propertyValue.isEmpty()) {
                    corsSet.add(propertyValue);
                }
            }
        }
        return corsSet;
    }
}
