/*
 * Signs outgoing REST requests with OAuth 1.0 by adding an Authorization header to the REST
 * resource. The sign override reads consumer and token credentials from the context's
 * authentication manager. It collects the protocol parameters and any URL query parameters, and
 * has OAuth10aSignatureUtil compute the signature over the HTTP verb, the base URL and those
 * parameters. The inherited content, key and MAC steps are not run by this sign. The endpoint URL
 * is fixed once by the constructor and then read on every signing.
 */
package oracle.cloud.connector.impl.rest.security.signature;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.api.util.StringUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connector.api.AuthenticationManager;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTResource;
import oracle.cloud.connector.impl.rest.URLEncoderDecoder;
import oracle.cloud.security.oauth.oauth10.OAuth10aSignatureUtil;

public class OAuth10SignatureHandler extends BaseSignatureHandler {

	/**
	 * Built once from the resource's URI builder; it stays null when the resource or its builder
	 * is null, or when the value is not a valid URL, in which case only a warning is logged.
	 */
	private URL endpointURL = null;
	/**
	 * Receives the Authorization header, so the signature lands on the resource rather than on the
	 * message passed to sign.
	 */
	private RESTResource restResource = null;

	/**
	 * Creates a new OAuth10SignatureHandler for the given REST resource.
	 * 
	 * @param restResource
	 */
	public OAuth10SignatureHandler(RESTResource restResource) {

		if (restResource != null && restResource.getURIBuilder() != null) {
			try {
				this.endpointURL = new URL(restResource.getURIBuilder());
			} catch (MalformedURLException e) {
				_soaLogger
						.log(Level.WARNING,
								"Exeception in getting the endpoint URL from rest resource");
			}
		}
		this.restResource = restResource;
	}

	/**
	 * Lowercases whatever case the base16 encoder produces, so an encoder result of "AB01" becomes
	 * "ab01".
	 */
	@Override
	public String encodeSignature(byte[] signature) throws SignatureException {

		// base16 encode the signature and transform to lower case
		return toLowerCase(base16Encode(signature));
	}

	@Override
	public void applySignatureToMessage(RESTCloudMessage restCloudMessage,
			String signature) throws SignatureException {

	}

