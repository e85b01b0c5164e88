/*
 * Resolves an OAuth access token for a REST adapter invocation at runtime and classifies the
 * connection's security policy. retrieveAccessToken looks up an auth context by the connection's
 * csfkey. With no context, it falls back to a two-legged token built from the connection and
 * authentication-manager properties. With a context, it returns the stored token: refreshed when
 * forced or no longer valid, or replaced by a freshly requested one when none is stored and the
 * flow allows it. Fresh and refresh requests both obtain a handler through getSecurityHandler and
 * then write the new token back through an AuthContextManager. The remaining static predicates
 * read the securityPolicy and related flag properties from a connection property map.
 */
package oracle.cloud.connector.impl.rest;

import java.util.Map;
import java.util.Properties;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connector.api.AuthenticationManager;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.impl.RESTFaultGenerator;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.cloud.connector.impl.rest.security.RESTClientSecurityHandler;
import oracle.cloud.security.oauth.client.AbstractSecurityHandlerFactory;
import oracle.cloud.security.oauth.client.AbstractSecurityProviderFactory;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.DefaultAuthSecurityHandler;
import oracle.cloud.security.oauth.client.GrantType;
import oracle.cloud.security.oauth.client.OAuthHttpClient;
import oracle.cloud.security.oauth.client.OAuthSecurityHandler;
import oracle.cloud.security.oauth.client.OAuthSecurityProvider;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**  
 * Auth utility class for the RT runtime of the adapter.
 */
public class RTAuthUtil {
    
    /**
     * Retrieves the look up Id from the invocation context.
     * 
     * @param cloudContext
     * @return String 
     */
    public static String getLookupId(CloudInvocationContext cloudContext){
        Map connectionProperties = cloudContext.getCloudConnectionProperties();
        // The csfkey connection property doubles as the auth context lookup id. A missing property
        // yields null, and the properties map itself must not be null.
        return (String) connectionProperties.get("csfkey");
    }

    /**
     * Retrieves an Access token for the given Invocation Context.
     *
     * @param cloudContext
     * @return AccessToken
     * @throws Exception
     */
    public static AccessToken retrieveAccessToken(CloudInvocationContext cloudContext)
            throws Exception{
        // Delegates with refresh set to false, so a stored token is refreshed only when isValid()
        // reports it as no longer valid.
        return retrieveAccessToken(cloudContext, false);
    }

