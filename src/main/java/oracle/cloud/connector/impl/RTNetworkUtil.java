/*
 * Opens URL connections for outbound REST calls and attaches an SSL socket factory for HTTPS. Each
 * connection uses no proxy, an explicit HTTP proxy from connection properties, or the JVM default.
 * System proxy properties are copied into static fields at class load and re-read on every
 * updateConnectionProperties call; createConnection takes the non-proxy host list from the last
 * such read. SSL socket factories are cached in an LRU cache keyed by protocol, authority and
 * path, so calls to the same endpoint reuse one factory until resetSSLSocketFactory evicts it.
 * Every http or https connection gets five-minute connect and read timeouts.
 */
package oracle.cloud.connector.impl;

import HTTPClient.ssl.HTTPClientSSLSocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oracle.cloud.adapter.common.api.util.CommonUtils;

public class RTNetworkUtil {
	private static final String PROTOCOL_HTTPS = "https";

	/**
	 * Snapshots of the JVM proxy system properties, refreshed by initProperties; each is null when
	 * its property is unset.
	 */
	public static String SYSTEM_HTTP_PROXY_HOST;
	public static String SYSTEM_HTTP_PROXY_PORT;
	public static String SYSTEM_HTTPS_PROXY_HOST;
	public static String SYSTEM_HTTPS_PROXY_PORT;
	public static String SYSTEM_NON_PROXY_HOSTS;


	static {
		initProperties();
	}

	/**
	 * Keys looked up in connection properties; the default ports apply when a proxy host is known
	 * but no port is.
	 */
	public static String USE_PROXY = "useProxy";
	public static String PROXY_HOST = "proxyHost";
	public static String PROXY_PORT = "proxyPort";
	public static String HTTPS_PROXY_HOST = "httpsProxyHost";
	public static String HTTPS_PROXY_PORT = "httpsProxyPort";
	public static String DEFAULT_HTTP_PROXY_PORT = "80";
	public static String DEFAULT_HTTPS_PROXY_PORT = "443";

	/**
	 * SSLSocketFactory cache keyed by URL
	 */
	private static final SSLSocketFactoryLRUCache SSL_SOCKET_FACTORY_LRU_CACHE = new SSLSocketFactoryLRUCache();

	/**
	 * Uses the SUN HTTPS Handler
	 */
	public static URLConnection createConnectionWithSunHandler(URL url)
			throws IOException {

		return createConnection(getUrlWithHandler(url));
	}

	/**
	 * Uses the SUN HTTPS Handler and the connection properties.
	 */
	public static URLConnection createConnectionWithSunHandler(URL url,
			Properties props) throws IOException {
		
		// Null properties fall back to a fresh property set filled from system settings. Otherwise
		// the caller's object is modified in place with those settings before use.
		if (props == null) {
			return createConnectionWithSunHandler(url);
		}
		
		updateConnectionProperties(props);
		
		return createConnection(getUrlWithHandler(url), props);
	}

	private static URL getUrlWithHandler(URL url) throws MalformedURLException {

		// The https test must come first because every https URL also starts with "http"; URLs of
		// other schemes are returned unchanged.
		if (url.toString().startsWith(PROTOCOL_HTTPS)) {
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(),
					url.getFile(), new sun.net.www.protocol.https.Handler());
		} else if (url.toString().startsWith("http")) {

			url = new URL(url.getProtocol(), url.getHost(), url.getPort(),
					url.getFile(), new sun.net.www.protocol.http.Handler());
		}

