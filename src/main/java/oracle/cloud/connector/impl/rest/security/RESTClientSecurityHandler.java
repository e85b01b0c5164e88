/*
 * Turns a connection's authentication settings into an HTTP Authorization header value: either a
 * "Bearer" token from an OAuth grant, or a "Basic" credential built from a username and password.
 * Whether a username is present picks the grant. With no username it uses client credentials, and
 * otherwise resource owner password credentials, each handled by its own class in the oauth
 * package. A separate entry point runs the two-legged custom OAuth flow. That flow creates and
 * persists an auth context before a security handler requests the token and the context manager is
 * updated with it.
 */
package oracle.cloud.connector.impl.rest.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.BasicAuthenticationManager;
import oracle.cloud.connector.impl.rest.RTAuthUtil;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.OAuthSecurityHandler;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.context.AuthContextManager;

/**
 * Adapter Client Security Utility
 */
public class RESTClientSecurityHandler {
	
    /**
     * Returns a full header value, not a bare token. It returns null when there is no manager, no
     * properties, and neither an OAuth token nor a complete username and password pair. If the
     * OAuth policy applies but no token comes back, it falls through to Basic authentication.
     */
    public static String getAuthToken(CloudInvocationContext context) throws IOException {
        BasicAuthenticationManager authManager =
                (BasicAuthenticationManager) context.getAuthenticationManager();
        if (authManager == null) {
            // No Authentication
            return null;
        }
        Map<String, String> authProperties = authManager.getAuthenticationProperties();
        if (authProperties == null) {
    		// No Authentication
    		return null;
    	}
        // These connection properties are used only when a token URI is set. Then all four keys
        // are written into the map from the auth manager, so a missing content type, scope or
        // policy is stored as null.
        String accessTokenUri = (String) context.getCloudConnectionProperties().get("oauth.access.token.uri");
        String authContentType = (String) context.getCloudConnectionProperties().get("oauth.request.content.type");
        String scope = (String) context.getCloudConnectionProperties().get("oauth.scope");
        String policyName = (String) context.getCloudConnectionProperties().get("securityPolicy");
        if(accessTokenUri != null){
        	authProperties.put("oauth.access.token.uri", accessTokenUri);
        	authProperties.put("oauth.request.content.type", authContentType);
        	authProperties.put("oauth.scope", scope);
        	authProperties.put("securityPolicy", policyName);
        }
        String authToken = null;
        // This check runs after the copy above, so a securityPolicy taken from the connection
        // properties decides the flow.
        if (isOAuthFlow(authProperties)) {
            String accessToken = generateAccessToken(authProperties);
            if (accessToken != null) {
                authToken = "Bearer " + accessToken;
                return authToken;
            }
        }

        String userName = authProperties.get("username");
        String password = authProperties.get("password");

        if (userName != null && password != null) {
            // Set up authorization header for basic authentication
            String authString = userName + ":" + password;
			// Example: username "u" and password "p" give "u:p", which encodes to "Basic dTpw".
			authToken = "Basic " + DatatypeConverter.printBase64Binary((authString.getBytes(StandardCharsets.UTF_8)));
            return authToken;
        }

		return null;
	}

    /**
     * Returns the bare token with no "Bearer " prefix. It returns null without running any grant
     * when the token URI is absent.
     */
    public static String getOAuthAccessToken(Properties authProps) throws Exception {
        String accessTokenUri = authProps.getProperty("oauth.access.token.uri");
        if(accessTokenUri == null){
            return null;
        }
        Map<String, String> authPropsMap = new HashMap<String, String>();
        // stringPropertyNames also yields names from the Properties defaults and skips entries
        // whose key or value is not a String.
        for (String key : authProps.stringPropertyNames()) {
            authPropsMap.put(key, authProps.getProperty(key));
        }
        String accessToken = generateAccessToken(authPropsMap);

        return accessToken;
    }
    
	/**
	 * Uses the same username test as generateAccessToken to choose the grant, but exchanges the
	 * given refresh token instead of running a fresh grant.
	 */
	public static String getAuthTokenFromRefreshToken(CloudInvocationContext context, String refreshToken)
			throws IOException {
		BasicAuthenticationManager authManager = (BasicAuthenticationManager) context.getAuthenticationManager();
		if (authManager == null) {
			// No Authentication
			return null;
		}
		Map<String, String> authProperties = authManager.getAuthenticationProperties();

		String accessToken = null;
		if (isClientCredentialFlow(authProperties)) {
			accessToken = new oracle.cloud.connector.impl.rest.security.oauth.ClientCredentials().generateAccessTokenFromRefreshToken(authProperties, refreshToken);
		} else {
			accessToken = new oracle.cloud.connector.impl.rest.security.oauth.ResourceOwnerPasswordCredentials().generateAccessTokenFromRefreshToken(authProperties, refreshToken);
		}

		if (accessToken != null) {
			// Set up authorization header
			String authToken = "Bearer " + accessToken;
			return authToken;
		}

		return null;
	}

    
    private static String generateAccessToken(Map<String, String> authProperties) throws IOException {
        String accessToken = null;

        if (isClientCredentialFlow(authProperties)) {
            accessToken = new oracle.cloud.connector.impl.rest.security.oauth.ClientCredentials().generateAccessToken(authProperties);
        }
        else {
            accessToken = new oracle.cloud.connector.impl.rest.security.oauth.ResourceOwnerPasswordCredentials().generateAccessToken(authProperties);
        }

        return accessToken;
    }
    