    /**
     * Retrieves an Access token for the given Invocation Context and a boolean flag to indicate if the token
     * must be refreshed before it is returned.
     *
     * @param cloudContext
     * @param refresh - force refresh of the token
     * @return AccessToken
     * @throws CloudInvocationException - when the access token is not available.
     */
    public static AccessToken retrieveAccessToken(CloudInvocationContext cloudContext, boolean refresh)
            throws Exception {
        cloudContext.getLoggingService().logDebug("Trying to retrieve Access token from the invocation context...");
        AccessToken accessToken = null;

        // Getting auth context id. Checking if the connection supports auth context.
        String lookupID = getLookupId(cloudContext);
        // The default manager is used here even when the invocation context carries an
        // authContextManager object, unlike retrieveFreshAccessToken, which prefers that object.
        AuthContextManager contextManager = AuthContextManager.getDefaultAuthContextManager();
        AuthContext authContext = contextManager.lookupAuthContext(lookupID);
        OAuthSecurityHandler oAuthSecurityHandler = null;

        if (authContext == null) {
            // Connection was created before support for auth framework was rolled out.
            cloudContext.getLoggingService().logDebug("Auth context is not available. Trying to retrieve Access " +
                    "token " + "without the auth context...");
            // Without a context, only basic two-legged policies can produce a token. Every other
            // policy ends in the authcontext.not.available fault inside that method.
            return retrieveAccessTokenWithoutAuthContext(cloudContext);
        }else{ //auth context exists
            cloudContext.getLoggingService().logDebug("Auth context is available. Trying to retrieve Access token " +
                    "from auth context.");
            // The token stored in the context's flow may be null, which is handled just below.
            accessToken = authContext.getAuthFlow().getAccessToken();

            // Access token is not available and there is an auth context. This means that this is a connection
            // created prior to 16.4.5. Fixing the auth context now with obtaining an access token.
            if(accessToken == null){
                cloudContext.getLoggingService().logDebug("Access token is not available in the auth context. This is "
                        + "a connection created before ICS release 16.4.5");
                // canRetrieveFreshToken is true for basic or advanced two-legged flows, and for
                // extensible flows whose provider grant type is not AUTHORIZATION. Otherwise only
                // an error is logged, accessToken stays null, and control drops to the fault at
                // the end of this method.
                if (!canRetrieveFreshToken(cloudContext, authContext)) {
                    cloudContext.getLoggingService().logError("Auth context doesn't have a valid access token. Cannot "
                            + "retrieve a fresh access token.");
                }else{
                    cloudContext.getLoggingService().logWarning("Auth context doesn't have a valid access token. "
                            + "Obtaining a fresh access token...");
                    // Returned directly, bypassing the refresh checks below, because
                    // retrieveFreshAccessToken throws rather than return a null or invalid token.
                    return retrieveFreshAccessToken(cloudContext, authContext);
                }

            }

            if(accessToken != null){
                // With refresh set to true, the token is refreshed even when isValid() is still
                // true.
                if(refresh){
                    cloudContext.getLoggingService().logDebug("Access token [" + AuthUtil.mask(accessToken.getAccessToken()) +
                            "] must be force refreshed. Refreshing the access token...");
                    // refreshAccessToken either returns a valid token or throws, so accessToken is
                    // non-null when it is masked and logged below.
                    accessToken = refreshAccessToken(cloudContext, authContext, accessToken);
                    
                } else {
                    // Tokens that are no longer valid are refreshed before they are returned.
                    if(!accessToken.isValid()){
                        cloudContext.getLoggingService().logDebug("Access token [" + AuthUtil.mask(accessToken.getAccessToken()) +
                                "] is not valid. Refreshing the access token...");
                        accessToken = refreshAccessToken(cloudContext, authContext, accessToken);
                    }
                }
                cloudContext.getLoggingService().logDebug("Retrieved access token [" +
                        AuthUtil.mask(accessToken.getAccessToken()) + "].");
                return accessToken;
            }
        }
        
        // Reached only when the context holds no token and canRetrieveFreshToken returned false.
        cloudContext.getLoggingService().logError("Valid access token is not available. You are required to "
                + "complete the oauth flow with the given connection.");
        throw RESTFaultGenerator.OAuth.initiationException(
                RESTResourceBundle.getString("oauth.accesstoken.not.available"), null, cloudContext);
    }

    /**
     * Retrieves a fresh access token for the given auth context.
     *
     * @param cloudContext
     * @param authContext
     * @return Fresh access token
     * @throws CloudInvocationException
     */
    public static AccessToken retrieveFreshAccessToken(CloudInvocationContext cloudContext, AuthContext authContext)
            throws CloudInvocationException {
        AccessToken accessToken = null;
        try{
            // getSecurityHandler throws IllegalStateException when the plugin factory lacks a
            // required interface. The catch below turns that into an initiation fault carrying the
            // cause.
            OAuthSecurityHandler oAuthSecurityHandler = getSecurityHandler(cloudContext, authContext);
            // An authContextManager object on the invocation context receives the new token when
            // present; otherwise the default manager does.
            AuthContextManager contextManager = (AuthContextManager)cloudContext.getContextObject("authContextManager");
            if(contextManager == null) {
                contextManager = AuthContextManager.getDefaultAuthContextManager();
            }

            // Inject a custom OAuth Client if available.
            OAuthHttpClient authHttpClient = (OAuthHttpClient)cloudContext.getContextObject("authHttpClient");
            // The custom client is set only on DefaultAuthSecurityHandler instances; other handler
            // types keep their own client.
            if(authHttpClient != null && (oAuthSecurityHandler instanceof DefaultAuthSecurityHandler)){
                DefaultAuthSecurityHandler dash = (DefaultAuthSecurityHandler)oAuthSecurityHandler;
                dash.setOauthClient(authHttpClient);
            }

            // getSecurityHandler either returns a handler or throws, so this guard is normally
            // true. If it were false, accessToken would stay null and hit the fault below.
            if(oAuthSecurityHandler != null){
                cloudContext.getLoggingService().logDebug("Obtaining a fresh access token using security handler...");
                accessToken = oAuthSecurityHandler.requestAccessToken(true, null);
                // update runs before the null and validity checks below, so the result is passed
                // to the manager whatever it is.
                contextManager.update(accessToken);
            }
        }catch(Exception e){
            // Every exception in the block, including those from the handler or the manager, is
            // reported with the same localized accesstoken.not.available fault, with e attached as
            // the cause.
            AuthUtil.logError("Exception while obtaining a new access token. You are required to review your oauth " +
                    "configuration and complete the oauth DT flow with the given connection." + e.getMessage());
            throw RESTFaultGenerator.OAuth.initiationException(
                    RESTResourceBundle.getString("oauth.accesstoken.not.available"), e,
                    cloudContext);
        }

        // A missing token and an invalid token produce the same localized message. Only the
        // invalid case attaches a cause that names the masked token.
        if(accessToken == null){
            AuthUtil.logError("Valid access token is not available. You are required to complete the oauth DT flow with the " +
                    "given connection.");
            throw RESTFaultGenerator.OAuth.initiationException(
                    RESTResourceBundle.getString("oauth.accesstoken.not.available"), null,
                    cloudContext);
        }else if(!accessToken.isValid()){
            AuthUtil.logError("Access token [" + AuthUtil.mask(accessToken.getAccessToken()) + "] is not valid. Cannot retrieve  a valid " +
                    "access token.");
            throw RESTFaultGenerator.OAuth.initiationException(
                    RESTResourceBundle.getString("oauth.accesstoken.not.available"),
                    new Exception("Access token [" + AuthUtil.mask(accessToken.getAccessToken()) + "] is not valid. Cannot retrieve " +
                            "a valid access token."), cloudContext);
        }


        AuthUtil.logDebug("Valid access token [" + AuthUtil.mask(accessToken.getAccessToken()) + "] is retrieved.");

        return accessToken;
    }
    
