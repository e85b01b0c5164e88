/*
 * Applies per-message connectivity overrides (body, HTTP method, scheme, host, port, path, query,
 * base URI, relative URI and absolute endpoint URI) to a REST resource before it is sent. handle
 * returns the resource unchanged when there is no message. Otherwise it calls init, which passes
 * the message to the optional plugin delegate, and then builds one of two inner helpers, chosen by
 * whether the resource is Jersey 2. Each helper reads the overrides in its constructor, checks
 * them in process, copies the non-null ones onto a builder, and gives the built resource to the
 * plugin delegate if there is one. The two helpers differ only in the resource and builder types
 * they use.
 */
package oracle.cloud.connector.impl.rest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.EndpointPropertiesHandler;
import oracle.cloud.connector.impl.AbstractEndpointPropertiesHandler;
import oracle.cloud.connector.impl.RESTCloudConnectivityProperties;
import oracle.cloud.connector.impl.RESTCloudMessage;

public class RESTEndpointPropertiesHandler extends AbstractEndpointPropertiesHandler<RESTResource> {

	private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");
	/**
	 * Optional second handler. When non-null it is initialised in init and receives the built
	 * resource last, so its changes come after every override applied here.
	 */
	private final EndpointPropertiesHandler<RESTResource> pluginDelegate;
	/**
	 * Path appended to the base URI when a base or relative override triggers a rebuilt URL but no
	 * relative URI override is mapped; null means nothing is appended.
	 */
	private final String resourcePath;
	/**
	 * Fallback base URI text, used when only a relative URI override is mapped. Only the
	 * two-String constructor sets it; every other constructor leaves it null.
	 */
	private String baseUriPath;

	public RESTEndpointPropertiesHandler() {
		// The cast picks the delegate-and-path constructor. A bare null first argument would also
		// match the two-String constructor, and the call would not compile.
		this((EndpointPropertiesHandler<RESTResource>) null, null);
	}

	public RESTEndpointPropertiesHandler(
			EndpointPropertiesHandler<RESTResource> pluginDelegate,
			String promotedEndpointPath) {
		this.pluginDelegate = pluginDelegate;
		this.resourcePath = promotedEndpointPath;
	}

	public RESTEndpointPropertiesHandler(
			EndpointPropertiesHandler<RESTResource> pluginDelegate) {
		this(pluginDelegate, null);
	}

	public RESTEndpointPropertiesHandler(String promotedEndpointPath) {
		this((EndpointPropertiesHandler<RESTResource>) null, promotedEndpointPath);
	}

	/**
	 * Sets both the fallback base URI and the promoted path, for messages that map a relative URI
	 * override without a base URI.
	 */
	public RESTEndpointPropertiesHandler(String promotedEndpointUri, String promotedEndpointPath) {
		this((EndpointPropertiesHandler<RESTResource>) null, promotedEndpointPath);
		this.baseUriPath = promotedEndpointUri;
	}

	/**
	 * A null message means there are no overrides to read. init runs before a helper is built, so
	 * the plugin delegate is initialised before process calls its handle. A Jersey 2 resource is
	 * cast to RESTResourceJersey2, so isJersey2 is relied on to be true only for that type.
	 */
	@Override
	public RESTResource handle(RESTResource resource, CloudMessage message) throws Exception {

		final RESTCloudMessage restMessage;
		if (message == null) {
			return resource;
		} else {
			restMessage = getRestCloudMessage(message);
		}
		init(resource, restMessage);
		if (resource.isJersey2()) {
			return new DelegateJersey2((RESTResourceJersey2) resource, restMessage).process();
		} else {
			return new Delegate(resource, restMessage).process();
		}
	}

	/**
	 * Only forwards the message to the plugin delegate; with no delegate it does nothing.
	 */
	@Override
	public void init(RESTResource resource, CloudMessage message) throws Exception {
		if (pluginDelegate != null) {
			this.pluginDelegate.init(resource, getRestCloudMessage(message));
		}
	}

