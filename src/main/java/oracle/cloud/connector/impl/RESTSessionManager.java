/*
 * Builds a REST session by resolving a credential lookup id from the context and attaching a valid
 * OAuth access token under the "ACCESS_TOKEN" session property. initialize must supply the context
 * before establishSession is called, and destroy clears it again. Failures are not thrown to the
 * caller; they are logged, and the root cause is stored as the "initiatingException" context
 * object. The method then returns whatever session was built so far: null if the failure came
 * before construction, or a session without a token.
 */
package oracle.cloud.connector.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.api.SessionManager;
import oracle.cloud.connector.impl.rest.RTAuthUtil;
import oracle.cloud.connector.impl.rest.l10n.RESTResourceBundle;
import oracle.cloud.security.oauth.client.AccessToken;

public class RESTSessionManager implements SessionManager {
	/**
	 * Set by initialize and cleared by destroy; every establishSession call reads it.
	 */
	private CloudInvocationContext context;

	@Override
	public Session establishSession() throws CloudInvocationException {

		RESTSession genericRestSession = null;
		
		try {
			String lookupId = null;
			
			// With no context, the fault thrown here is caught below and only logged through
			// java.util.logging, since there is no context to store it in.
			if(context == null) {
				AuthUtil.logError("[RESTSessionManager] Session is not initialzed and cannot be established.");
				throw RESTFaultGenerator.OAuth.initiationException(RESTResourceBundle.getString("rest.session.manager.not.initialized"), null, context);
			}
			
			lookupId = RTAuthUtil.getLookupId(context);
			AuthUtil.logDebug("[RESTSessionManager] Session lookup id : "+lookupId);

			if (lookupId == null) {
				context.getLoggingService().logError("Cannot retrieve security context using the connection properties.");
				throw RESTFaultGenerator.OAuth.initiationException(RESTResourceBundle.getString("rest.missing.csf.key"), 
							null, context);
			}

			genericRestSession = new RESTSession(lookupId);
			genericRestSession.setSessionManager(this);

			AccessToken accessToken = RTAuthUtil.retrieveAccessToken(context);
			if(accessToken != null && accessToken.isValid()) {
				Logger.getLogger("oracle.soa.adapter").log(Level.FINE, "Valid access token retrieved : "+AuthUtil.mask(accessToken.getAccessToken()));
				genericRestSession.setSessionProperty("ACCESS_TOKEN", accessToken);
			} else {
				Logger.getLogger("oracle.soa.adapter").log(Level.SEVERE, "[RESTSessionManager]Valid access token could not be retrieved");
				throw new IllegalStateException("Session couldn't be established with a valid access token.");
			}
			
		} catch (Exception e) {
			// Unwraps one level so that the logged message and the stored exception come from the
			// underlying cause. For example, the IllegalStateException above has no cause and is
			// kept as is.
			Exception e1 = e;
			if (e.getCause() != null)
				e1 = (Exception) e.getCause();
			if (context != null) {
				context.getLoggingService()
						.log(CloudAdapterLoggingService.Level.ERROR,
								RESTResourceBundle
										.getString("rest.session.not.initialized")
										+ e1.getMessage());
				context.setContextObject("initiatingException", e1);
			} else {
				Logger.getLogger("oracle.soa.adapter").log(Level.SEVERE, RESTResourceBundle
										.getString("rest.session.not.initialized")
										+ e1.getMessage());
			}
		}

		return genericRestSession;
	}

	@Override
	public void initialize(CloudInvocationContext context)
			throws CloudInvocationException {
		this.context = context;
	}

	public void destroy() {
		this.context = null;
	}

	@Override
	public boolean isGlobal() {
		return true;
	}

	@Override
	public String getSessionKeyPrefix() throws CloudInvocationException {
		return null;
	}
}