    /**
     * Refreshes the access token for the given auth context.
     *
     * @param cloudContext
     * @param authContext
     * @param accessToken
     * @return Refreshed access token
     * @throws CloudInvocationException
     */
    public static AccessToken refreshAccessToken(CloudInvocationContext cloudContext, AuthContext authContext,
                                                 AccessToken accessToken) throws CloudInvocationException {
        try {
            // Any failure in this block is rethrown as a CloudInvocationException by the catch
            // below.
            OAuthSecurityHandler oAuthSecurityHandler = getSecurityHandler(cloudContext, authContext);
            // Unlike retrieveFreshAccessToken, the manager is obtained for the given auth context
            // rather than taken from the invocation context.
            AuthContextManager contextManager = AuthContextManager.getDefaultAuthContextManager(authContext);

            // Call refresh access token only if supported.
            if (oAuthSecurityHandler.doRefresh()) {
                cloudContext.getLoggingService().logDebug("[RTAuth] doRefresh available. Refreshing the access token.");
                accessToken = oAuthSecurityHandler.refreshAccessToken(true, accessToken);
            } else {
                // If not supported, check if it can be retrieved fresh (mostly for two legged flows).
                if (canRetrieveFreshToken(cloudContext, authContext)) {
                    cloudContext.getLoggingService().logDebug("[RTAuth] doRefresh not available. Can retrieve fresh access token for two legged policies.");
                    cloudContext.getLoggingService().logDebug("[RTAuth] refreshAccessToken for two legged policies - setting connection properties.");
                    // The connection properties are copied into a Properties object and set on the
                    // handler before the new token is requested.
                    oAuthSecurityHandler.setProperties(getAllConnectionProperties(cloudContext.getCloudConnectionProperties()));
                    accessToken = oAuthSecurityHandler.requestAccessToken(true, null);
                }
            }

            // Failure here uses the refreshtoken.not.supported message, not the
            // accesstoken.not.available message used by the other methods.
            if (accessToken == null || !accessToken.isValid()) {
                cloudContext.getLoggingService().logError("Valid access token is not available. You are required to complete the oauth DT flow with the given connection.");
                throw RESTFaultGenerator.OAuth.initiationException(
                        RESTResourceBundle.getString("oauth.refreshtoken.not.supported"), null, cloudContext);
            } else {
                // Only a valid token is written back through the manager before being returned.
                contextManager.update(accessToken);
                return accessToken;
            }
        } catch (Exception e) {
            // CloudInvocationException instances, including the fault thrown above, pass through
            // unchanged. Any other exception is wrapped, so callers see only
            // CloudInvocationException.
            if(e instanceof CloudInvocationException){
                throw (CloudInvocationException)e;
            } else if(e == null) {
                throw new CloudInvocationException("Attempts to refresh the access token were not successful. Review and test the" +
                        " connection configuration.");
            } else {
                throw new CloudInvocationException(e);
            }
        }

    }