	/**
	 * Holds the overrides read from one message. handle builds a new instance for each call, so no
	 * override state carries over between messages. Each field stays null when its property is
	 * unset or empty, and process applies only the non-null ones.
	 */
	private class Delegate {
		private RESTCloudMessage message;
		private RESTCloudConnectivityProperties cloudProps;
		private RESTResourceBuilder builder;
		private URI endpointUri;
		private URI baseUri;
		private Object content = null;
		private String httpMethod = null;
		private String newRelativeUri = null;

		private String scheme;
		private String host;
		private String path;
		private String query;
		private String port;

		private Delegate(RESTResource resource, RESTCloudMessage message) throws Exception {
			this.message = message;
			// If the message has no connectivity properties, init leaves every override null and
			// process builds the resource unchanged.
			this.cloudProps = (RESTCloudConnectivityProperties) this.message
					.getConnectivityProperties();
			// init runs before the builder is made, so a bad override fails the call before any
			// builder work starts.
			init();
			this.builder = new RESTResourceBuilder(resource);
			logger.fine("REST Resource before processing Connectivity Properties:"
					+ resource);
		}

		/**
		 * A failure partway through is logged and rethrown, so the request fails rather than going
		 * on with only some of the overrides. For example, an unparsable endpoint URI stops it.
		 */
		private void init() {
			if (this.cloudProps == null) {
				return;
			}
			try {
				content = newContent();
				httpMethod = newHttpMethod();
				endpointUri = newEndpointUri();
				newRelativeUri = newRelativePath();
				// newBaseUri catches its own parse errors and returns null, so a bad base URI is
				// dropped with a warning and does not reach this catch.
				this.baseUri = newBaseUri();
				scheme = CommonUtils.isNull(cloudProps.getScheme()) ? null : cloudProps.getScheme();
				host = CommonUtils.isNull(cloudProps.getHost()) ? null : cloudProps.getHost();
				path = CommonUtils.isNull(cloudProps.getPath()) ? null : cloudProps.getPath();
				query = CommonUtils.isNull(cloudProps.getQuery()) ? null : cloudProps.getQuery();
				// The port is checked with isNull like the others, so an empty string is treated as
				// not mapped.
				port = CommonUtils.isNull(cloudProps.getPort()) ? null : cloudProps.getPort();
			} catch (Exception e) {
				RESTEndpointPropertiesHandler.logger.warning("Could not  process connectivity properties"
								+ e.getMessage());
				throw new IllegalStateException("Could not process connectivity properties", e);
			}
		}

		/**
		 * Returns the mapped relative URI unchanged, or null when it is unset or empty; its form
		 * is checked later in validateBaseAndRelativeUri.
		 */
		private String newRelativePath() throws Exception {
			String newRelativePath;
			if (CommonUtils.isNull(this.cloudProps.getRelativeUri())) {
				return null;
			} else {
				newRelativePath = this.cloudProps.getRelativeUri();
			}
			logger.info("Relative path override found:" + newRelativePath);
			return newRelativePath;
		}