    /**
     * Only the presence of the username key matters: an empty username still selects the password
     * grant, and the password is not examined here.
     */
    private static boolean isClientCredentialFlow(Map<String, String> authProperties) {
        String userName = authProperties.get("username");
        return (userName == null);
    }

    /**
     * The OAuth path is taken only when RTAuthUtil recognises the securityPolicy value as the
     * basic two-legged policy. Any other value, or null, leads to Basic authentication.
     */
    private static boolean isOAuthFlow(Map<String, String> authProperties) {
    	return RTAuthUtil.isBasicTwoLeggedSecurityPolicy(authProperties.get("securityPolicy"));
    }
    
    /**
     * Obtains an access token through the two legged custom OAuth flow.
     * @param properties the connection properties
     * @param pluginID the plugin whose advanced auth properties are used
     * @param invocationContext the invocation context used to look up the security handler
     * @return the obtained access token
     * @throws Exception if the auth context or the access token cannot be obtained
     */
    public static AccessToken getTwoLeggedOAuthAccessToken(final java.util.Properties properties,
            final String pluginID, final CloudInvocationContext invocationContext) throws Exception {

        AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Starting two legged custom oauth flow to obtain an access token.");

        // The same default manager creates, persists and later updates the context, so the
        // obtained token is stored where the context was persisted.
        AuthContextManager contextManager = AuthContextManager.getDefaultAuthContextManager();
        Map<String, String> advancedAuthProperties =
                AuthUtil.getAdvancedAuthProperties(properties, pluginID);

        AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Creating a new auth context using the conigured properties...");
        AuthUtil.logDebug(advancedAuthProperties);
        AuthContext authContext = contextManager.createAuthContext(advancedAuthProperties);

        if (authContext != null) {
            AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] auth context using the conigured properties...");
            OAuthSecurityHandler authSecurityHandler;

            // Persist context right away
            try {
                // Persisting must succeed before the handler is looked up. A failure aborts the
                // flow with an IllegalStateException that keeps the cause.
                contextManager.persist(authContext);
                authSecurityHandler = null;
            } catch (Exception e) {
                AuthUtil.logError("[getTwoLeggedOAuthAccessToken] Cannot persist the AuthContext.");
                throw new IllegalStateException("Cannot persist the OAUTH Context. The context is required for OAuth flow to complete.", e);

            }
            // get the security handler
            try {
                // The handler is found through the freshly persisted context. It then receives the
                // full connection properties, not only the advanced subset used to build the
                // context.
                authSecurityHandler = RTAuthUtil.getSecurityHandler(invocationContext, authContext);

                AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Security handler and Provider successfully retrieved.");

                // Make the properties available to the security handler.
                authSecurityHandler.setProperties(properties);
            } catch (Exception e) {
                AuthUtil.logError("[getTwoLeggedOAuthAccessToken] A Security handler and Provider must be available to proceed with the two legged flow. "
                        + e.getMessage() );

                throw new IllegalStateException(
                        "OAUTH security handler is not provided hence generic OAUTH is not supported.", e);
            }

            try {
                AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Security handler is set. Obtaining access toekn...");
                // After the request, the manager is updated with the token before it is returned.
                // Any failure here, including in the update, becomes an IllegalStateException.
                AccessToken accessToken = authSecurityHandler.requestAccessToken(true, null);

                // Update the auth context with the new token
                contextManager.update(accessToken);
                // the OAuth token is ready to be used.
                AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] OAuth access token obtained.");

                return accessToken;

            } catch (Exception e) {
                AuthUtil.logError("[getTwoLeggedOAuthAccessToken] Exception while requesting the access token. Cannot request OAuth access token. "
                        + e.getMessage());
                throw new IllegalStateException("Cannot request OAuth access token.", e);
            }
        } else {
            // A null context ends the flow at once, so no persist or handler lookup is attempted.
            AuthUtil.logError("[getTwoLeggedOAuthAccessToken] auth context could not be built using the configured properties...");
            throw new IllegalStateException(
                    "Cannot create the OAUTH Context. The context is required for OAuth flow to complete.");
        }

    }
}