    /**
     * Extensible flows defer to the plugin's security provider. Among the built-in flow types,
     * only basic and advanced two-legged flows can request a token without a stored one.
     */
    private static boolean canRetrieveFreshToken(CloudInvocationContext cloudContext, AuthContext authContext) {
        if(authContext.getAuthFlow() instanceof AuthContext.ExtensibleAuthFlow) {
            return canProviderRetrieveFreshToken(cloudContext, authContext);
        } else {
            return authContext.getAuthFlow() instanceof AuthContext.AbstractBasicTwoLegged ||
                    authContext.getAuthFlow() instanceof AuthContext.AdvancedTwoLegged;
        }
    }

    /**
     * Retrieves an access token with the connection properties when no auth context exists.
     *
     * @param cloudContext
     * @return AccessToken
     * @throws Exception
     */
    private static AccessToken retrieveAccessTokenWithoutAuthContext(CloudInvocationContext cloudContext)
            throws Exception {
        cloudContext.getLoggingService().logDebug("Trying to retrieve access token without auth context. " +
                "This is only supported for oauth flows where the resource owner is not involved.");
        AccessToken accessToken = null;
        
        Map cloudConnectionProperties = cloudContext.getCloudConnectionProperties();
        // getPluginId lowercases cloudAdapterName; for example, an adapter name ABC is passed on
        // as abc.
        String pluginId = getPluginId(cloudContext);
        String securityPolicy = 
            (String)cloudConnectionProperties.get("securityPolicy");

        cloudContext.getLoggingService().logDebug("Checking for legacy 2-legged connection...");
        cloudContext.getLoggingService().logDebug("Security policy - " + securityPolicy);
        // OAuthUtil judges the policy together with the plugin id. Any policy it rejects skips
        // straight to the authcontext.not.available fault at the end.
        if(OAuthUtil.isBasicTwoLeggedSecurityPolicy(securityPolicy, pluginId)) {
            cloudContext.getLoggingService().logDebug("This flow uses a basic two legged security policy. This was most likely, " +
                    "built with a connection that did not support the new auth framework. Creating the auth context with" +
                    " old connection properties.");
            // The connection properties and the authentication manager's properties are merged
            // into one Properties object for the two-legged token request.
            Properties allAuthenticationProperties = getAllAuthenticationProperties(cloudConnectionProperties, cloudContext);
            accessToken = RESTClientSecurityHandler.getTwoLeggedOAuthAccessToken(allAuthenticationProperties, pluginId, cloudContext);
            // A null token and an invalid token raise the same accesstoken.not.available fault;
            // only a valid token is returned.
            if(accessToken == null) {
                cloudContext.getLoggingService().logError("Access token could not be obtained without a valid auth context.");
                throw RESTFaultGenerator.OAuth.initiationException(
                        RESTResourceBundle.getString("oauth.accesstoken.not.available"), null, cloudContext);
            } else {
                if(!accessToken.isValid()) {
                    cloudContext.getLoggingService().logError("Retrieved Access token[" + AuthUtil.mask(accessToken.getAccessToken()) + 
                            "]is not valid.");
                    throw RESTFaultGenerator.OAuth.initiationException(
                            RESTResourceBundle.getString("oauth.accesstoken.not.available"), null, cloudContext);
                } else {
                    return accessToken;
                }
            }
        }
        
        cloudContext.getLoggingService().logError("You are required to test/complete the given connection in the ICS " +
                "console as this access token cannot be retrieved.");
        throw RESTFaultGenerator.OAuth.initiationException(
                RESTResourceBundle.getString("oauth.authcontext.not.available"), null, cloudContext);
    }
    