		/**
		 * Order matters. The base-plus-relative URL is set before the absolute endpoint URI, so
		 * when both are mapped the endpoint URI is written last, as the warning in validate says.
		 */
		private RESTResource process() throws Exception {
			validate();

			if (content != null) {
				this.builder.addContent(content);
			}
			if (httpMethod != null) {
				this.builder.httpMethod(httpMethod);
			}
			if (port != null) {
				// A non-numeric port such as "80a" makes parseInt throw NumberFormatException,
				// which fails the request.
				this.builder.port(Integer.parseInt(port));
			}
			if (scheme != null) {
				this.builder.scheme(scheme);
			}
			if (host != null) {
				this.builder.host(host);
			}
			if (path != null) {
				this.builder.path(path);
			}
			if (query != null) {
				this.builder.query(query);
			}

			// Either override triggers a rebuilt URL. For example, base URI text ending in /api
			// with relative /v1/items gives .../api/v1/items. The message's template and query
			// parameters are then added to it.
			if (baseUri != null || newRelativeUri != null) {

				URI baseUriToUse;
				if (baseUri == null) {
					// With only a relative override mapped, the fallback base URI text from the
					// constructor is used.
					baseUriToUse = new URI(baseUriPath);
				} else {
					baseUriToUse = baseUri;
				}

				// With no relative override, the promoted endpoint path from the constructor is
				// appended instead. If that is also null, nothing is appended.
				String relativeUri = newRelativeUri != null ? newRelativeUri
						: (resourcePath != null ? resourcePath : "");
				this.builder
						.endpointUrl(baseUriToUse.toString() + relativeUri)
						.addTemplateParams(message.getTemplateParameters())
						.addQueryParams(message.getQueryParameters());
			}
			if (endpointUri != null) {
				this.builder.endpointUrl(endpointUri.toString());
			}
			final RESTResource resource;
			// The plugin delegate sees the resource only after every override here has been
			// applied.
			if (pluginDelegate == null) {
				resource = builder.build();
			} else {
				resource = pluginDelegate.handle(builder.build(), message);
			}
			logger.info("REST Resource after processing all connectivity properties:"
					+ resource);
			return resource;
		}

		/**
		 * The two checks that only log do not stop the request. Errors come from
		 * validateBaseAndRelativeUri, and that call is skipped when an absolute endpoint URI is
		 * mapped.
		 */
		private void validate() throws Exception {

			if (baseUri != null && endpointUri != null) {
				logger.warning("****************************************************\nBoth BaseUri and AbsoluteEndpointUri are mapped in mapper. The request will be routed to:"
								+ endpointUri
								+ "\n****************************************************");
			}

			if (baseUri == null && newRelativeUri != null) {
				logger.warning("****************************************************\nBaseUri is not mapped or is null or empty but RelativeUri is present****************************************************");
			}

			if (endpointUri == null) {
				validateBaseAndRelativeUri();
			}

		}

		/**
		 * With no base URI, the scheme and port are checked. With a base URI, only the relative
		 * path is checked: /orders passes, while orders or /orders?id=1 throw.
		 */
		private void validateBaseAndRelativeUri() throws Exception {
			if (baseUri == null) {
				validateUri();
			} else if (newRelativeUri != null) {
				if (!newRelativeUri.startsWith("/"))
					throw new Exception("Relative path must start with /");
				if (newRelativeUri.contains("?")) {
					throw new Exception("Relative path must not contain a query string");
				}
			}
		}

		private void validateUri() throws Exception {
			// The comparison ignores case, so https and Https both pass.
			if (scheme != null && !scheme.equalsIgnoreCase("HTTP") && !scheme.equalsIgnoreCase("HTTPS")) {
				throw new Exception("Scheme override must be one of HTTP or HTTPS. Mapped value:" + scheme);
			}

			// A non-numeric port throws NumberFormatException from parseInt before the comparison
			// runs.
			if (port != null && (Integer.parseInt(port) < 0)) {
				throw new Exception("Port must be greater than 0. Mapped value:" + port);
			}
		}

		/**
		 * Any parse failure is logged and becomes null, so the request goes on as if no base URI
		 * were mapped. A relative override then falls back to the constructor's base URI text.
		 */
		private URI newBaseUri() {
			URI uri = null;
			String uriPath = null;
			try {
				uriPath = cloudProps.getBaseUri();
				if (CommonUtils.isNull(uriPath)) {
					return null;
				} else {
					uri = new URI(uriPath);
					logger.fine("Base url Override found. New url:" + uri);
					return uri;
				}
			} catch (Exception e) {
				logger.warning("Base url Override was found but was invalid. Mapped URI:"
								+ uriPath);
				return null;
			}
		}

		/**
		 * Unlike newBaseUri, this lets URISyntaxException propagate to init, which wraps it and
		 * fails the request.
		 */
		private URI newEndpointUri() throws URISyntaxException {
			if (CommonUtils.isNull(cloudProps.getRestEndpointUri())) {
				return null;
			} else {
				URI uri = new URI(cloudProps.getRestEndpointUri());
				logger.fine("Target endpoint url Override found. New url:"
						+ uri);
				return uri;
			}
		}

