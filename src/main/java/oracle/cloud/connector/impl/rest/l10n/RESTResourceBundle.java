package oracle.cloud.connector.impl.rest.l10n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Lookup helpers over the REST adapter message bundle. The constants below are keys into that
 * bundle, not message text, so renaming a value breaks lookup unless the properties file changes
 * with it.
 */
public class RESTResourceBundle {

	/**
	 * Base name handed to ResourceBundle.getBundle; it must match the bundle's class or properties
	 * path on the classpath.
	 */
	public static final String REST_RESOURCE_BUNDLE = "oracle.cloud.adapter.l10n.rest.RESTResourceBundle";

	public static final String PGP_SIGN_PUBLIC_KEY_REQUIRED_MSG = "pgp.sign.public.key.required.msg";

	public static final String ENDPOINT_INVOCATION_NESTED_MSG = "rest.endpoint.invocation.nested.msg";

	public static final String REQ_HDR_ERR_PATH = "rest.request.header.error.path";
	public static final String REQ_HDR_NESTED_MSG = "rest.request.header.nested.msg";
	public static final String REQ_OPR_ERR_PATH = "rest.request.operation.error.path";
	public static final String REQ_OPR_NESTED_MSG = "rest.request.operation.nested.msg";
	public static final String REQ_PYLD_ERR_PATH = "rest.request.payload.error.path";
	public static final String REQ_PYLD_NESTED_MSG = "rest.request.payload.nested.msg";
	public static final String RES_PYLD_ERR_PATH = "rest.response.payload.error.path";
	public static final String RES_PYLD_NESTED_MSG = "rest.response.payload.nested.msg";
	public static final String CLIENT_RESPONSE_ERR_PATH = "rest.client.response.payload.error.path";
	public static final String CLIENT_RESPONSE_NESTED_MSG = "rest.client.response.payload.nested.msg";
	public static final String RES_PYLD_MSG_TYP = "rest.response.payload.message.type";
	public static final String RES_PYLD_SRC_MSG_TYP = "rest.response.payload.source.message.type";
	public static final String FAULTS_NOT_IMPLEMENTED_MSG = "rest.faults.not.implemented.msg";
	public static final String INTERNAL_ERROR_MSG = "rest.internal.error.msg";
	public static final String UNKNOWN_ERROR_MSG = "rest.unknown.error.msg";
	public static final String MISSING_FAULT_ELEMENT = "rest.fault.element.missing";

	public static final String ERR_ACCESS_TOKEN_NOT_AVAILABLE = "oauth.accesstoken.not.available";
	public static final String ERR_ACCESS_TOKEN_USAGE = "oauth.accesstoken.usage";
	public static final String ERR_AUTH_CONTEXT_NOT_AVAILABLE = "oauth.authcontext.not.available";
	public static final String ERR_REFRESH_TOKEN_NOT_SUPPORTED = "oauth.refreshtoken.not.supported";
	public static final String ERR_AUTH_INIT_NESTED_MSG = "oauth.init.nested.msg";
	public static final String ERR_SESSION_MANAGER_NOT_INITIALIZED = "rest.session.manager.not.initialized";
	public static final String ERR_SESSION_NOT_INITIALIZED = "rest.session.not.initialized";
	public static final String ERR_MISSING_CSF_KEY = "rest.missing.csf.key";
	public static final String ERR_CSF_PERSIST = "rest.csf.persist.error";
	public static final String ERR_CSF_RETRIEVE = "rest.csf.retrieve.error";

	public static final String ERR_REQ_URI = "err.rest.req.uri";
	public static final String ERR_QUERY_PARAM = "err.rest.query.param";
	public static final String ERR_QUERY_PARAM_AMP = "err.rest.query.param.amp";

	/**
	 * Method to get target resource bundle for
	 * oracle.cloud.adapter.l10n.rest.RESTResourceBundle.
	 * 
	 * @return resource bundle for oracle.cloud.adapter.l10n.rest.RESTResourceBundle based on
	 *         default locale.
	 */
	public static ResourceBundle getBundle() {
		// Resolved again on every call against the JVM default locale at that moment, so a later
		// change to the default locale takes effect.
		return ResourceBundle.getBundle(REST_RESOURCE_BUNDLE, Locale.getDefault());
	}