		return url;
	}

	public static URLConnection createConnection(URL url) throws IOException {

		Properties props = new Properties();
		updateConnectionProperties(props);
		return createConnection(url, props);
	}

	public static URLConnection createConnection(URL url,
			Properties connectionProperties) throws IOException {

		String host = url.getHost();
		Proxy proxy = null;
		// Hosts matching http.nonProxyHosts bypass any proxy. A null proxy from setupProxy makes
		// openConnection fall back to the JVM's default proxy selection.
		if (isNonProxyHost(host, parseDontProxy())) {
			proxy = Proxy.NO_PROXY;
		} else {

			proxy = setupProxy(url, connectionProperties);

		}

		URLConnection connection = proxy != null ? url.openConnection(proxy)
				: url.openConnection();

		String urlStr = url.toExternalForm();
		if (urlStr.startsWith("http")) {
			if (connection instanceof HttpsURLConnection) {
				// If security setup fails, the exception is printed and the connection keeps its
				// default socket factory.
				try {
					//First Set the TLS version for the protocol
					CommonUtils.setupTlsProtocolVersion(connectionProperties);
					//Setup the certificate alias that will selected from the Client Keystore
					CommonUtils.setupCertificateAliasForTwoWaySSL(connectionProperties);
					
					((HttpsURLConnection) connection)
							.setSSLSocketFactory(getSslSocketFactory(url));
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			}
			// 300000 ms, or five minutes, for both connecting and reading.
			connection.setConnectTimeout(300000);
			connection.setReadTimeout(300000);
		}
		return connection;
	}

	/**
	 * Evicts the cached factory for the URL's key so that the next getSslSocketFactory call builds
	 * a new one; an unparseable URL is ignored.
	 */
	public static void resetSSLSocketFactory(URL url) {
		try {
			SSL_SOCKET_FACTORY_LRU_CACHE.removeCachedURLConnection(getURLKey(url));
		} catch (URISyntaxException e) {
		}
	}

	/**
	 * Returns the cached factory for the URL's key if present. Otherwise it obtains one inside a
	 * privileged block, unwraps the checked exception that block may throw, and caches the factory
	 * with its creation time.
	 */
	public static SSLSocketFactory getSslSocketFactory(URL url)
			throws GeneralSecurityException, IOException {

		String key = null;

		try {
			key = getURLKey(url);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}

		// Get the SSLSocketFactory from the LRU cache

		SSLSocketFactory factory = SSL_SOCKET_FACTORY_LRU_CACHE
				.getCachedURLConnection(key);

		if (factory != null) {
			return factory;
		}

		final String finalKey = key;

		try {
			factory = AccessController.doPrivileged(new PrivilegedExceptionAction<SSLSocketFactory>() {
				public SSLSocketFactory run() throws IOException, GeneralSecurityException 
				{
					return HTTPClientSSLSocketFactory.getInstance();
				}
			});
		} catch (PrivilegedActionException e) {
			if (e.getException() instanceof GeneralSecurityException)
				throw (GeneralSecurityException)e.getException();
			else if (e.getException() instanceof IOException)
				throw (IOException)e.getException();
		}

		// Put SSLSocketFactoryMetadataHolder to a LRU Cache
		if (factory != null) {
			SSLSocketFactoryMetadataHolder metadataHolder = new SSLSocketFactoryMetadataHolder(
					factory, Calendar.getInstance().getTimeInMillis());

			SSL_SOCKET_FACTORY_LRU_CACHE.putCachedURLConnection(finalKey,
					metadataHolder);
		}

		return factory;
	}
	
	/**
	 * Builds the cache key from protocol, authority and path, without a trailing slash
	 */
	static String getURLKey(URL url) throws URISyntaxException {
		StringBuilder sb = new StringBuilder(80);
		sb.append(url.getProtocol());
		sb.append("://");
		sb.append(url.getAuthority());
		String path = url.getPath();
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		sb.append(path);
		return sb.toString();
	}
	
	
	public static boolean cacheContainsKey(String key) {
		return SSL_SOCKET_FACTORY_LRU_CACHE.containsConnection(key);
	}

	
	/**
	 * A host is excluded only if it fully matches one trimmed entry. Entries whose pattern is
	 * empty or fails to compile are skipped, and matching is case sensitive.
	 */
	private static boolean isNonProxyHost(String host, List<String> noProxyHosts) {
		String nph = null;
		Pattern pat = null;
		Matcher mat = null;

		for (int i = 0; noProxyHosts != null && i < noProxyHosts.size(); i++) {
			nph = noProxyHosts.get(i).trim();
			pat = createPattern(nph);
			if (pat != null) {
				mat = pat.matcher(host);
				if (mat.matches()) {
					return true;
				}
			}

		}
		return false;
	}

	private static Pattern createPattern(String nonProxyHost) {
		if (nonProxyHost == null || nonProxyHost.equals("")) {
			return null;
		}

		// Construct regular expression from no_proxy
		// First escape . in the no_proxy value
		nonProxyHost = nonProxyHost.replaceAll("\\.", "\\\\.");
		// create a regular expression value by replacing * with .*?(matches as
		// few characters as possible)
		nonProxyHost = nonProxyHost.replaceAll("\\*", ".*?");
		// Each |-separated alternative is wrapped in its own group. Example: *.corp.local becomes
		// (.*?\.corp\.local), which matches api.corp.local but not corp.local.
		nonProxyHost = "(" + nonProxyHost.replaceAll("\\|", ")|(") + ")";

		Pattern p = null;

		// An invalid expression yields null, which isNonProxyHost treats as no match.
		try {
			p = Pattern.compile(nonProxyHost);
		} catch (Exception ex) {
		}

		return p;
	}

	private static Proxy setupProxy(URL url, Properties connectionProperties) {

		if (connectionProperties == null) {
			return null;
		}
		
		String useProxy = connectionProperties.getProperty(USE_PROXY);
		if (useProxy != null && Boolean.parseBoolean(useProxy)) {
			String host = getProxyHost(url.toExternalForm(), connectionProperties);
			if (host == null) {
				return null;
			}
			String port = getProxyPort(url.toExternalForm(), connectionProperties);

			if (port == null) {
				port = url.toExternalForm().startsWith("https") ? DEFAULT_HTTPS_PROXY_PORT
						: DEFAULT_HTTP_PROXY_PORT;
			}
			
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host,
							Integer.parseInt(port)));
			

		} 
		return null;
	}
	
	/**
	 * For https URLs the https-specific key wins and proxyHost is the fallback; for http the order
	 * is reversed, and other schemes get null. Host and port are resolved independently, so they
	 * may come from different keys.
	 */
	public static String getProxyHost(String hostURL, Properties connectionProperties) {
		String proxyHost = null;
		if (hostURL.startsWith("https")) {
			proxyHost = connectionProperties.getProperty(HTTPS_PROXY_HOST);
			if (proxyHost == null) {
				proxyHost = connectionProperties.getProperty(PROXY_HOST);
			}
		} else if (hostURL.startsWith("http")) {
			proxyHost = connectionProperties.getProperty(PROXY_HOST);
			if (proxyHost == null) {
				proxyHost = connectionProperties.getProperty(HTTPS_PROXY_HOST);
			}
		}
		
		return proxyHost;
	}
	
	/**
	 * Same precedence as getProxyHost, applied to the port keys.
	 */
	public static String getProxyPort(String hostURL, Properties connectionProperties) {
		String proxyPort = null;
		if (hostURL.startsWith("https")) {
			proxyPort = connectionProperties.getProperty(HTTPS_PROXY_PORT);
			if (proxyPort == null) {
				proxyPort = connectionProperties.getProperty(PROXY_PORT);
			}
		} else if (hostURL.startsWith("http")) {
			proxyPort = connectionProperties.getProperty(PROXY_PORT);
			if (proxyPort == null) {
				proxyPort = connectionProperties.getProperty(HTTPS_PROXY_PORT);
			}
		}
		
		return proxyPort;
	}
	
	/** 
	 * Copies the system proxy settings into the properties; a missing port
	 * defaults to 80 for HTTP and 443 for HTTPS.
	 */
	
	public static void updateConnectionProperties(Properties properties) {
		// Refreshes the system snapshots first, so later changes to the system properties take
		// effect. Existing keys are overwritten only when the matching system host is set, and
		// nothing is removed.
		initProperties();
		if (SYSTEM_HTTP_PROXY_HOST != null || SYSTEM_HTTPS_PROXY_HOST != null) {
			properties.setProperty(USE_PROXY, "true");
		}
		if (SYSTEM_HTTP_PROXY_HOST != null) {
			properties.setProperty(PROXY_HOST, SYSTEM_HTTP_PROXY_HOST);
			properties.setProperty(PROXY_PORT,
					SYSTEM_HTTP_PROXY_PORT != null ? SYSTEM_HTTP_PROXY_PORT
							: DEFAULT_HTTP_PROXY_PORT);
		}

		if (SYSTEM_HTTPS_PROXY_HOST != null) {
			properties.setProperty(HTTPS_PROXY_HOST, SYSTEM_HTTPS_PROXY_HOST);
			properties.setProperty(HTTPS_PROXY_PORT,
					SYSTEM_HTTPS_PROXY_PORT != null ? SYSTEM_HTTPS_PROXY_PORT
							: DEFAULT_HTTPS_PROXY_PORT);
		}
	}
	
	private static void initProperties() {
		SYSTEM_HTTP_PROXY_HOST = System.getProperty("http.proxyHost");
		SYSTEM_HTTP_PROXY_PORT = System.getProperty("http.proxyPort");
		SYSTEM_HTTPS_PROXY_HOST = System.getProperty("https.proxyHost");
		SYSTEM_HTTPS_PROXY_PORT = System.getProperty("https.proxyPort");
		SYSTEM_NON_PROXY_HOSTS = System.getProperty("http.nonProxyHosts");
	}

	/**
	 * Splits http.nonProxyHosts on |, trimming entries and dropping blanks. An unset or blank
	 * property gives an empty list, so no host bypasses the proxy.
	 */
	private static List<String> parseDontProxy() {

		List<String> excludeList = new ArrayList<String>();

		if (SYSTEM_NON_PROXY_HOSTS == null || SYSTEM_NON_PROXY_HOSTS.trim().equals("")) {
			return excludeList;
		}

		List<String> hosts = Arrays.asList(SYSTEM_NON_PROXY_HOSTS.split("\\|"));

		if (hosts != null && hosts.size() > 0) {
			for (String host : hosts) {
				if (host != null && host.trim().length() > 0) {
					excludeList.add(host.trim());
				}

			}
		}

		return excludeList;
	}
}