    /**
     * Returns true only when the runtime factory implements AbstractSecurityProviderFactory and
     * the provider's grant type is anything but AUTHORIZATION. Any exception while resolving the
     * provider is logged at debug level and yields false, so a misconfigured plugin is treated as
     * unable to fetch a fresh token.
     */
    private static boolean canProviderRetrieveFreshToken(CloudInvocationContext cloudContext, AuthContext authContext) {
        OAuthSecurityProvider securityProvider = null;
        CloudApplicationConnectionFactory runtimeAdapterConnectionFactory = null;
        try {
            runtimeAdapterConnectionFactory = RESTUtil.getRuntimeAdapterConnectionFactory(cloudContext);
            if (runtimeAdapterConnectionFactory instanceof AbstractSecurityProviderFactory) {
                AuthUtil.logDebug("Security provider factory implementation: " + runtimeAdapterConnectionFactory.getClass().getSimpleName());
                AbstractSecurityProviderFactory abstractSecurityProviderFactory = (AbstractSecurityProviderFactory) runtimeAdapterConnectionFactory;
                securityProvider =
                        abstractSecurityProviderFactory.getOAuthSecurityProviderFactory().getSecurityProvider(authContext);
                if(securityProvider.getGrantTypeDefinition().grantType != GrantType.AUTHORIZATION)
                    return true;
            } else {
                AuthUtil.logDebug("The adapter plugin must implement the AbstractSecurityProviderFactory. Cannot obtain a security provider.");
                return false;
            }
        } catch (Exception e) {
            AuthUtil.logDebug("Cannot determine if fresh access token can be retrieved.");
        }
        return false;
    }

    
    /**
     * Obtains Security handler from the adapter plugin.
     *
     * @param cloudContext
     * @param authContext
     * @return OAuthSecurityHandler
     * @throws Exception
     */
    public static OAuthSecurityHandler getSecurityHandler(CloudInvocationContext cloudContext, AuthContext authContext)
            throws Exception{
        AuthUtil.logDebug("Obtaining security handler @RT.");
        OAuthSecurityProvider securityProvider = null;
        CloudApplicationConnectionFactory runtimeAdapterConnectionFactory = null;
        // The runtime connection factory must implement both AbstractSecurityProviderFactory and
        // AbstractSecurityHandlerFactory. The provider for this auth context is resolved first and
        // then bound to a handler from the handler factory.
        runtimeAdapterConnectionFactory = RESTUtil.getRuntimeAdapterConnectionFactory(cloudContext);
        if (runtimeAdapterConnectionFactory instanceof AbstractSecurityProviderFactory) {
            AuthUtil.logDebug("Security provider factory implementation: " + runtimeAdapterConnectionFactory.getClass().getSimpleName());
            AbstractSecurityProviderFactory abstractSecurityProviderFactory = (AbstractSecurityProviderFactory) runtimeAdapterConnectionFactory;
            securityProvider =
                abstractSecurityProviderFactory.getOAuthSecurityProviderFactory().getSecurityProvider(authContext);
            
            OAuthSecurityHandler oAuthSecurityHandler = null;
            if (runtimeAdapterConnectionFactory instanceof AbstractSecurityHandlerFactory) {
                AuthUtil.logDebug("Security handler factory implementation: " + runtimeAdapterConnectionFactory.getClass().getSimpleName());
                AbstractSecurityHandlerFactory abstractSecurityHandlerFactory = (AbstractSecurityHandlerFactory) runtimeAdapterConnectionFactory;
                oAuthSecurityHandler = abstractSecurityHandlerFactory.getSecurityHandlerFactory().getSecurityHandler();
                // The provider is set before the handler is returned, so callers can call
                // requestAccessToken or refreshAccessToken on it right away.
                oAuthSecurityHandler.setSecurityProvider(securityProvider);
                return oAuthSecurityHandler;
            } else {
                AuthUtil.logError("The adapter plugin must implement the AbstractSecurityHandlerFactory. Cannot obtain a " +
                        "security handler.");
                throw new IllegalStateException("The adapter plugin must implement the AbstractSecurityHandlerFactory. " +
                        "Cannot obtain a security handler.");
            }
        } else {
            AuthUtil.logError("The adapter plugin must implement the AbstractSecurityProviderFactory. Cannot obtain a " +
                    "security provider.");
            throw new IllegalStateException("The adapter plugin must implement the AbstractSecurityProviderFactory. " +
                    "Cannot obtain a security provider.");
        }
    }

    /**
     * Retrieves the Authentication properties available in the connection.
     *
     * @param cloudConnectionProperties
     * @param cloudContext
     * @return Properties
     * @throws Exception
     */
    private static Properties getAllAuthenticationProperties( Map<String, String> cloudConnectionProperties,
                                                              CloudInvocationContext cloudContext)
                                    throws Exception {
        Properties properties = new Properties();
        properties.putAll(cloudConnectionProperties);
        AuthenticationManager authenticationManager = cloudContext.getAuthenticationManager();
        Map<String, String> csfProps = authenticationManager.getAuthenticationProperties();
        // csfProps are added after the connection properties, so on a shared key the
        // authentication manager's value replaces the connection's. Properties is a Hashtable, so
        // a null key or value in either map makes putAll throw NullPointerException.
        properties.putAll(csfProps);
        return properties;
    }

    /**
     * Retrieves the conn properties as Properties.
     *
     * @param connectionPropsMap
     * @return Properties
     */
    private static Properties getAllConnectionProperties(Map connectionPropsMap) {
        Properties connectionProps = new Properties();
        // As with any Hashtable, a null key or value in the map makes putAll throw
        // NullPointerException.
        connectionProps.putAll(connectionPropsMap);
        return connectionProps;
    }