		private String newHttpMethod() {
			if (CommonUtils.isNull(cloudProps.getHttpMethod())) {
				return null;
			} else {
				logger.fine("HTTP Method Override:" + cloudProps.getHttpMethod());
				return cloudProps.getHttpMethod();
			}
		}

		/**
		 * Returns the mapped HTTP message body, or null when it is unset or empty, so the resource
		 * keeps its existing content.
		 */
		private Object newContent() {
			if (CommonUtils.isNull(cloudProps.getHttpMessage())) {
				return null;
			} else {
				logger.fine("HTTP Method Override:" + cloudProps.getHttpMessage());
				return cloudProps.getHttpMessage();
			}
		}
	}

	/**
	 * Mirrors Delegate step for step, using the Jersey 2 resource and builder types; the rules
	 * noted on Delegate hold here too.
	 */
	private class DelegateJersey2 {
		private RESTCloudMessage message;
		private RESTCloudConnectivityProperties cloudProps;
		private RESTResourceBuilderJersey2 builder;
		private URI endpointUri;
		private URI baseUri;
		private Object content = null;
		private String httpMethod = null;
		private String newRelativeUri = null;

		private String scheme;
		private String host;
		private String path;
		private String query;
		private String port;

		private DelegateJersey2(RESTResourceJersey2 resource, RESTCloudMessage message) throws Exception {
			this.message = message;
			this.cloudProps = (RESTCloudConnectivityProperties) this.message
					.getConnectivityProperties();
			init();
			this.builder = new RESTResourceBuilderJersey2(resource);
			logger.fine("REST Resource before processing Connectivity Properties:"
					+ resource);
		}

		/**
		 * As in Delegate, an exception here is logged and rethrown, so the request fails.
		 */
		private void init() {
			if (this.cloudProps == null) {
				return;
			}
			try {
				content = newContent();
				httpMethod = newHttpMethod();
				endpointUri = newEndpointUri();
				newRelativeUri = newRelativePath();
				// As in Delegate, an unparsable base URI is logged and dropped inside newBaseUri,
				// not rethrown here.
				this.baseUri = newBaseUri();
				scheme = CommonUtils.isNull(cloudProps.getScheme()) ? null : cloudProps.getScheme();
				host = CommonUtils.isNull(cloudProps.getHost()) ? null : cloudProps.getHost();
				path = CommonUtils.isNull(cloudProps.getPath()) ? null : cloudProps.getPath();
				query = CommonUtils.isNull(cloudProps.getQuery()) ? null : cloudProps.getQuery();
				port = CommonUtils.isNull(cloudProps.getPort()) ? null : cloudProps.getPort();
			} catch (Exception e) {
				RESTEndpointPropertiesHandler.logger.warning("Could not  process connectivity properties"
						+ e.getMessage());
				throw new IllegalStateException("Could not process connectivity properties", e);
			}
		}

		private String newRelativePath() throws Exception {
			String newRelativePath;
			if (CommonUtils.isNull(this.cloudProps.getRelativeUri())) {
				return null;
			} else {
				newRelativePath = this.cloudProps.getRelativeUri();
			}
			logger.info("Relative path override found:" + newRelativePath);
			return newRelativePath;
		}

