/*
 * Attaches authentication material to outgoing REST request messages as Authorization headers,
 * other token headers or query parameters, choosing the mechanism from the connection's security
 * policy. handleRequestMessage is the entry point and passes a RESTCloudMessage to
 * addSecurityConfiguration. That method first tries a collocated token. Failing that, it picks
 * advanced OAuth, three-legged, custom single-token or default two-legged handling. Advanced OAuth
 * tokens are cached on the invocation session under "ACCESS_TOKEN", and
 * handleAuthenticationErrorMessage overwrites that entry with a freshly retrieved token. Token
 * usage strings starting with "?" become query parameters and those starting with "-H" become
 * headers.
 */
package oracle.cloud.connector.impl;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connector.api.AuthenticationManager;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.api.SessionManager;
import oracle.cloud.connector.api.TokenGenerationException;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.rest.RTAuthUtil;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.cloud.connector.impl.rest.security.RESTClientSecurityHandler;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.cloud.security.oauth.oauth10.OAuth10aSignatureUtil;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;

/**
 * Request hook that changes the outgoing message in place; the response and error hooks accept
 * every message unchanged.
 */
public class RESTMessageSecurityHandler implements CloudMessageHandler {
    /**
     * Credential store wrapper read only by getRefreshTokenFromCSF; it is created lazily on first
     * need unless setCredentialStoreFramework supplied one earlier.
     */
    private CredentialStoreFrameworkWrapper csf;