    /**
     * Checks if the security policy of the connection is advanced.
     *
     * @param props
     * @return boolean - true if advanced
     */
    public static boolean isAdvancedSecurityPolicy(Map props){
        String policyName = null;
        String genericSecurityPolicy = null;
        // A null map leaves both names null. Every check below then fails, so the method returns
        // false.
        if (props != null) {
            policyName = (String) props.get("securityPolicy");
            genericSecurityPolicy = (String) props.get("genericAuthPolicy");
        }

        // Checking for templated policies.
        try {
            // valueOf throws IllegalArgumentException for a name that is not a SecurityPolicy
            // constant. The catch only logs, and the string comparisons below still run.
            if (policyName!= null && SecurityPolicy.TEMPLATE_BASED.equals(SecurityPolicy.valueOf(policyName))) {
                return true;
            }
        } catch (Exception e) {
            AuthUtil.logDebug("Security policy [" + policyName + "] not found");
        }

        // parseBoolean is true only for "true" in any letter case, so a missing or other
        // genericAuthPolicy value counts as false.
        boolean isGeneric = Boolean.parseBoolean(genericSecurityPolicy);
        AuthUtil.logDebug("Security policy [" + policyName + "]");
        AuthUtil.logDebug("Is Generic [" + isGeneric +"]");

        // Advanced means templated, a custom two- or three-legged flow type name, a basic
        // two-legged name, or the generic flag set to true.
        return AuthContext.FlowType.CUSTOM_THREE_LEGGED.toString().equals(policyName) ||
                AuthContext.FlowType.CUSTOM_TWO_LEGGED.toString().equals(policyName) ||
                isBasicTwoLeggedSecurityPolicy(policyName) || isGeneric;
    }

    /**
     * Checks if the Security policy of the connection uses a template.
     *
     * @param policyName - Name of the security policy.
     * @param lookupId - Look up id of the auth context.
     * @return boolean
     */
    public static boolean isTemplatedPolicy(String policyName, String lookupId) {

        // Only the authorization-code policy can be templated. It counts as templated when an auth
        // context exists under lookupId, and any failure during the lookup is treated as not
        // templated.
        if("OAUTH_AUTHORIZATION_CODE_CREDENTIALS".equals(policyName)) {
            try {
                AuthContextManager contextManager =
                    AuthContextManager.getDefaultAuthContextManager();
                AuthContext authContext = contextManager.lookupAuthContext(lookupId);
                return authContext != null;
            } catch (Exception e) {
                AuthUtil.logDebug("OAuth_code_authorization policy without a template is used.");
                return false;
            }
        } else {
            return false;
        }


    }

    /**
     * Checks if the connection is using a basic two legged flow.
     *
     * @param policyName - Name of the security policy.
     * @return boolean
     */
    public static boolean isBasicTwoLeggedSecurityPolicy(String policyName) {
        // The constant strings are the receivers of equals, so a null policyName simply returns
        // false.
        return AuthContext.FlowType.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.toString().equals(policyName) ||
                AuthContext.FlowType.OAUTH_CLIENT_CREDENTIALS.toString().equals(policyName);
    }

    /**
     * Checks if the connection is using a three legged flow: the OAuth Authorization code policy or a policy
     * flagged as three legged in the connection properties.
     *
     * @param props
     * @return boolean - true if three legged detected.
     */
    public static boolean isThreeLeggedSecurityPolicy(Map props){
        String threeLeggedSecurityPolicy = null;
        String policyName = null;
        if (props != null) {
            policyName = (String) props.get("securityPolicy");
            threeLeggedSecurityPolicy = (String) props.get("threeLeggedAuthPolicy");
        }


        // Either the authorization-code policy name or a threeLeggedAuthPolicy value of "true", in
        // any case, marks the connection as three-legged. A null map gives false.
        return "OAUTH_AUTHORIZATION_CODE_CREDENTIALS".equals(policyName) || Boolean.parseBoolean(threeLeggedSecurityPolicy);
    }

    private static String getPluginId(CloudInvocationContext cloudContext) {
        Map connectionProperties = cloudContext.getCloudConnectionProperties();
        String obj = (String) connectionProperties.get("cloudAdapterName");
        // cloudAdapterName must be present, because toLowerCase is called on it directly.
        return obj.toLowerCase();
    }

}