		private RESTResource process() throws Exception {
			validate();

			if (content != null) {
				this.builder.addContent(content);
			}
			if (httpMethod != null) {
				this.builder.httpMethod(httpMethod);
			}
			if (port != null) {
				this.builder.port(Integer.parseInt(port));
			}
			if (scheme != null) {
				this.builder.scheme(scheme);
			}
			if (host != null) {
				this.builder.host(host);
			}
			if (path != null) {
				this.builder.path(path);
			}
			if (query != null) {
				this.builder.query(query);
			}

			// Builds base URI plus relative path (the override, else the promoted path, else
			// nothing), then adds the message's template and query parameters.
			if (baseUri != null || newRelativeUri != null) {

				URI baseUriToUse;
				if (baseUri == null) {
					baseUriToUse = new URI(baseUriPath);
				} else {
					baseUriToUse = baseUri;
				}

				String relativeUri = newRelativeUri != null ? newRelativeUri
						: (resourcePath != null ? resourcePath : "");
				this.builder
						.endpointUrl(baseUriToUse.toString() + relativeUri)
						.addTemplateParams(message.getTemplateParameters())
						.addQueryParams(message.getQueryParameters());
			}
			// Set after the rebuilt URL, so a mapped absolute endpoint URI wins when both are
			// present.
			if (endpointUri != null) {
				this.builder.endpointUrl(endpointUri.toString());
			}
			final RESTResource resource;
			if (pluginDelegate == null) {
				resource = builder.build();
			} else {
				resource = pluginDelegate.handle(builder.build(), message);
			}
			logger.info("REST Resource after processing all connectivity properties:"
					+ resource);
			return resource;
		}

		private void validate() throws Exception {

			if (baseUri != null && endpointUri != null) {
				logger.warning("****************************************************\nBoth BaseUri and AbsoluteEndpointUri are mapped in mapper. The request will be routed to:"
								+ endpointUri
								+ "\n****************************************************");
			}

			if (baseUri == null && newRelativeUri != null) {
				logger.warning("****************************************************\nBaseUri is not mapped or is null or empty but RelativeUri is present****************************************************");
			}

			if (endpointUri == null) {
				validateBaseAndRelativeUri();
			}

		}

		/**
		 * A relative override must start with / and carry no query string; the scheme and port are
		 * checked only when no base URI is mapped.
		 */
		private void validateBaseAndRelativeUri() throws Exception {
			if (baseUri == null) {
				validateUri();
			} else if (newRelativeUri != null) {
				if (!newRelativeUri.startsWith("/"))
					throw new Exception("Relative path must start with /");
				if (newRelativeUri.contains("?")) {
					throw new Exception("Relative path must not contain a query string");
				}
			}
		}

		private void validateUri() throws Exception {
			if (scheme != null && !scheme.equalsIgnoreCase("HTTP") && !scheme.equalsIgnoreCase("HTTPS")) {
				throw new Exception("Scheme override must be one of HTTP or HTTPS. Mapped value:" + scheme);
			}

			if (port != null && (Integer.parseInt(port) < 0)) {
				throw new Exception("Port must be greater than 0. Mapped value:" + port);
			}
		}

		private URI newBaseUri() {
			URI uri = null;
			String uriPath = null;
			try {
				uriPath = cloudProps.getBaseUri();
				if (CommonUtils.isNull(uriPath)) {
					return null;
				} else {
					uri = new URI(uriPath);
					logger.fine("Base url Override found. New url:" + uri);
					return uri;
				}
			} catch (Exception e) {
				logger.warning("Base url Override was found but was invalid. Mapped URI:"
								+ uriPath);
				return null;
			}
		}

		private URI newEndpointUri() throws URISyntaxException {
			if (CommonUtils.isNull(cloudProps.getRestEndpointUri())) {
				return null;
			} else {
				URI uri = new URI(cloudProps.getRestEndpointUri());
				logger.fine("Target endpoint url Override found. New url:"
						+ uri);
				return uri;
			}
		}

		private String newHttpMethod() {
			if (CommonUtils.isNull(cloudProps.getHttpMethod())) {
				return null;
			} else {
				logger.fine("HTTP Method Override:" + cloudProps.getHttpMethod());
				return cloudProps.getHttpMethod();
			}
		}

		private Object newContent() {
			if (CommonUtils.isNull(cloudProps.getHttpMessage())) {
				return null;
			} else {
				logger.fine("HTTP Method Override:" + cloudProps.getHttpMessage());
				return cloudProps.getHttpMessage();
			}
		}
	}
}