    // Adds the required security configuration to the message excluding the payload.
    public void addSecurityConfiguration(RESTCloudMessage restCloudMessage, CloudInvocationContext context) throws Exception {
        // Steps run in a fixed order: an optional collocated token first, then exactly one policy
        // branch decided by the connection properties.
        AuthUtil.logDebug("[RESTMessageSecurityHandler] Adding security configuration...");
        Map cloudConnectionProperties = context.getCloudConnectionProperties();

        // The early return happens only when the user is valid, optimized invocation is allowed
        // and a collocated token was added. In every other non-throwing case control falls through
        // to the policy-based branches below, so a null collocated token still gets normal
        // credentials.
        if (isCollocated(context)) {
            if (oracle.tip.adapter.cloud.CloudAdapterUtil.isAuthenticatedUserValid()) {
                if (oracle.tip.adapter.cloud.CloudAdapterUtil.isOptimizedInvocationAllowedForTargetEndpoint(context)) {
                    boolean isTokenAdded = addISuiteSecurityConfiguration(restCloudMessage, context);
                    if (isTokenAdded) {
                        context.getLoggingService().logDebug("[RESTMessageSecurityHandler] iSuite Token is successfully added.");
                        restCloudMessage.setUpdateEndpoint(true);
                        return;
                    }
                }
            } else {
                // If user in a local adapter is not valid, we cannot invoke the target. User is mandatory
                if (oracle.tip.adapter.cloud.CloudAdapterUtil.isLocalAdapter(cloudConnectionProperties)) {
                    context.getLoggingService().logError("[RESTMessageSecurityHandler] No valid user found for collocated invocation. Current user is " +
                        oracle.tip.adapter.cloud.CloudAdapterUtil.getAuthenticatedUserName());
                    // The localized message takes the current user name as its single argument.
                    // Throwing aborts the invocation for local adapters; a non-local collocated
                    // call with an invalid user instead continues to the policy branches.
                    String errorMessage =
                        CloudAdapterErrorCode.getLocalizedMessage(CloudAdapterErrorCode.ERR_INVALID_USER_FOR_COLLOCATED_INVOCATION_MSG.getResourceBundle(),
                                                                  CloudAdapterErrorCode.ERR_INVALID_USER_FOR_COLLOCATED_INVOCATION_MSG.getMessageId(),
                                                                  new String[] { oracle.tip.adapter.cloud.CloudAdapterUtil.getAuthenticatedUserName() });
                    throw new Exception(errorMessage);
                }
            }
        }

        // csfkey is read here only for the templated-policy test in the three-legged branch; it
        // may be null.
        String csfkey = (String)cloudConnectionProperties.get("csfkey"); //May not be present for basic and custom auth policy.
        String securityPolicy = (String)cloudConnectionProperties.get("securityPolicy");
        // Branch order decides precedence: anything RTAuthUtil treats as advanced takes the first
        // branch, even if it would also count as authorization-code credentials.
        if (RTAuthUtil.isAdvancedSecurityPolicy(cloudConnectionProperties)) {
            addAdvancedSecurityConfiguration(restCloudMessage, context);
        } else if (isAuthorizationCodeCredentials(cloudConnectionProperties)) {
            // Three-legged connections use the advanced OAuth path when the session already caches
            // an access token or the policy is templated. Otherwise they use the basic path, whose
            // token lives under a different session key.
            Session session = context.getSession();
            AccessToken accessToken = (AccessToken)session.getSessionProperty("ACCESS_TOKEN");
            if (accessToken != null
                || // if an access token is available OR
                RTAuthUtil.isTemplatedPolicy(securityPolicy, csfkey)) {// if a templated security policy
                addAdvancedSecurityConfiguration(restCloudMessage, context); // Use advance security configuration
                context.getLoggingService().logDebug("[RESTMessageSecurityHandler] Templated 3-legged security configuration.");
            } else {
                addBasicSecurityConfiguration(restCloudMessage, context); // otherwise use basic security configuration
                context.getLoggingService().logDebug("[RESTMessageSecurityHandler] basic 3-legged security configuration.");
            }
        } else if (isCustomSingleTokenPolicy(cloudConnectionProperties)) {
            // The custom single-token policy reads its key and usage pattern from the credential
            // store instead of the session.
            addSingleTokenSecurityConfiguration(restCloudMessage, context);
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler] Custom single token security configuration.");
        } else {
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler] defaulting to basic 2-legged security configuration.");
            // Default case: a non-null token from RESTClientSecurityHandler is set as
            // Authorization, but only if the message has no such header yet. A null token adds
            // nothing.
            String authToken = RESTClientSecurityHandler.getAuthToken(context);
            if (authToken != null) {
                if (context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                    context.getLoggingService().logDebug("[RESTMessageSecurityHandler] addHeaderToCloudMessage setting auth token");
                }
                if (!authorizationHeaderPresent(restCloudMessage)) // Make sure that we don't over-write an
                    // existing Authorization header that may have
                    // been set by the caller
                    restCloudMessage.addMessageHeader(RESTUtil.buildHeader("Authorization", authToken));
            }
        }

    }

    // Adds the required security configuration for integration collocated with ISuite for the ISuiteMultiTokenAuth
    private boolean addISuiteSecurityConfiguration(RESTCloudMessage restCloudMessage, CloudInvocationContext context) throws TokenGenerationException {
            // Returns true only when a header was added. A null token returns false so the caller
            // falls back to the policy branches, while a TokenGenerationException is logged and
            // rethrown. Any Authorization header already on the message is not checked here.
            context.getLoggingService().logDebug("[RestAdapterMessageHandler] ISuiteMultiTokenAuth configuration.");
            String authToken = null;
            try {
                authToken = getISuiteAuthToken(context);
                if (authToken != null) {
                    if (context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                        context.getLoggingService().logDebug("[RestAdapterMessageHandler] addHeaderToCloudMessage setting ISuiteMultiTokenAuth token");
                    }
                     restCloudMessage.addMessageHeader(RESTUtil.buildHeader("Authorization", authToken));
                     return true;
                } else {
                    context.getLoggingService().logError("[RESTMessageSecurityHandler] JWT Token generated <null>");
                    return false;
                }
            } catch (TokenGenerationException tge) {
                context.getLoggingService().logError("[RESTMessageSecurityHandler] JWT Token Generation Exception.", tge);
                throw tge;//No fallback present which can be applied
            }
    }
    
    /**
     * Protected, so a subclass can supply the collocated token differently;
     * addISuiteSecurityConfiguration obtains the token only through this method.
     */
    protected String getISuiteAuthToken(CloudInvocationContext context) throws TokenGenerationException {
        return oracle.tip.adapter.cloud.CloudAdapterUtil.getIsuiteAuthToken(context);
    }


    
    /**
     * A pluginID of "REST" in any letter case is never collocated, even for a local adapter; local
     * adapters otherwise always are. Any other case depends on the "isCollocated" context object,
     * where absence means false. A non-Boolean value there would fail the cast.
     */
    private boolean isCollocated(CloudInvocationContext context) {
        String pluginId = getPluginId(context);
        if("REST".equalsIgnoreCase(pluginId)) {
            return false;
        }
        //return true for local adapter
        Map connectionProperties = context.getCloudConnectionProperties();
        if(oracle.tip.adapter.cloud.CloudAdapterUtil.isLocalAdapter(connectionProperties)){
            context.getLoggingService().logDebug("[RestAdapterMessageHandler] isCollocated returing true for local adapter");
            return true;
        }
        return context.getContextObject("isCollocated") == null ? false :((Boolean)context.getContextObject("isCollocated")).booleanValue();

    }
    
    private String getPluginId(CloudInvocationContext context) {
        // Returns null when the property is absent; equalsIgnoreCase in isCollocated then yields
        // false.
        return (String)context.getCloudConnectionProperties().get("pluginID");
    }


    private boolean authorizationHeaderPresent(RESTCloudMessage restCloudMessage) {
        // Any non-null lookup result counts as present, whatever the header's value.
        return RESTUtil.getMessageHeader(restCloudMessage, "Authorization") != null;
    }

    private void addAuthorizationHeaderFromPayload(RESTCloudMessage restCloudMessage) {
        // Copies an Authorization header held among the message's skipped headers into its active
        // headers. When there is none, the message is left unchanged.
        if (RESTUtil.getMessageHeader(restCloudMessage.getSkippedHeaders(), "Authorization") != null) {
            restCloudMessage.addMessageHeader(RESTUtil.getMessageHeader(restCloudMessage.getSkippedHeaders(), "Authorization"));
        }
    }

    private boolean isAuthorizationCodeCredentials(Map cloudConnectionProperties) {
        // Matches the literal policy name exactly and case-sensitively. A null or different policy
        // still counts when RTAuthUtil classifies the connection as three-legged.
        String securityPolicy = (String)cloudConnectionProperties.get("securityPolicy");
        if ("OAUTH_AUTHORIZATION_CODE_CREDENTIALS".equals(securityPolicy))
            return true;

        if (RTAuthUtil.isThreeLeggedSecurityPolicy(cloudConnectionProperties))
            return true;
        else
            return false;
    }

    private boolean isCustomSingleTokenPolicy(Map cloudConnectionProperties) {
        // Exact, case-sensitive match; a missing securityPolicy yields false.
        String securityPolicy = (String)cloudConnectionProperties.get("securityPolicy");
        return "CUSTOM_SINGLE_TOKEN".equals(securityPolicy);
    }

    private boolean isOAuthOneTokenBasedPolicy(Map cloudConnectionProperties) {
        // Exact, case-sensitive match; a missing securityPolicy yields false.
        String securityPolicy = (String)cloudConnectionProperties.get("securityPolicy");
        return "OAUTH_ONE_TOKEN_BASED".equals(securityPolicy);
    }

    // Adds the required security headers to the request. Invoked if the connection is secured by using OAuth security standard.
    public AccessToken addAdvancedSecurityConfiguration(CloudMessage message, CloudInvocationContext context) throws CloudInvocationException {
        // Reuses the session's access token while it is valid. It renews the token when the token
        // is missing or invalid, then applies it to the message once per usage entry and returns
        // it.
        context.getLoggingService().logDebug("[RESTMessageSecurityHandler] Adding advanced security configuration...");

        Session session = context.getSession();
        AccessToken accessToken = (AccessToken)session.getSessionProperty("ACCESS_TOKEN");
        boolean renewSessionToken = false;
        // A missing token usually means session establishment failed; any Exception stored as
        // "initiatingException" is only logged for diagnosis and is not rethrown.
        if (accessToken == null) {
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler]Session doesn't contain an access token. " +
                                                 "Establish session could not retrieve an access token.");
            Object exObj = context.getContextObject("initiatingException");
            if (exObj instanceof Exception) {
                Exception e = (Exception)exObj;
                context.getLoggingService().logDebug("[RESTMessageSecurityHandler]Cause for not retrieving access token: " + exObj.toString());
            }
            renewSessionToken = true;
        } else if (!accessToken.isValid()) { // Session contains an access token

            // The token is masked before logging so the debug log never holds the raw value.
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler] In session access token [" +
                                                 AuthUtil.mask(accessToken.getAccessToken()) + "] is not valid. " +
                                                 "Attempting to retrieve a fresh access token...");
            renewSessionToken = true;
        }
        // Renewal needs an auth context lookup id. Without one, a missing-csf-key initiation fault
        // is thrown. A CloudInvocationException from retrieval is rethrown unchanged, and any
        // other exception is wrapped in an OAuth initiation fault.
        if (renewSessionToken) {
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler]Renewing in-session access token...");
            String lookupId = RTAuthUtil.getLookupId(context);
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler] auth context lookup id :" + lookupId);
            if (lookupId != null) {
                try {
                    accessToken = RTAuthUtil.retrieveAccessToken(context);
                } catch (Exception e) {
                    context.getLoggingService().logError(RESTResourceBundle.getString("oauth.accesstoken.not.available") + e.getMessage());
                    if (e instanceof CloudInvocationException) {
                        throw (CloudInvocationException)e;
                    }
                    throw RESTFaultGenerator.OAuth.initiationException(RESTResourceBundle.getString("oauth.accesstoken.not.available"), e, context);
                }
                // Caching the renewed token in the session lets later calls on the same session
                // skip retrieval until the token becomes invalid.
                session.setSessionProperty("ACCESS_TOKEN", accessToken);
            } else { // csfkey not defined
                context.getLoggingService().logError("[RESTMessageSecurityHandler]Cannot retrieve security context using the connection properties.");
                throw RESTFaultGenerator.OAuth.initiationException(RESTResourceBundle.getString("rest.missing.csf.key"), null, context);
            }
        }
        context.getLoggingService().logDebug("[RESTMessageSecurityHandler] Access token [" + AuthUtil.mask(accessToken.getAccessToken()) + "] will be used.");

        /*
        * Set token on message
        */
        if (message != null) {
            // With a null message the token is only obtained, cached and returned. Otherwise each
            // usage entry is applied in list order. The cast requires TokenUsage.toList to return
            // a LinkedList; any other List type throws ClassCastException.
            TokenUsage tokenUsage = new TokenUsage(accessToken.getAccessTokenUsage());
            LinkedList<String> accessTokenUsageList = (LinkedList<String>)tokenUsage.toList();
            Iterator<String> iterator = accessTokenUsageList.iterator();
            while (iterator.hasNext()) {
                String token = iterator.next();
                applyToken(message, accessToken, context, token);
            }
        }
        return accessToken;
    }

    private void addSingleTokenSecurityConfiguration(RESTCloudMessage message, CloudInvocationContext context) throws CloudInvocationException {
        // Reads the API key and its usage pattern from the credential store map
        // "oracle.cloud.adapter" under the connection's csfkey. A null or empty credential map
        // leaves both values null.
        context.getLoggingService().logDebug("[RESTMessageSecurityHandler] Adding advanced security configuration...");

        Map<String, String> connectionProperties = context.getCloudConnectionProperties();
        String access_token = null;
        String accessTokenUsage = null;

        // Same map name that getRefreshTokenFromCSF reads from.
        final String CSF_MAP = "oracle.cloud.adapter";
        String csfKey = connectionProperties.get("csfkey");
        try {
            oracle.cloud.security.oauth.SecurityManager securityManager = oracle.cloud.security.oauth.SecurityManager.getInstance();
            CredentialStoreFrameworkWrapper csfWrapper = securityManager.getCsfWrapper();

            Map<String, String> credentialsMap = csfWrapper.getCSFCredentials(CSF_MAP, csfKey);

            if (credentialsMap != null && !credentialsMap.isEmpty()) {
                access_token = credentialsMap.get("accessToken");
                accessTokenUsage = credentialsMap.get("accessTokenUsage");
            }
        } catch (Exception e) {
            // Any lookup failure, including getting the security manager or its wrapper, is
            // wrapped so callers see a single exception type.
            throw new CloudInvocationException(e);
        }

        context.getLoggingService().logDebug("[RESTMessageSecurityHandler] API Key [" + AuthUtil.mask(access_token) + "] will be used.");
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] Access token usage : [" + accessTokenUsage + "].");

        // Usage entries are applied in order through applyApiKey, the same way
        // addAdvancedSecurityConfiguration applies OAuth tokens.
        TokenUsage tokenUsage = new TokenUsage(accessTokenUsage);
        LinkedList<String> accessTokenUsageList = (LinkedList<String>)tokenUsage.toList();
        Iterator<String> iterator = accessTokenUsageList.iterator();
        while (iterator.hasNext()) {
            String token = iterator.next();
            applyApiKey(message, access_token, token, context);
        }
    }

    private void addOAuthOneTokenSecurityConfiguration(RESTCloudMessage message, CloudInvocationContext context) throws CloudInvocationException {
        // Builds an OAuth 1.0a Authorization header signed with HMAC-SHA1. The signature covers
        // the oauth_* parameters, the request's query parameters, the HttpVerb operation property,
        // the "endpointURL" context object and both secrets.
        context.getLoggingService().logDebug("[RESTMessageSecurityHandler] Adding OAuth 1.0 token based security configuration...");

        OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();

        String consumerKey = null;
        String consumerSecret = null;
        String token = null;
        String tokenSecret = null;
        String realm = null;
        String signatureMethod = "HMAC-SHA1";
        String version = "1.0";
        // Nonce and timestamp are generated once, so the signed parameters and the header carry
        // identical values.
        String nonce = signatureUtil.generateNonce();
        String timestamp = signatureUtil.getTimeStamp();
        String signature = null;

        try {
            AuthenticationManager authManager = context.getAuthenticationManager();
            // Credentials come from the context's authentication manager; a missing manager is
            // reported through the same wrapped CloudInvocationException as any lookup failure.
            if (authManager == null) {
                throw new Exception("Authentication Manager is not set.");
            }
            Map<String, String> credentialsMap = authManager.getAuthenticationProperties();

            // A null or empty credential map leaves every credential null. These nulls then go
            // into the signed parameters and appear as the text null in the header.
            if (credentialsMap != null && !credentialsMap.isEmpty()) {
                consumerKey = credentialsMap.get("oauth_consumer_key");
                consumerSecret = credentialsMap.get("oauth_consumer_secret");
                token = credentialsMap.get("oauth_token");
                tokenSecret = credentialsMap.get("oauth_token_secret");
                realm = credentialsMap.get("realm");
            }
        } catch (Exception e) {
            throw new CloudInvocationException(e);
        }

        context.getLoggingService().logDebug("[RESTMessageSecurityHandler] consumerKey : [" + AuthUtil.mask(consumerKey) + "].");
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] consumerSecret : [" + AuthUtil.mask(consumerSecret) + "].");
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] token : [" + AuthUtil.mask(token) + "].");
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] tokenSecret : [" + AuthUtil.mask(tokenSecret) + "].");
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] realm : [" + realm + "].");

        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_token", token);
        params.put("oauth_signature_method", signatureMethod);
        params.put("oauth_timestamp", timestamp);
        params.put("oauth_nonce", nonce);
        params.put("oauth_version", version);
        // Only the first value of each query parameter is signed: with a=1 and a=2 only a=1 is
        // included. Parameters with no values are skipped, and a query parameter named like an
        // oauth_* key replaces that entry.
        Map<String, List<String>> queryParams = message.getQueryParameters();
        if (queryParams != null) {
            for (String s : queryParams.keySet()) {
                if ((queryParams.get(s) != null) && (queryParams.get(s).size() > 0)) {
                    params.put(s, queryParams.get(s).get(0));
                }
            }
        }

        // The HTTP verb and URL must match the request actually sent, or the signature computed
        // here will not match the one the server computes.
        String httpMethod = (String)context.getCloudOperationProperties().get("HttpVerb");
        String url = (String)context.getContextObject("endpointURL");

        try {
            signature = signatureUtil.produceSignature(params, httpMethod, url, consumerSecret, tokenSecret);
            // The signature is masked before logging so the debug log never holds the raw value.
            context.getLoggingService().logDebug("[RestAdapterMessageHandler] generated signature : [" + AuthUtil.mask(signature) + "].");
        } catch (Exception e) {
            context.getLoggingService().logDebug("[RestAdapterMessageHandler] Could not generate signature for http method [" +
                    httpMethod + "] and URL [" + url + "]");
            // A failed signature logs the verb and URL and aborts the request rather than sending
            // it unsigned.
            throw new CloudInvocationException(e);
        }

        // Header parameters are written as key="value" pairs joined by commas, with
        // oauth_signature last and no trailing comma.
        StringBuilder oauthCredentials = new StringBuilder();
        oauthCredentials.append("oauth_consumer_key").append("=\"").append(consumerKey).append("\",");
        oauthCredentials.append("oauth_token").append("=\"").append(token).append("\",");
        oauthCredentials.append("oauth_signature_method").append("=\"").append(signatureMethod).append("\",");
        oauthCredentials.append("oauth_timestamp").append("=\"").append(timestamp).append("\",");
        oauthCredentials.append("oauth_nonce").append("=\"").append(nonce).append("\",");
        oauthCredentials.append("oauth_version").append("=\"").append(version).append("\",");
        oauthCredentials.append("oauth_signature").append("=\"").append(signature + "\"");

        // A non-empty realm rebuilds the whole string with realm first, for example
        // realm="R",oauth_consumer_key="k",... Realm is not among the signed parameters.
        if (realm != null && !realm.isEmpty()) {
            oauthCredentials = new StringBuilder();
            oauthCredentials.append("realm").append("=\"").append(realm).append("\",");
            oauthCredentials.append("oauth_consumer_key").append("=\"").append(consumerKey).append("\",");
            oauthCredentials.append("oauth_token").append("=\"").append(token).append("\",");
            oauthCredentials.append("oauth_signature_method").append("=\"").append(signatureMethod).append("\",");
            oauthCredentials.append("oauth_timestamp").append("=\"").append(timestamp).append("\",");
            oauthCredentials.append("oauth_nonce").append("=\"").append(nonce).append("\",");
            oauthCredentials.append("oauth_version").append("=\"").append(version).append("\",");
            oauthCredentials.append("oauth_signature").append("=\"").append(signature + "\"");
        }

        // The "OAuth " scheme prefix is followed by the pairs. The header is added without
        // checking for an existing Authorization header.
        String authorizationHeaderValue = "OAuth " + oauthCredentials;
        message.addMessageHeader(RESTUtil.buildHeader("Authorization", authorizationHeaderValue));
    }

    private void applyToken(CloudMessage cloudMessage, AccessToken accessToken, CloudInvocationContext context, String accessTokenUsage)
        throws CloudInvocationException {
        // Applies one usage entry. "?" entries set query parameters, "-H" entries add one header,
        // and any other prefix is rejected with an OAuth initiation fault.
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] Access token usage : [" + accessTokenUsage + "].");
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] Access token used : [" + AuthUtil.mask(accessToken.getAccessToken()) + "].");

        if (accessTokenUsage.startsWith("?")) {
            // Query parameters exist only on RESTCloudMessage, so other message types are refused
            // here instead of failing on a cast.
            if (!(cloudMessage instanceof RESTCloudMessage)) { // only REST* plugins support access token as a query param.
                throw RESTFaultGenerator.OAuth.initiationException(RESTResourceBundle.getString("oauth.accesstoken.usage") + accessTokenUsage,
                                                                   new UnsupportedOperationException("Access token as a query parameter is only support for REST*"),
                                                                   context);
            }
            RESTCloudMessage restCloudMessage = (RESTCloudMessage)cloudMessage;
            Map<String, List<String>> queryParameters = restCloudMessage.getQueryParameters();
            // remove the ? and separate query parameters
            String qpmVal = null;
            for (NVPair nvPair : OAuthUtil.getQueryParamsAsList(accessTokenUsage.substring(1))) {
                qpmVal = nvPair.getStringValue();
                // Only a value exactly equal to ${access_token} is replaced. That parameter's name
                // is then marked sensitive in the diagnostic context, when one exists, so its
                // value can be treated as secret.
                if ("${access_token}".equals(qpmVal)) { // replace the template variable with the return access token
                    qpmVal = accessToken.getAccessToken();
                    if (context.getContextObject("diagnosticContext") != null) {
                        ((DiagnosticContext)context.getContextObject("diagnosticContext")).setSensitiveToken(nvPair.getName());
                    }
                }
                // put replaces any existing values for that name with a single-element list, so
                // the token parameter overrides one already on the request.
                queryParameters.put(nvPair.getName(), asList(qpmVal));
            }
        } else if (accessTokenUsage.startsWith("-H")) { // header
            // Example: "-H Authorization: ${token_type} ${access_token}" becomes "Authorization:
            // ${token_type} ${access_token}" after stripping -H and trimming. Both placeholders
            // are then substituted, and OAuthUtil.getHeaderAsNVPair splits the result into a
            // header name and value.
            String headerVal = accessTokenUsage.substring(2); // Remove the -H
            headerVal = headerVal.trim();
            // ${token_type} is replaced before ${access_token}; placeholders absent from the
            // template are left untouched.
            if (headerVal.contains("${token_type}")) {
                headerVal = OAuthUtil.replaceAll("${token_type}", // NOSONAR
                                                 headerVal, accessToken.getTokenType());
            }
            if (headerVal.contains("${access_token}")) {
                headerVal = OAuthUtil.replaceAll("${access_token}", headerVal, accessToken.getAccessToken());
            }
            NVPair pair = OAuthUtil.getHeaderAsNVPair(headerVal);
            cloudMessage.addMessageHeader(RESTUtil.buildHeader(pair.getName(), pair.getStringValue()));
        } else {
            // Usage entries are case-sensitive and must start with "?" or "-H"; anything else,
            // such as "H Authorization", is logged and rejected.
            context.getLoggingService().logError("[RESTMessageSecurityHandler] Access token usage : [" + accessTokenUsage + "] is not valid.");
            throw RESTFaultGenerator.OAuth.initiationException(RESTResourceBundle.getString("oauth.accesstoken.usage") +
                                                               accessTokenUsage,
                                                               null,
                                                               context);
        }
    }


    private void applyApiKey(CloudMessage cloudMessage, String api_key, String apiKeyUsage, CloudInvocationContext context) throws CloudInvocationException {
        // Works like applyToken, but with the ${api-key} placeholder and no ${token_type}. Both
        // the query and header paths cast to RESTCloudMessage, so callers must pass one; its only
        // caller here does.
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] API KEY usage : [" + apiKeyUsage + "].");
        context.getLoggingService().logDebug("[RestAdapterMessageHandler] API KEY used : [" + AuthUtil.mask(api_key) + "].");

        if (apiKeyUsage.startsWith("?")) {
            RESTCloudMessage restCloudMessage = (RESTCloudMessage)cloudMessage;
            Map<String, List<String>> queryParameters = restCloudMessage.getQueryParameters();
            // remove the ? and separate query parameters
            String qpmVal = null;
            for (NVPair nvPair : OAuthUtil.getQueryParamsAsList(apiKeyUsage.substring(1))) {
                qpmVal = nvPair.getStringValue();
                // Only a value exactly equal to ${api-key} is replaced, and its parameter name is
                // marked sensitive in the diagnostic context when present.
                if ("${api-key}".equals(qpmVal)) { // replace the template variable with the actual api key
                    qpmVal = api_key;
                    if (context.getContextObject("diagnosticContext") != null) {
                        ((DiagnosticContext)context.getContextObject("diagnosticContext")).setSensitiveToken(nvPair.getName());
                    }
                }
                // Replaces any existing values for this parameter name with the single resolved
                // value.
                queryParameters.put(nvPair.getName(), asList(qpmVal));
            }
        } else if (apiKeyUsage.startsWith("-H")) { // header
            String headerVal = apiKeyUsage.substring(2); // Remove the -H
            headerVal = headerVal.trim();
            // Placeholders other than ${api-key} stay in the header value as written.
            if (headerVal.contains("${api-key}")) {
                headerVal = OAuthUtil.replaceAll("${api-key}", // NOSONAR
                headerVal, api_key);
            }
            RESTCloudMessage restCloudMessage = (RESTCloudMessage)cloudMessage;
            NVPair pair = OAuthUtil.getHeaderAsNVPair(headerVal);
            restCloudMessage.addMessageHeader(RESTUtil.buildHeader(pair.getName(), pair.getStringValue()));
        } else {
            context.getLoggingService().logError("[RESTMessageSecurityHandler] Api key usage : [" + apiKeyUsage + "] is not valid.");
            throw RESTFaultGenerator.OAuth.initiationException(RESTResourceBundle.getString("oauth.accesstoken.usage") +
                                                               apiKeyUsage,
                                                               null);
        }
    }

    private void addBearerAuthorizationHeader(RESTCloudMessage message, CloudInvocationContext context) throws Exception {
        // Adds whatever token RESTClientSecurityHandler returns as the Authorization value,
        // without adding a prefix. Unlike the default branch of addSecurityConfiguration, it does
        // not check for an existing header, and a null token adds nothing.
        String authToken = RESTClientSecurityHandler.getAuthToken(context);
        if (authToken != null) {
            if (context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                context.getLoggingService().logDebug("[RESTMessageSecurityHandler] addHeaderToCloudMessage setting auth token");
            }
            message.addMessageHeader(RESTUtil.buildHeader("Authorization", authToken));
        }
    }

    private List<String> asList(String value) {
        // Wraps one value in a new mutable list, for example asList("t") gives ["t"]; this is the
        // value shape the query-parameter map expects.
        List<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }

    // Handles the authentication error received for the message. Invoked if the connection is secured by using OAuth security standard.
    public void handleAuthenticationErrorMessage(CloudInvocationContext context, CloudMessage message) throws CloudInvocationException {
        try {
            // Only advanced OAuth policies react. A forced retrieval, passing true, replaces the
            // session's "ACCESS_TOKEN", so the next addAdvancedSecurityConfiguration call uses the
            // new token. Every other policy returns without doing anything.
            AuthUtil.logDebug("[RESTMessageSecurityHandler] Handling authentication error msg...");
            Map cloudConnectionProperties = context.getCloudConnectionProperties();
            if (RTAuthUtil.isAdvancedSecurityPolicy(cloudConnectionProperties)) {

                AuthUtil.logDebug("[RESTMessageSecurityHandler] OAuth Security policy token needs to be refreshed...");

                AccessToken accessToken = RTAuthUtil.retrieveAccessToken(context, true);

                Session session = context.getSession();
                session.setSessionProperty("ACCESS_TOKEN", accessToken);
            }
        } catch (Exception e) {
            AuthUtil.logDebug("[RESTMessageSecurityHandler] Error while handling Authentication error message." + e.getMessage());
            // CloudInvocationException is rethrown unchanged to keep its fault details; any other
            // exception is wrapped.
            if (e instanceof CloudInvocationException) {
                throw (CloudInvocationException)e;
            }
            throw new CloudInvocationException(e);
        }

    }

    // Adds the required security headers excluding the payload for the invoking REST request.
    private void addBasicSecurityConfiguration(RESTCloudMessage message, CloudInvocationContext context) throws Exception {

        // Serves the three-legged case when no templated policy or advanced token applies. The
        // token comes from establisSessionAndGetAccessToken, and where it goes depends on
        // substrings of connectionUrl.
        Map cloudConnectionProperties = context.getCloudConnectionProperties();
        String baseURI = (String)cloudConnectionProperties.get("connectionUrl");
        String accessTokenURI = (String)cloudConnectionProperties.get("oauth.access.token.uri");
        URL accessTokenUrl = null;
        // A non-empty but malformed token URI makes new URL throw MalformedURLException, which
        // propagates to the caller and stops the request.
        if (accessTokenURI != null && (!accessTokenURI.isEmpty())) {
            accessTokenUrl = new URL(accessTokenURI);
        }

        String accessToken = establisSessionAndGetAccessToken(message, context);
        // The substring checks run in order, so a connectionUrl matching the first one gets the
        // Access-Token header even if it also matches the second. A null connectionUrl or null
        // token falls through to the default Bearer header.
        if (baseURI != null && baseURI.contains("echosign") && accessToken != null) {
            message.addMessageHeader(RESTUtil.buildHeader("Access-Token", accessToken));
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler] (echosign) access token put in header [Access-Token: " +
                                                 AuthUtil.mask(accessToken) + "].");
        } else if (baseURI != null && baseURI.contains("facebook.com") && accessToken != null) {
            RESTCloudMessage restMessage = (RESTCloudMessage)message;
            Map<String, List<String>> qpm = restMessage.getQueryParameters();
            List<String> accTokenVal = new ArrayList<String>();
            accTokenVal.add(accessToken);
            // put replaces any access_token query parameter already on the request.
            qpm.put("access_token", accTokenVal);
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler] (facebook) access token put in query [access_token=" +
                                                 AuthUtil.mask(accessToken) + "].");
        } else { //default
            message.addMessageHeader(RESTUtil.buildHeader("Authorization", "Bearer " + accessToken));
            context.getLoggingService().logDebug("[RESTMessageSecurityHandler] (default) access token put in header [Authorization: Bearer " +
                                                 AuthUtil.mask(accessToken) + "].");
        }
    }

    private String establisSessionAndGetAccessToken(CloudMessage message, CloudInvocationContext context) throws CloudInvocationException {
        // Reads the token cached on the RESTSession and renews the session when it has expired or
        // the stored refresh token has changed. Every failure, including the 401 raised for a
        // missing token, reaches callers wrapped in a CloudInvocationException.
        RESTSession session = (RESTSession)context.getSession();
        String access_token = (String)session.getSessionProperty("OAUTH_CREDENTIALS_ACCESS_TOKEN");
        try {
            if (access_token == null) {
                RemoteApplicationException raex = new RemoteApplicationException(message, "Unauthorised !! Security Setup Not done for account.", false);
                raex.setErrorCode("401");
                throw raex;
            }

            // The expiry is stored as a string. A missing or non-numeric value throws
            // NumberFormatException, which the catch below wraps.
            long exp_time = Long.valueOf((String)session.getSessionProperty("OAUTH_ACCESS_TOKEN_EXP_TIME"));
            exp_time -= 60; // decrease by 60 seconds so that a token about to expire is renewed ahead of time
            Map<String, String> connectionProperties = context.getCloudConnectionProperties();
            String refreshTokenFromCSF = getRefreshTokenFromCSF(connectionProperties);
            String refreshTokenFromSession = (String)session.getSessionProperty("OAUTH_CREDENTIALS_REFRESH_TOKEN");

            boolean refreshTokenChanged = isRefreshTokenChanged(context, refreshTokenFromSession, refreshTokenFromCSF);
            // Establishment time is converted from milliseconds to seconds for the validity check.
            // Example: an expiry of 3600 becomes 3540, so the session is renewed a minute early.
            if (refreshTokenChanged || !session.verifySessionValidity(session.getEstablishedTime() / 1000, exp_time)) {

                // The old session object stays the one the context holds. It takes over the new
                // session's ID, access token and expiry, so later calls read fresh values from it.
                session.invalidate();
                // get a new session.
                SessionManager sessionManager = session.getSessionManager();
                RESTSession newSession = (RESTSession)sessionManager.establishSession();


                session.renew();
                session.update(newSession.getSessionID());
                access_token = (String)newSession.getSessionProperty("OAUTH_CREDENTIALS_ACCESS_TOKEN");
                session.setSessionProperty("OAUTH_CREDENTIALS_ACCESS_TOKEN", access_token);
                session.setSessionProperty("OAUTH_ACCESS_TOKEN_EXP_TIME",
                                           newSession.getSessionProperty("OAUTH_ACCESS_TOKEN_EXP_TIME"));
                context.getLoggingService().logDebug("[RESTMessageSecurityHandler] session has been renewed and a new access token is acquired using refresh token from CSF.");

                // The first call on a session always counts as changed because no refresh token is
                // stored yet. That call therefore renews, and storing the refresh token here means
                // later calls only renew on expiry or a real change.
                if (refreshTokenChanged) {
                    refreshTokenFromCSF = getRefreshTokenFromCSF(connectionProperties);
                    session.setSessionProperty("OAUTH_CREDENTIALS_REFRESH_TOKEN", refreshTokenFromCSF);
                    context.getLoggingService().logDebug("[RESTMessageSecurityHandler] read refresh token  : [" + AuthUtil.mask(refreshTokenFromCSF) +
                                                         "] from CSF.");
                }
            }
            return access_token;
        } catch (Exception cie) {
            throw new CloudInvocationException(cie);
        }
    }

    private boolean isRefreshTokenChanged(CloudInvocationContext context, String refreshTokenFromSession, String refreshTokenFromCSF) {
        // Returns true on the first use, when the session has no stored token, or when the stored
        // token differs from the credential store. Example: session "a" and store "b" gives true.
        if (refreshTokenFromSession == null) { // this is the first time
            return true;
        }

        if (refreshTokenFromCSF == null) {
            // A null refresh token in the store is logged and treated as a change, which forces a
            // renewal attempt.
            context.getLoggingService().logError("[RESTMessageSecurityHandler] refresh_token null in CSF!");
            return true;
        }

        if (!refreshTokenFromSession.equals(refreshTokenFromCSF)) {
            return true;
        }
        return false;
    }

    /**
     * Makes a call to CSF to get the refresh token from credentials, using the csfkey from the connection properties.
     * Falls back to the auth context when the credentials hold no refresh token.
     */
    private String getRefreshTokenFromCSF(Map connectionProperties) throws Exception {
        String csfKey = (String)connectionProperties.get("csfkey");
        String refreshToken = null;
        Map<String, String> credentials = getCredentialStoreFramework().getCSFCredentials("oracle.cloud.adapter", csfKey);

        // A refresh_token key, even one mapped to null, wins over the auth context. Only when the
        // key is absent is the auth context under csfkey consulted, and a missing context yields
        // null.
        if (!credentials.containsKey("refresh_token")) {
            // get from auth_context
            AuthContext authContext = AuthContextManager.getDefaultAuthContextManager().lookupAuthContext(csfKey);
            if (authContext != null) {
                refreshToken = authContext.getAuthFlow().getAccessToken().getRefreshToken();
            }
        } else {
            refreshToken = credentials.get("refresh_token");
        }

        return refreshToken;
    }

    private CredentialStoreFrameworkWrapper getCredentialStoreFramework() throws Exception {
        // Creates the default wrapper once and reuses it on later calls.
        if (csf != null) {
            return csf;
        }
        csf = new CredentialStoreFrameworkWrapperImpl();
        return csf;
    }

    @Override
    public boolean handleRequestMessage(CloudInvocationContext cloudInvocationContext, CloudMessage cloudMessage) throws CloudInvocationException {
        try {
            // REST messages are changed in place. Any other message is copied into a new
            // RESTCloudMessage that receives the security settings. Every failure is wrapped as a
            // CloudInvocationException; otherwise the method returns true.
            if (cloudMessage instanceof RESTCloudMessage) {
                addSecurityConfiguration((RESTCloudMessage)cloudMessage, cloudInvocationContext);
                return true;
            }

            //copy the object
            Object object = cloudMessage.getMessagePayload();
            // The payload is captured before the copy is built and set on it afterwards, so the
            // copy carries the same payload object.
            RESTCloudMessage message = new RESTCloudMessage(cloudMessage);
            addSecurityConfiguration(message, cloudInvocationContext);
            message.setMessagePayload(object);
            return true;
        } catch (Exception e) {
            throw new CloudInvocationException(e);
        }
    }

    @Override
    public boolean handleResponseMessage(CloudInvocationContext cloudInvocationContext, CloudMessage cloudMessage) throws CloudInvocationException {
        // Responses need no security handling here; returning true lets processing continue.
        return true;
    }

    @Override
    public boolean handleErrorMessage(CloudInvocationContext cloudInvocationContext, CloudMessage cloudMessage) throws CloudInvocationException {
        // Errors are accepted without action. Authentication failures are handled separately by
        // handleAuthenticationErrorMessage.
        return true;
    }

    public void setCredentialStoreFramework(CredentialStoreFrameworkWrapper wrapper) {
        // Must be called before the first refresh-token lookup to take effect, since
        // getCredentialStoreFramework creates its own wrapper only while csf is null.
        this.csf = wrapper;
    }
}