	/**
	 * Adds oauth 1.0 based security configuration to the request message
	 * 
	 * @param message
	 * @param context
	 * @throws CloudInvocationException
	 */
	private void addOAuthOneTokenSecurityConfiguration(RESTCloudMessage message,
			CloudInvocationContext context) throws CloudInvocationException {

		context.getLoggingService()
				.logDebug(
						"[RESTMessageSecurityHandler] Adding OAuth 1.0 token based security configuration...");

		OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();

		String consumerKey = null;
		String consumerSecret = null;
		String token = null;
		String tokenSecret = null;
		String realm = null;
		String signatureMethod = null;
		String version = "1.0";

		// A new nonce and timestamp are made on every signing, and the same values go both into
		// the signed parameters and into the header.
		String nonce = signatureUtil.generateNonce();
		String timestamp = signatureUtil.getTimeStamp();
		String signature = null;

		try {
			AuthenticationManager authManager = context
					.getAuthenticationManager();

			if (authManager == null)
				throw new Exception("Authentication Manager is not set.");

			Map<String, String> credentialsMap = authManager
					.getAuthenticationProperties();

			// Credentials and the HMAC-SHA1 default are only applied when the map has entries;
			// otherwise every field, signatureMethod included, stays null.
			if (credentialsMap != null && !credentialsMap.isEmpty()) {
				consumerKey = credentialsMap.get("oauth_consumer_key");
				consumerSecret = credentialsMap.get("oauth_consumer_secret");
				token = credentialsMap.get("oauth_token");
				tokenSecret = credentialsMap.get("oauth_token_secret");
				realm = credentialsMap.get("realm");
				signatureMethod = credentialsMap.get("oauth_signature_method");

				// When the signature method is not provided in connector security
				// properties we default it to HMAC-SHA1
				if (CommonUtils.isNull(signatureMethod)) {
					context.getLoggingService().logDebug(
							"Defaulting to signature method HMAC-SHA1");
					signatureMethod = "HMAC-SHA1";
				}
			}

		} catch (Exception e) {
			throw new CloudInvocationException(e);
		}

		context.getLoggingService().logDebug(
				"[RESTMessageSecurityHandler] consumerKey : ["
						+ AuthUtil.mask(consumerKey) + "].");
		context.getLoggingService().logDebug(
				"[RestAdapterMessageHandler] consumerSecret : ["
						+ AuthUtil.mask(consumerSecret) + "].");
		context.getLoggingService().logDebug(
				"[RestAdapterMessageHandler] token : [" + AuthUtil.mask(token)
						+ "].");
		context.getLoggingService().logDebug(
				"[RestAdapterMessageHandler] tokenSecret : ["
						+ AuthUtil.mask(tokenSecret) + "].");
		context.getLoggingService().logDebug(
				"[RestAdapterMessageHandler] realm : [" + realm + "].");
		context.getLoggingService().logDebug(
				"[RestAdapterMessageHandler] signatureMethod : ["
						+ signatureMethod + "].");

		// Prepare OAuth Request Parameters
		Map<String, String> params = new HashMap<String, String>();
		params.put("oauth_consumer_key", consumerKey);
		params.put("oauth_token", token);
		params.put("oauth_signature_method", signatureMethod);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_nonce", nonce);
		params.put("oauth_version", version);

		// The verb comes from the "HttpVerb" operation property and is part of the signed base
		// string.
		String httpMethod = (String) context.getCloudOperationProperties().get(
				"HttpVerb");
		String url = URLEncoderDecoder.encode(endpointURL.toString());

		// Collect any parameters from URL
		Map<String, String> queryParams = StringUtils.getQueryParams(url);
		// Query parameters are added after the protocol ones, so a query key such as oauth_nonce
		// would replace the generated value in the signed set.
		if (queryParams != null) {
			for (String s : queryParams.keySet()) {
				params.put(s, queryParams.get(s));
			}
		}

		// strip off any query parts that may have snuck their way into the
		// string
		url = StringUtils.getUrlWithoutParameters(url);

		try {
			// Both secrets are handed over as signing key material together with the verb, the
			// base URL and the merged parameters.
			signature = signatureUtil.produceSignature(params, httpMethod, url,
					consumerSecret, tokenSecret);

			context.getLoggingService()
					.logDebug(
							"[RestAdapterMessageHandler] generated signature : ["
									+ AuthUtil.mask(signature) + "].");
		} catch (Exception e) {
			context.getLoggingService().logDebug(
					"[RestAdapterMessageHandler] Could not generate signature for http method ["
							+ httpMethod + "] and URL [" + url + "]");
			throw new CloudInvocationException(e);
		}

		// finally, include all the details in the Authorization header

		StringBuilder oauthCredentials = new StringBuilder();
		// Each value is written inside double quotes, giving for example
		// oauth_consumer_key="k",oauth_token="t",... and ending with oauth_signature="s". The
		// query parameters that were signed are not repeated in the header.
		oauthCredentials = oauthCredentials.append("oauth_consumer_key")
				.append("=\"").append(consumerKey).append("\",")
				.append("oauth_token").append("=\"").append(token).append("\",")
				.append("oauth_signature_method").append("=\"")
				.append(signatureMethod).append("\",").append("oauth_timestamp")
				.append("=\"").append(timestamp).append("\",")
				.append("oauth_nonce").append("=\"").append(nonce).append("\",")
				.append("oauth_version").append("=\"").append(version)
				.append("\",").append("oauth_signature").append("=\"")
				.append(signature + "\"");

		// prefix realm to oauthCredentials
		if (realm != null && !realm.isEmpty()) {
			// Realm goes first, so the header reads realm="r",oauth_consumer_key="k",...
			oauthCredentials = new StringBuilder().append("realm").append("=\"")
					.append(realm).append("\",").append(oauthCredentials);
		}

		String authorizationHeaderValue = "OAuth " + oauthCredentials;

		restResource.addHeader("Authorization", authorizationHeaderValue);
	}

	/**
	 * Any CloudInvocationException from building the header is rethrown as a SignatureException;
	 * the message itself is returned unchanged.
	 */
	@Override
	public RESTCloudMessage sign(RESTCloudMessage restCloudMessage,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {

		try {
			addOAuthOneTokenSecurityConfiguration(restCloudMessage,
					cloudInvocationContext);
		} catch (CloudInvocationException e) {
			throw new SignatureException(e);
		}

		return restCloudMessage;
	}

	/**
	 * These inherited hooks are called only from the base sign, which this class overrides.
	 */
	@Override
	public String getContentToSign(RESTCloudMessage restCloudMessage,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {
		return null;
	}

	@Override
	public byte[] getSignatureKey(RESTCloudMessage restCloudMessage,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {
		return new byte[0];
	}

}