	/**
	 * Method to get target resource bundle for
	 * oracle.cloud.adapter.l10n.rest.RESTResourceBundle based on provided locale
	 * 
	 * @param locale
	 * @return resource bundle for oracle.cloud.adapter.l10n.rest.RESTResourceBundle.
	 */
	public static ResourceBundle getBundle(Locale locale) {
		// ResourceBundle.getBundle throws NullPointerException for a null locale and
		// MissingResourceException when no bundle matches; it does not return null.
		return ResourceBundle.getBundle(REST_RESOURCE_BUNDLE, locale);
	}

	/**
	 * Method which returns the localized message for the supplied key. No parameters will be substituted.
	 * 
	 * @param messageKey
	 * @return localized message for the supplied key.
	 */
	public static String getString(String messageKey) {
		// ResourceBundle.getBundle never returns null, so this fallback is never taken. A missing
		// bundle or key surfaces as MissingResourceException rather than the key text.
		if (getBundle() == null) {
			return messageKey;
		}
		// The bundle is looked up a second time here. Cost stays low because ResourceBundle caches
		// loaded bundles.
		return getBundle().getString(messageKey);
	}

	/**
	 * Method which returns the localized message for the supplied key. No parameters will be substituted.
	 * 
	 * @param locale
	 * @param messageKey
	 * @return localized message for the supplied key.
	 */
	public static String getString(Locale locale, String messageKey) {
		// Same as the default-locale overload: the null branch is not reachable, and lookup
		// failures throw.
		if (getBundle(locale) == null) {
			return messageKey;
		}
		return getBundle(locale).getString(messageKey);
	}

	/**
	 * Method which returns the localized message for the supplied key with parameters provided in the params
	 * parameter substituted accordingly.
	 * 
	 * <p>
	 * For eg: Supplied messageKey and params are: "key.with.no.parameter" and it is something like
	 * "This message has no parameter." Then the returned message will be the value of "This message has no parameter."
	 * 
	 * <p>
	 * Another eg: Supplied messageKey and params are: "key.with.one.parameter" and params is new Object[]{"Hello"} and
	 * value of "This message has {0} parameter(s)." Then the returned message will be "This message has Hello
	 * parameter(s)"
	 * 
	 * @param messageKey
	 * @param params
	 * @return String the verbose resource message.
	 */
	public static String getString(String messageKey, Object... params) {
		// When params is empty, no formatting is done, so a message containing quotes or braces
		// comes back unchanged. With params, MessageFormat treats a single quote as an escape, so
		// one apostrophe in the text is lost.
		String message = getString(messageKey);
		if (params != null && params.length > 0) {
			// Placeholders are numbered from {0}. Extra params are ignored, and placeholders with
			// no matching param stay as written. For example, "Got {0} of {1}" with {"3"} gives
			// "Got 3 of {1}".
			message = MessageFormat.format(message, params);
		}
		return message;
	}

	/**
	 * Method which returns the localized message for the supplied key with parameters provided in the params
	 * parameter substituted accordingly.
	 * 
	 * <p>
	 * For eg: Supplied messageKey and params are: "key.with.no.parameter" and it is something like
	 * "This message has no parameter." Then the returned message will be the value of "This message has no parameter."
	 * 
	 * <p>
	 * Another eg: Supplied messageKey and params are: "key.with.one.parameter" and params is new Object[]{"Hello"} and
	 * value of "This message has {0} parameter(s)." Then the returned message will be "This message has Hello
	 * parameter(s)"
	 * 
	 * @param locale
	 * @param messageKey
	 * @param params
	 * @return String the verbose resource message.
	 */
	public static String get(Locale locale, String messageKey, Object... params) {
		// Same as the varargs getString, but the message is looked up in the given locale.
		// MessageFormat.format itself still formats numbers and dates with the default locale.
		String message = getString(locale, messageKey);
		if (params != null && params.length > 0) {
			message = MessageFormat.format(message, params);
		}
		return message;
	}

}
