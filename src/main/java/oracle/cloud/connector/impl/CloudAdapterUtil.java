/*
 * Static helpers for a cloud adapter runtime. They parse remote WSDLs through a reader set up with
 * proxy, TLS and basic-auth settings, build and parse XML documents, and convert between plain
 * message payloads and a wrapper document that carries HTTP and SOAP headers beside the body.
 * Wrapper handling runs through context objects: addWrapperInfoToContext records whether a wrapper
 * exists and stores the header-name map read from the integration WSDL's schema, and
 * parseFromWrapperCloudMessage and parseToWrapperCloudMessage read those entries back. Other
 * helpers feed diagnostic tracing and the activity stream with masked header and attachment
 * summaries and fault entries through writeMessage. They also record and replay responses for
 * Litmus flows by reflection, and read size limits, proxy settings and feature flags from system
 * properties and context maps. The class has no instance state; its shared state is static
 * constants and one document builder factory.
 */
package oracle.cloud.connector.impl;

import HTTPClient.AuthorizationPrompter;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.ssl.HTTPClientSSLSocketFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.MimeBodyPart;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensionDeserializer;
import javax.wsdl.extensions.UnknownExtensionSerializer;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import oracle.cloud.adapter.common.EndpointType;
import oracle.cloud.adapter.common.api.util.BasicAuthPrompter;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.HeaderAttribute;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;
import oracle.cloud.connector.impl.soap.HttpRequestException;
import oracle.cloud.connector.impl.soap.HttpWebAppGenerator;
import oracle.dms.context.ExecutionContext;
import oracle.j2ee.ws.wsdl.extensions.http.HTTPExtensions;
import oracle.j2ee.ws.wsdl.extensions.mime.MIMEExtensions;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.schema.SchemaImpl;
import oracle.j2ee.ws.wsdl.extensions.soap.SOAPExtensions;
import oracle.j2ee.ws.wsdl.xml.WSDLReaderImpl;
import oracle.tip.adapter.api.ActivityStreamUtil;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.LocationResolver;
import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.api.metrics.AdapterMetrics;
import oracle.tip.adapter.api.metrics.AdapterMetricsAccessor;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.cloud.OSBMethodInvoker;
import oracle.tip.adapter.cloud.SuiteUtilInvoker;
import oracle.tip.adapter.fw.common.MetricsDelegate;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;
import oracle.webservices.ConnectionConfig;
import oracle.webservices.ConnectionConfigBean;
import oracle.xml.jaxp.JXDocumentBuilderFactory;
import oracle.xml.jaxp.JXTransformer;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CloudAdapterUtil {

	/**
	 * Security policy names used by setupBasicAuthAuthentication. NONE is assumed when the context
	 * has no connection properties. BASIC_AUTH is compared ignoring case, and the two path-like
	 * names are matched as prefixes, so policy names that extend them also select basic auth.
	 */
	private static final String NONE_POLICY = "NONE";
	private static final String BASIC_AUTH_OWSM_HTTP_POLICY_STR = "oracle/http_basic_auth";
	private static final String BASIC_AUTH_OWSM_WSS_POLICY_STR = "oracle/wss_http_token";
	private static final String BASIC_AUTH_POLICY = "BASIC_AUTH";

	/**
	 * Read once when the class loads, so parseDontProxy never sees a later change to
	 * http.nonProxyHosts.
	 */
	private static final String SYSTEM_NON_PROXY_HOSTS = System.getProperty("http.nonProxyHosts");

	private static final String HTTP = "http";

	/**
	 * Namespace, local names and prefix for the SOAP header built in addPropagationContextHeader:
	 * a ReferenceParameters root with one parent-context child.
	 */
	private static final String TRACKING_NS = "http://xmlns.oracle.com/sca/tracking/1.0";
	private static final String TRACKING_INTEGRATION_SUITE_PARENT_CTX = "tracking.integrationSuite.parent.ctx";
	private static final String INSTRA_PREFIX = "instra";
	private static final String REFERENCE_PARAMETERS = "ReferenceParameters";
	/**
	 * Folder under the flow's resources directory where readResponsePayload looks for recorded
	 * test files.
	 */
	private static final String RECORDINGS_FOLDER = "recordings";
    /**
     * Shared by createDocument, getDocument, getDocumentWithParentAttributes and
     * createDocumentWithElementNS. createDocument switches it to namespace-aware when asked for an
     * imported node, and nothing switches it back, so the setting holds for every later caller.
     */
    private static final DocumentBuilderFactory JX_DOCUMENT_BUILDER_FACTORY =
            new JXDocumentBuilderFactory();
    /**
     * Context-object key under which getFaultNameFromDefinition caches its element-to-fault-name
     * map.
     */
    private static final String FAULT_MAP = "faultMap";
    /**
     * Separate logger for the structured payload threshold chosen in getMaximumBodySizeConfigured,
     * so that choice can be logged apart from the general adapter logger.
     */
    private static Logger PAYLOAD_THRESHOLD_LOGGER =
            Logger.getLogger("oracle.soa.adapter.payload.threshold");
	
	/**
	 * Request header names whose values are not masked
	 */
    private static final String[] requestHeaders=
        new String[] {
            "ACCEPT", "ACCEPT-CHARSET", "ACCEPT-ENCODING", "ACCEPT-LANGUAGE",
            "CACHE-CONTROL", "CONNECTION", "CONTENT-LENGTH", "CONTENT-TYPE",
            "DATE", "EXPECT", "FROM", "HOST", "IF-MATCH", "IF-MODIFIED-SINCE",
            "IF-NONE-MATCH", "IF-RANGE", "IF-UNMODIFIED-SINCE", "MAX-FORWARDS",
            "ORIGIN", "PRAGMA", "PROXY-AUTHORIZATION", "RANGE", "REFERER", "TE",
            "UPGRADE", "USER-AGENT", "VIA", "WARNING", "X-Real-IP",
            "X-Forwarded-For", "X-Forwarded-Port",
            "X-RESOURCE-LISTENER-PATH-PREFIX", "true-client-ip",
            "X-RESOURCE-SERVICE-PERMANENT-HOST",
            "X-RESOURCE-SERVICE-INSTANCE-IDENTITY-POLICYNAME",
            "X-RESOURCE-WEBTIER-POLICY-DISABLED", "X-RESOURCE-ACCOUNT-GUID",
            "X-RESOURCE-IDENTITY-SERVICE-GUID",
            "X-RESOURCE-IDENTITY-DOMAIN-NAME",
            "X-RESOURCE-SERVICE-INSTANCE-GUID", "X-RESOURCE-SERVICE-TYPE",
            "X-RESOURCE-LOGICAL-SERVICE-GUID",
            "X-RESOURCE-SERVICE-INSTANCE-IDENTITY-APPNAME",
            "X-POLICY-IDENTITY-SERVICE-GUID", "IS_SSL", "idcs_service_url",
            "idcs_cloudgate_id", "idcs_client_id",
        };
    /**
     * Whitelist for isSensitiveResponseHeader. getMessageHeadersAsString leaves out, rather than
     * masks, any header not found here. The same upper-casing of the looked-up name applies.
     */
    private static final String[] responseHeaders = new String[]{
        "ACCEPT-RANGES", "AGE", "ALLOW", "CACHE-CONTROL", "CONNECTION",
        "CONTENT-ENCODING", "CONTENT-LANGUAGE", "CONTENT-LENGTH",
        "CONTENT-LOCATION", "CONTENT-RANGE", "CONTENT-TYPE", "DATE", "ETAG",
        "EXPIRES", "LAST-MODIFIED", "LOCATION", "PRAGMA", "PROXY-AUTHENTICATE",
        "RETRY-AFTER", "SERVER", "TRAILER", "TRANSFER-ENCODING", "UPGRADE",
        "VARY", "VIA", "WARNING", "WWW-AUTHENTICATE", "STATUS", "SET-COOKIE",
        "CONTENT-DISPOSITION", "X-Real-IP", "X-Forwarded-For",
        "X-Forwarded-Port", "X-RESOURCE-LISTENER-PATH-PREFIX",
        "true-client-ip", "X-RESOURCE-SERVICE-PERMANENT-HOST",
        "X-RESOURCE-SERVICE-INSTANCE-IDENTITY-POLICYNAME",
        "X-RESOURCE-WEBTIER-POLICY-DISABLED", "X-RESOURCE-ACCOUNT-GUID",
        "X-RESOURCE-IDENTITY-SERVICE-GUID", "X-RESOURCE-IDENTITY-DOMAIN-NAME",
        "X-RESOURCE-SERVICE-INSTANCE-GUID", "X-RESOURCE-SERVICE-TYPE",
        "X-RESOURCE-LOGICAL-SERVICE-GUID",
        "X-RESOURCE-SERVICE-INSTANCE-IDENTITY-APPNAME",
        "X-POLICY-IDENTITY-SERVICE-GUID", "IS_SSL", "idcs_service_url", "idcs_cloudgate_id",
        "idcs_client_id",
    };

    /**
     * Set views of the two arrays, built once at class load, so each sensitivity check is a single
     * hash lookup.
     */
    private static final Set<String> httpRequestHeaders =
        new HashSet<String>(Arrays.asList(requestHeaders));
    private static final Set<String> httpResponseHeaders =
        new HashSet<String>(Arrays.asList(responseHeaders));
    /**
     * Value of the invocationStyle operation property that isOperationSync treats as synchronous.
     */
    private static final String SYNC_INVOCATION_STYLE = "REQUEST_RESPONSE";
    /**
     * Appended to the 503 message thrown by getEndpointContext when no active endpoint serves the
     * request.
     */
    private static final String SERVICE_UNAVAILABLE_ERROR_MSG = " Either the service URL is not yet ready after fresh deployment, OR the flow has been temporarily disabled due to performance problems.";

    private static Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");

    public static final String CREATE_TRIGGER_ERROR_INSTANCE_FEATURE_ID = "oic.trigger.error.instance";

	/**
	 * Checks if a proxy is needed
	 * @return true if an HTTP or HTTPS proxy host is configured
	 */
	public static boolean requiresProxy() {
		// Only the host values held by RuntimeEnvironment count here; a configured port without a
		// host does not make a proxy required.
		return RuntimeEnvironment.HTTP_PROXY_HOST != null
				|| RuntimeEnvironment.HTTPS_PROXY_HOST != null;
	}

	public static void updateProxyProperties(String url, Map<String, Object> context) {}
	
	/**
	 * Get the proxy host for the given URL
	 * @param url
	 * @return
	 */
	public static String getProxyHostForURL(String url) {
		if (url.startsWith("https")) {
			if (RuntimeEnvironment.HTTPS_PROXY_HOST != null) {
				return RuntimeEnvironment.HTTPS_PROXY_HOST;
			} else {
				return RuntimeEnvironment.HTTP_PROXY_HOST;
			}
		} else if (url.startsWith(HTTP)) {
			if (RuntimeEnvironment.HTTP_PROXY_HOST != null) {
				return RuntimeEnvironment.HTTP_PROXY_HOST;
			} else {
				return RuntimeEnvironment.HTTPS_PROXY_HOST;
			}
		}
		return null;
	}

	/**
	 * Get the proxy port for the given URL
	 * @param url
	 * @return
	 */
	public static String getProxyPortForURL(String url) {
		// Same scheme order and cross-fallback as getProxyHostForURL. A null result, meaning
		// neither port is set, lets callers choose 443 or 80 by scheme.
		if (url.startsWith("https")) {
			if (RuntimeEnvironment.HTTPS_PROXY_PORT != null) {
				return RuntimeEnvironment.HTTPS_PROXY_PORT;
			} else {
				return RuntimeEnvironment.HTTP_PROXY_PORT;
			}
		} else if (url.startsWith(HTTP)) {
			if (RuntimeEnvironment.HTTP_PROXY_PORT != null) {
				return RuntimeEnvironment.HTTP_PROXY_PORT;
			} else {
				return RuntimeEnvironment.HTTPS_PROXY_PORT;
			}
		}
		return null;
	}

	/**
	 * Splits the system property on the pipe character, so "localhost|build01" gives [localhost,
	 * build01]. Returns null, not an empty list, when the property is unset or blank;
	 * setupProxyValues checks for that null.
	 */
	private static List<String> parseDontProxy() {
		List<String> excludeList = null;
		if (SYSTEM_NON_PROXY_HOSTS != null
				&& !SYSTEM_NON_PROXY_HOSTS.trim().equals("")) {
			excludeList = new ArrayList<>(
					Arrays.asList(SYSTEM_NON_PROXY_HOSTS.split("\\|")));
		}
		return excludeList;
	}

	/**
	 * Parses the WSDL at the given location
	 * @param urlString
	 * @param context
	 * @return
	 * @throws CloudInvocationException
	 */
	public static Definition parseDefinition(final  String urlString,  
			final CloudInvocationContext context)
			throws CloudInvocationException {

		final CloudAdapterLoggingService loggingService = context
				.getLoggingService();
		loggingService.logInfo("Parsing WSDL from " + urlString);
		if (urlString == null) {
			throw new CloudInvocationException(
					"No url found for target WSDL");
		}

		
		InputStream is = null;
	
		// If the url is relative, look for the backing input stream through the location resolver
		String scheme = null;
		try {
			scheme = new URI(urlString).getScheme();
			if(scheme == null) {
				loggingService.logInfo("WSDL url is relative. Attempting to use location resolver");
				LocationResolver resolver = (LocationResolver) context.getContextObject("locationResolver");
				if (resolver != null) {
					is = resolver.resolveLocationToInputStream(urlString);
					if (is != null) {
						loggingService.logInfo("Resource found by location resolver");
					} else {

						loggingService.logInfo("Resource not found by location resolver");
					}
				}
			}
		} catch (URISyntaxException e) {
			throw new CloudInvocationException(e);
		}
		try {
			// The scheme decides whether getWsdlReader attaches connection settings. The extension
			// registry keeps unknown extension elements as UnknownExtensibilityElement, so
			// getWrapperSchemaElement can still find inline schemas held in that form.
			WSDLReader reader = getWsdlReader(urlString, context,scheme);
			reader.setExtensionRegistry(createExtensionRegistry());

			//return the definition based on the method to use
			return (is == null) ? reader.readWSDL(urlString)
					: reader.readWSDL(urlString, new InputSource(is));
		} catch (WSDLException e) {
			// A read failure is rethrown as RemoteApplicationException, carrying an empty XML
			// message and the reader's message text.
			CloudMessageFactory factory = CloudMessageFactory.newInstance();
			CloudMessage emptyMsg = factory.createCloudMessage(MessageType.XML);
			throw new RemoteApplicationException(emptyMsg,"Exception occurred while reading remote WSDL. " + e.getLocalizedMessage(), e,false);
		} finally {
			// The resolver's stream is owned by this method and is closed on every path, including
			// success, after the reader has consumed it.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					//ignore
				}
			}
		}
	}

	/**
	 * Package-private. A relative URL (null scheme) or a file URL gets a bare reader; any other
	 * scheme gets timeout, TLS, proxy and auth settings through configureWSDLReader.
	 */
	static WSDLReader getWsdlReader(String urlString, CloudInvocationContext context,  String scheme)
			throws WSDLException,
			CloudInvocationException {
		WSDLReader reader = WSDLFactory
				.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl")
				.newWSDLReader();

		// only configure the connection values if the URL is remote
		if (scheme != null && scheme.equals("file") == false) {
			configureWSDLReader(urlString, reader, context,
					context.getCloudConnectionProperties());
		}
		return reader;
	}

	/**
	 * The default serializer and deserializer keep unrecognized extension elements as
	 * UnknownExtensibilityElement instead of dropping them. SOAP, MIME and HTTP binding extensions
	 * get their typed handlers.
	 */
	public static ExtensionRegistry createExtensionRegistry() {
        ExtensionRegistry registry = new ExtensionRegistry();
        registry.setDefaultDeserializer(new UnknownExtensionDeserializer());
        registry.setDefaultSerializer(new UnknownExtensionSerializer());
        SOAPExtensions.registerSerializersAndTypes(registry);
        MIMEExtensions.registerSerializersAndTypes(registry);
        HTTPExtensions.registerSerializersAndTypes(registry);
        return registry;
    }

	/**
	 * Only a WSDLReaderImpl accepts a ConnectionConfig; other reader types are left untouched.
	 * Auth, TLS protocol version and the two-way SSL alias are applied before the socket factory
	 * is fetched. A failure in any of these steps, or in the proxy setup, becomes a
	 * CloudInvocationException.
	 */
	static void configureWSDLReader(String url, WSDLReader reader,
			CloudInvocationContext context,
			Map cloudConnectionProperties) throws CloudInvocationException {

		if (reader instanceof WSDLReaderImpl) {
			ConnectionConfig connConfig = new ConnectionConfigBean();

			try {
				setupBasicAuthAuthentication(context, connConfig);
				CommonUtils.setupTlsProtocolVersion(cloudConnectionProperties);
				CommonUtils.setupCertificateAliasForTwoWaySSL(cloudConnectionProperties);
				
				try {
					// The socket factory is fetched inside doPrivileged, so the lookup runs with
					// this code's own permissions rather than those of the calling code.
					AccessController.doPrivileged(new PrivilegedExceptionAction() {
			            @Override
			            public Void run()  throws IOException, GeneralSecurityException{
			            	connConfig.setSSLSocketFactory( HTTPClientSSLSocketFactory.getInstance());
			                return null;
			            }
					});
				} catch (PrivilegedActionException e) {
				    // If the execution of the privileged action throws an exception,
				    // then the original exception (from the privileged action)
				    // is wrapped with PrivilegedActionException.
		            if (e.getException() instanceof GeneralSecurityException) {
		    	        throw new CloudInvocationException(e.getException());
		            } else if (e.getException() instanceof IOException) {
		    	        throw new CloudInvocationException(e.getException());
		            }
				}

				if (requiresProxy()) {

				    String proxyHost = getProxyHostForURL(url);

					if (proxyHost != null
							&& proxyHost.equals("") == false) {
						String proxyPort = getProxyPortForURL(url);
						//no port specified, so we go with the default
						if (proxyPort == null) {
							proxyPort = url.startsWith("https") ? "443" : "80";
						}
						connConfig.setProxyAddress(new InetSocketAddress(
								proxyHost, Integer.parseInt(proxyPort)));
						
						// The no-proxy list comes from RuntimeEnvironment here, while
						// setupProxyValues takes it from the system property through
						// parseDontProxy.
						List<String> nonProxyHosts = RuntimeEnvironment.dontProxyList;
						if (nonProxyHosts != null) {
							connConfig.setDontProxyForList(nonProxyHosts);
						}
					}
				}
			} catch (Exception e) {
				throw new CloudInvocationException(e);
			}

			//set the timeout for the connection to 5 minutes
			connConfig.setTimeout(300000);
			((WSDLReaderImpl) reader).setConnectionConfiguration(connConfig);
		}
	}
	
	/**
	 * The policy is read from the security property, else from securityPolicy. With
	 * preemptiveBasicAuth true, the username and password go straight into the connection config,
	 * and the context's authentication manager must then be a BasicAuthenticationManager.
	 * Otherwise a prompter built from the authentication properties answers the server's
	 * challenge. Any other policy leaves the config without credentials.
	 */
	private static void setupBasicAuthAuthentication(CloudInvocationContext context,
			ConnectionConfig connConfig) throws CloudInvocationException {
		Map connectionProps = context.getCloudConnectionProperties();
		String policy;
		if (connectionProps != null) {
			policy = (String) connectionProps.get("security");
			if (policy == null) {
				policy = (String) connectionProps.get("securityPolicy");
			}
		} else {
			policy = NONE_POLICY;
		}
		if (policy != null) {
			if (policy.equalsIgnoreCase(BASIC_AUTH_POLICY)
					|| policy.startsWith(BASIC_AUTH_OWSM_HTTP_POLICY_STR)
					|| policy.startsWith(BASIC_AUTH_OWSM_WSS_POLICY_STR)) {
				String preemptiveAuth = (String) connectionProps
						.get("preemptiveBasicAuth");
				if (preemptiveAuth != null && Boolean.parseBoolean(preemptiveAuth)) {
					BasicAuthenticationManager authManager = (BasicAuthenticationManager) context
							.getAuthenticationManager();
					String username = (String) authManager
							.getAuthenticationProperties().get("username");
					String password = (String) authManager
							.getAuthenticationProperties().get("password");
					connConfig.setBasicAuthUserName(username);
					connConfig.setBasicAuthPassword(password);
					connConfig.setPreemtiveBasicAuth(Boolean
							.parseBoolean(preemptiveAuth));
				} else {
					Map<String, String> authProperties = context
							.getAuthenticationManager().getAuthenticationProperties();
					AuthorizationPrompter ap = new BasicAuthPrompter(
							authProperties);
					connConfig.setAuthorizationPrompter(ap);
				}
			}
		}
	}

	/**
	 * Uses a fresh factory on each call rather than the shared one, so no setting from the shared
	 * factory applies here.
	 */
	public static Document createNewDocument()
			throws CloudInvocationException {
		try {
	        DocumentBuilderFactory factory =
	        		new JXDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.newDocument();
		} catch (ParserConfigurationException e) {
			throw new CloudInvocationException(e);
		}
	}

	public static String getDomAsString(Node node, String encoding,
			boolean pretty) {
		return CommonUtils.getDomAsString(node, encoding, pretty);
	}

	/**
	 * Identity transform of the element to text, using the platform default transformer with its
	 * default output properties.
	 */
	public static String getElementAsString(Element elem) throws Exception {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(elem);
        StreamResult result = new StreamResult(new StringWriter());
        transformer.transform(source, result);
        Writer	writer = result.getWriter();
        String resp = null;
        try{
            resp = writer.toString();
        } finally{
            if ( writer != null ){
                writer.close();
            }
        }
		
        return resp;
	}
	
	public static byte[] getDomAsBytes(Node node, String encoding) {
		return CommonUtils.getDomAsBytes(node, encoding);
	}

	/**
	 * Delegates with ignoreDTD false, so the entity resolver may fetch DTDs referenced over http
	 * or https.
	 */
	public static Document parseDocument(InputSource source)
			throws ParserConfigurationException, IOException, SAXException {
		return parseDocument(source, false);
	}

	public static Document parseDocument(InputSource source,
			boolean ignoreDTD)
			throws ParserConfigurationException, IOException, SAXException {
        // Turns on secure processing, turns off default entity resolution, caps entity expansion
        // depth at 3 and leaves entity references unexpanded. Namespace awareness matters to
        // callers because the wrapper code compares node local names.
        DocumentBuilderFactory documentBuilderFactory =
                new JXDocumentBuilderFactory();

        // Enable secure processing
        try {
            documentBuilderFactory.setFeature(
                "http://javax.xml.XMLConstants/feature/secure-processing", true);
        } catch (ParserConfigurationException pce) {
            throw (pce);
        }
        documentBuilderFactory.setFeature("oracle.xdkjava.security.resolveEntityDefault",
                                          false);
        documentBuilderFactory.setFeature("oracle.xml.parser.XMLParser.ContentModelDeterministic",
                                          false);
        documentBuilderFactory.setAttribute("oracle.xdkjava.security.entityExpansionDepth",
                                            new Integer(3));
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
		// The resolver decides what every external entity resolves to; see
		// ValidatingEntityResolver.
		builder.setEntityResolver(new ValidatingEntityResolver(ignoreDTD));
        _soaLogger.log(Level.FINE, "Being parse");
		Document document = builder.parse(source);
		_soaLogger.log(Level.FINE, "End parse");
		return document;
	}

	/**
	 * Resolves external entities for parseDocument. When DTDs are not ignored, an http or https
	 * system id is opened through RTNetworkUtil. Every other case, and any failure to connect,
	 * yields an empty input, so parsing continues without the external content.
	 */
	private static class ValidatingEntityResolver implements  
			EntityResolver {

		boolean _ignoreDTD;
		
		ValidatingEntityResolver(boolean ignoreDTD) {
			_ignoreDTD = ignoreDTD;
		}
		
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
	        _soaLogger.log(Level.FINE, "resolveEntity called with publicId [" + publicId + "]," +
                " systemId [" + systemId + "] ignoreDTD = " + _ignoreDTD);
			if (!_ignoreDTD && systemId != null) {
				if (systemId.startsWith("http://") || systemId.startsWith("https://")) {
					try {
						URLConnection connection = RTNetworkUtil.createConnection(new URL(systemId));
						return new InputSource(connection.getInputStream());
					} catch (Exception ex) {
						_soaLogger.log(Level.WARNING, "Unable to open connection to ["+systemId+"]," +
	                        " this is ignored", ex);
					}
				}
			}
            //	Replace the DTD with empty bytes so the parser can handle it properly.
	        _soaLogger.log(Level.FINE, "Ignoring DTD ["+systemId+"]");
	        return new InputSource(new ByteArrayInputStream("".getBytes()));
		}
		
	}
	
	/**
	 * Returns the part before the first semicolon, trimmed: "application/json; charset=utf-8"
	 * gives "application/json". A value with no semicolon is returned as given and untrimmed, and
	 * null gives an empty string.
	 */
	public static String getMediaTypeFromContentType(String ct) {
		if(ct == null) {
			return "";
		}
		int semicolonIndex = ct.indexOf(';');
		if (semicolonIndex == -1) {
			return ct;
		} else {
            String mediaType = ct.substring(0, semicolonIndex);
			return mediaType.trim();
		}
	}

	/**
	 * Only a RESTCloudMessage carries this flag; other message types are left unchanged.
	 */
	public static void setSkipControllCharsOnMessage(
			CloudInvocationContext context, CloudMessage responseMessage,
			boolean skipControllChars) {
		if (responseMessage instanceof RESTCloudMessage) {
			RESTCloudMessage restCloudMessage = ((RESTCloudMessage) responseMessage);
			restCloudMessage.setSkipControllChars(skipControllChars);
		}

	}

	/**
	 * Records the request payload as text, only when a diagnostic context with tracing enabled is
	 * given. The checks run in order: a DOM Node is serialized as XML and flagged application/xml
	 * whatever the message type says; a STRING payload is taken as is; form data goes through
	 * ActivityStreamUtil; and a RESTCloudMessage falls back to pretty JSON. On a conversion error
	 * the error is logged and the text built before it is still stored, with its length counted in
	 * default-charset bytes.
	 */
	public static void setPayloadForNonBinNonMulti(DiagnosticContext diagnosticContext,
			CloudMessage message, CloudAdapterLoggingService loggingService) {
		StringBuilder sb = new StringBuilder("");
		Object restPayload = null;
		if(diagnosticContext!= null && diagnosticContext.isTracingEnabled() ){
			if(message != null){
				restPayload = message.getMessagePayload();
			}
			try {
				if(restPayload != null) {
					if (restPayload instanceof Node) {
						sb.append(getDomAsString((Node)restPayload,
								"UTF-8", false));
						diagnosticContext.setRequestMediaType("application/xml");
					} else if (message.getPayloadMessageType().equals(
							MessageType.STRING)) {
						sb.append((String) restPayload);
					} else if (restPayload instanceof MultivaluedMap) {
						sb.append( ActivityStreamUtil
								.formDataToString((MultivaluedMap) restPayload));
					} else if(message instanceof RESTCloudMessage){
						sb.append(CommonUtils.prettyJson( ((RESTCloudMessage)message).getPayload()));
					} else{
						loggingService
						.logInfo("unexpected message type message.getPayloadMessageType() -->"
								+ message.getPayloadMessageType());
					}
				}
			} catch (Exception e) {
				loggingService.logInfo(e.getLocalizedMessage());
			}
			diagnosticContext.setRequestContentLength(sb.toString().getBytes().length);
			diagnosticContext.setRequestPayload(sb.toString());
		}
	}

	/**
	 * Get the Document from an incoming SOAPMessage
	 * @param soapMsg The SOAPMessage that is given
	 * @param maskHeaders true if  header values ,for example password are to be masked  
	 * @return The Document after conversion from the incoming message
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws SOAPException
	 * @throws IOException
	 */
	public static Document convertSOAPMessageToDocument(final SOAPMessage soapMsg, boolean maskHeaders)
	throws TransformerConfigurationException, TransformerException,
	SOAPException, IOException {
		
		// Each listed name, including both Nounce and Nonce, is looked up with
		// getElementsByTagName over the whole SOAP header. The matches are passed to
		// ActivityStreamUtil.maskSecurityHeaderValues before conversion, so the returned document
		// is built from the header as that call leaves it.
		if( maskHeaders && soapMsg != null) {
			SOAPHeader sHeader = soapMsg.getSOAPHeader();
			if(sHeader != null){
			    NodeList nList= sHeader.getElementsByTagName("Password");
			    ActivityStreamUtil.maskSecurityHeaderValues(nList);
			    
			    nList= sHeader.getElementsByTagName("password");
			    ActivityStreamUtil.maskSecurityHeaderValues(nList);
			    
			    nList= sHeader.getElementsByTagName("Nounce");
			    ActivityStreamUtil.maskSecurityHeaderValues(nList);

			    nList= sHeader.getElementsByTagName("Nonce");
			    ActivityStreamUtil.maskSecurityHeaderValues(nList);

			    nList= sHeader.getElementsByTagName("PasswordText");
			    ActivityStreamUtil.maskSecurityHeaderValues(nList);
			    
			    nList= sHeader.getElementsByTagName("tokenPassport");
			    ActivityStreamUtil.maskSecurityHeaderValues(nList);
			    
			    
			    
			    nList= sHeader.getElementsByTagName("sessionId");
			    ActivityStreamUtil.maskSecurityHeaderValues(nList);
			    
				
			}
		}	
		// Delegates to the plain conversion, which also removes the message's attachments.
		return convertSOAPMessageToDocument(soapMsg);
	}
	
	/**
	 * SOAP attachments on the message take precedence; the map is read only when the message has
	 * none. Content IDs from SOAP parts have their angle brackets escaped, so a value like <part1>
	 * keeps the XML-like text readable. A Size element is written only for a positive size.
	 * Returns null when there are no SOAP attachments and the map is null, and an empty string for
	 * an empty map.
	 */
	public static String getAttachmentsMetaData( final SOAPMessage soapMsg, Map<String,Attachment> attachments ) 
	throws SOAPException{
		StringBuilder sb = null;
		if (soapMsg.countAttachments() > 0) {
			sb = new StringBuilder();
			@SuppressWarnings("rawtypes")
			Iterator iter = soapMsg.getAttachments();
			while (iter.hasNext()) {
				sb.append("<AttachmentMetadata>");
				AttachmentPart attachmentPart = (AttachmentPart) iter.next();
				sb.append("\n<ContentID>")
						.append(attachmentPart.getContentId()!=null ? 
								attachmentPart.getContentId().replaceAll("<", "&lt;").replaceAll(">", "&gt;") : "")
						.append("</ContentID>\n<ContentType>")
						.append(attachmentPart.getContentType()!=null ? attachmentPart.getContentType(): "")
						.append("</ContentType>\n<ContentLocation>")
						.append(attachmentPart.getContentLocation()!=null?attachmentPart.getContentLocation():"")
						.append("</ContentLocation>\n");
				long size = attachmentPart.getSize();
				if (size > 0) {
					sb.append("<Size>").append(size).append("</Size>");
				}
				sb.append("\n</AttachmentMetadata>");
			}
		}else if(attachments != null){
			sb = new StringBuilder();
			long size = 0;
			for(Map.Entry<String, Attachment> entry : attachments.entrySet()){
				sb.append("<AttachmentMetadata>");
				Attachment attachment = entry.getValue(); 
				sb.append("\n<ContentID>")
				.append(attachment.getContentID()!=null ? attachment.getContentID() : "")
				.append("</ContentID>\n<ContentType>")
				.append(attachment.getContentType()!=null?attachment.getContentType():"")
				.append("</ContentType>")
				.append("\n<PartName>")
				.append(attachment.getPartName()!=null?attachment.getPartName():"")
				.append("</PartName>\n<ContentDisposition>")
				.append(attachment.getContentDisposition()!=null?attachment.getContentDisposition():"")
				.append("</ContentDisposition>\n");
				
				if(attachment.getTransferEncoding() != null){
					sb.append("<TransferEncoding>")
					.append(attachment.getTransferEncoding())
					.append("</TransferEncoding>");
				}
				// An IOException from getSize is ignored, and size keeps the value it had before
				// the call.
				try {
					size = attachment.getSize();
				} catch (IOException io) {
					// we will discard it if any exception comes
				}
				if (size > 0) {
					sb.append("\n<Size>").append(size).append("</Size>");
				}
				sb.append("\n</AttachmentMetadata>");
			}
			
		}
		if (sb != null) {
			return sb.toString();
		}
		return null;
	}

	/**
	 * Writes a "sent" Invoke entry using the request length already stored on the diagnostic
	 * context, for example by setPayloadForNonBinNonMulti or setPayLoadMessageForBin, with an
	 * execution time of 0.
	 */
	public static void writeRestInvokeRequestNativePayload(DiagnosticContext diagnosticContext, CloudInvocationContext context) {
		if(diagnosticContext == null || diagnosticContext.isTracingEnabled()== false ){
			return;
		}  
		CloudAdapterUtil.writeMessage(diagnosticContext.getRequestContentLength(),
				context, "sent",
				"Invoke", diagnosticContext,
				0);
	}
	/**
	 * @param message -> can be null
	 */
	public static void setPayLoadMessageForBin(DiagnosticContext diagnosticContext, CloudMessage message) {
		// The placeholder text always replaces the payload. The content length is set only when
		// the message holds exactly one attachment, and any failure while reading that size is
		// ignored.
		if(diagnosticContext == null || diagnosticContext.isTracingEnabled()== false ){
			return;
		}  
		diagnosticContext.setRequestPayload("Message had a Binary Content, therefore not shown in the activity Stream");
		if(message != null){
			try{
				Attachment attachment = null;
				if(message.getAttachments() != null && message.getAttachments().size() == 1){
					attachment = (Attachment) message.getAttachments().values().toArray()[0];
				}
				if(attachment != null ){
					diagnosticContext.setRequestContentLength(attachment.getSize());
				}
			}
			catch(Exception e){
				//we will discard it
			}
		}
	}
	/**
	 * 
	 * @param diagnosticContext if null, a new outbound REST context is created
	 * @param context
	 * @param execStartTime
	 * @param faultMessage Can be Null, for Fault Messages if the Activity Stream is not recording it 
	 * @param headers
	 */
	public static void writeFaultMessageWithHeaders(DiagnosticContext diagnosticContext,
			CloudInvocationContext context,long execStartTime, String faultMessage, String headers) {
		// Without a diagnostic context, a fresh outbound REST context is created and given the
		// headers; an existing context keeps its own headers. Execution time runs from
		// execStartTime to now.
		if(diagnosticContext == null){
			diagnosticContext = new DiagnosticContext(DiagnosticContext.DIRECTION.OUTBOUND);
			diagnosticContext.setEndpointType("REST");
			diagnosticContext.setObject("requestHeaders", headers);
		}
		diagnosticContext.setOperationProperties(context.getCloudOperationProperties());
		final long execTime = System.currentTimeMillis() - execStartTime;
		CloudAdapterUtil.writeFaultMessage(faultMessage,
				context, "fault received", "Invoke",
				diagnosticContext, execTime);
	}
	
	/**
	 * Marks the context as failed and stores the fault text, truncated by
	 * DiagnosticContext.truncatePayload, under SOAPFault or RESTFault depending on the endpoint
	 * type. A fault stored earlier is kept. Payload size counts the default-charset bytes of the
	 * fault text, or 0 when it is null. Exceptions are logged at FINE and not propagated.
	 */
	public static void writeFaultMessage(String faultMessage,
			CloudInvocationContext context, String comment, String actionType,
			DiagnosticContext ctx, long execTimeMS) {
		try {
			long payloadSize = 0;
			if(faultMessage != null){
				payloadSize = faultMessage.getBytes().length;
			}
			if(ctx != null){
				ctx.setErrorOccured(true);
				if (ctx.getEndpointType() != null) {
					if ("SOAP".equalsIgnoreCase(ctx.getEndpointType())) {
						if (ctx.getObject("SOAPFault") == null) {
							ctx.setObject("SOAPFault",
									DiagnosticContext.truncatePayload(faultMessage));
							if(ctx.getOperationProperties() == null){
								ctx.setOperationProperties(context.getCloudOperationProperties());
							}
						}
					} else if ("REST".equalsIgnoreCase(ctx.getEndpointType())) {
						if (ctx.getObject("RESTFault") == null) {
							ctx.setObject("RESTFault",DiagnosticContext.truncatePayload(faultMessage));
						}
					}
				}
			}
			writeMessage(payloadSize, context, comment, actionType, ctx, execTimeMS);
		} catch (Exception e) {
			CommonUtils.logExceptionStack(Level.FINE, e);
		}  
	
	}

	/**
	 * 
	 * @param context
	 * @param t start time of the invocation in milliseconds
	 */
	public static void writeRespToActivityStream(CloudInvocationContext context, long t) {
		// Writing is skipped when tracing is off or a fault was already recorded, so a failed call
		// is not also logged as received. The execution time is now minus t.
		DiagnosticContext diagnosticContext = null;
		if (context.getContextObject("diagnosticContext") != null) {
			diagnosticContext = (DiagnosticContext) context.getContextObject("diagnosticContext");
			if (!diagnosticContext.isTracingEnabled() || diagnosticContext.errorOccured() ) {
				return;
			}
			writeMessage(diagnosticContext.getResponseContentLength(),context, "Received", "Invoke", diagnosticContext, System.currentTimeMillis() - t);
		}
	}

	/**
	 * Builds a JSON-like block: HTTP map entries first, then MIME headers. Authorization and
	 * password values are masked in the map but skipped entirely among MIME headers, and angle
	 * brackets in a MIME Content-Type are escaped. Multiple values are joined with " ,". For
	 * {Accept=[a, b]} the block is "Http Headers" : { followed by "Accept" : "a ,b" and a closing
	 * brace, once the trailing comma is removed.
	 */
	public static String getHTTPHeadersAsString(Map<String, List<String>> httpHeaders,
			MimeHeaders mimeHeaders) {
		StringBuilder sb = null;
		try{
			if (httpHeaders != null && httpHeaders.size() > 0) {
				sb = new StringBuilder("\"Http"+" Headers\" : {");
				int counter = 0;
				for (String key : httpHeaders.keySet()) {
					List<String> values = httpHeaders.get(key);
					sb.append("\n\"").append(key).append("\" : \"");
					if ((key.equalsIgnoreCase("Authorization") || key.equalsIgnoreCase("password"))) {
						//mask the server password in the activity Stream
						sb.append("********");
					} else {
						counter = 0;
						for(String value:values){
							sb.append(value);
							if (values.size() > 1 && counter < values.size()-1) {
								sb.append(" ,");
							}
							counter++;
						}
					}
					sb.append("\" , ");
				}
			}
			if(mimeHeaders != null){
				Iterator<MimeHeader> iterator = mimeHeaders.getAllHeaders();
				if(iterator.hasNext() && sb == null){
					sb = new StringBuilder(" \"Http"+" Headers\" : {");
				}
				while(iterator.hasNext()){
					MimeHeader header = iterator.next();
					if ((header.getName().equalsIgnoreCase("Authorization") || header.getName().equalsIgnoreCase("password"))) {
						//mask the server password in the activity Stream
						continue;
					} else {
						sb.append("\"").append(header.getName()).append("\" : \"");
						if(!header.getName().equalsIgnoreCase("Content-Type")){
							sb.append(header.getValue()!=null?header.getValue():"");
						}
						else{
							String contentType = header.getValue();
							if(contentType !=null && contentType.contains("<")){
								contentType = contentType.replaceAll("<", "&lt;");
								contentType = contentType.replaceAll(">", "&gt;");
							}
							sb.append(contentType!= null ? contentType : "");
						}
					}
					sb.append("\" , ");
				}
			}
			// With no comma, no header was written and null is returned. Otherwise the last
			// separator comma is removed before the closing brace. Any exception also yields null.
			if(sb == null || sb.lastIndexOf(",")<=0){
				return null;
			}
			sb =  sb.deleteCharAt(sb.lastIndexOf(","));
			return sb.append("} \n").toString();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * MimeHeaders.getHeader returns null when the header is absent, so indexing it throws and the
	 * catch falls through to 0. A value that is not a number ends the same way; only a parsed
	 * value is returned.
	 */
	public static long getContentLengthFromMimeHeaders(MimeHeaders mimeHeaders, CloudAdapterLoggingService loggingService) {
		String contentLength = null;
		if(mimeHeaders != null) {
			try {
				contentLength = mimeHeaders.getHeader("Content-Length")[0];
				if (contentLength == null) {
					return 0;
				}
				return Long.parseLong(contentLength);
			}catch(Exception e) {
				// return 0 as it not being set is acceptable
				loggingService.logInfo("getContentLengthFromMimeHeaders unable to parse [" + contentLength + "]");
			}
		}
		return 0;
	}
	
	/**
	 * This can be used for SOAP Case where MimeHeaders can be passed
	 * @param message
	 * @param diagnosticContext -> nothing is done if null
	 * @param headers -> Can be null
	 */
	public static void addHeadersPramsDiagCtx(CloudMessage message,
			DiagnosticContext diagnosticContext, String headers) {
		// Headers are stored on any non-null context; query and template parameters are stored
		// only for a RESTCloudMessage.
		if (diagnosticContext != null) {
			diagnosticContext.setObject("requestHeaders",headers);
			if(!(message instanceof RESTCloudMessage)){
				return;
			}
			diagnosticContext
					.setObject("queryParams",
							((RESTCloudMessage) message).getQueryParameters());
			diagnosticContext.setObject("templateParams",
					((RESTCloudMessage) message).getTemplateParameters());

		}

	}

	
	/**
	 * Same masking rules as the JSON-like variant, written as one element per header and named
	 * after the header. Values from the map have < and > escaped; header names are used as element
	 * names unchanged. Returns null when both sources are null or empty.
	 */
	public static String getHTTPHeadersAsXmlString(Map<String, List<String>> httpHeaders,
			MimeHeaders mimeHeaders) {
		StringBuilder sb = null;
		if (httpHeaders != null && httpHeaders.size() > 0) {
			sb = new StringBuilder();
			int counter = 0;
			for (String key : httpHeaders.keySet()) {
				List<String> values = httpHeaders.get(key);
				sb.append("<").append(key).append(">");
				if ((key.equalsIgnoreCase("Authorization") || key.equalsIgnoreCase("password"))) {
					//mask the server password in the activity Stream
					sb.append("********");
				} else {
					counter = 0;
					for(String value:values){
						if(value!= null && (value.contains("<") || value.contains(">"))){
							sb.append(value.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						}
						else{
							sb.append(value);
						}
						if (values.size() > 1 && counter < values.size()-1) {
							sb.append(" ,");
						}
						counter++;
					}
				}
				sb.append("</").append(key).append(">\n");
			}
		}
		if(mimeHeaders != null){
			Iterator<MimeHeader> iterator = mimeHeaders.getAllHeaders();
			if(iterator.hasNext() && sb == null){
				sb =  new StringBuilder();
			}
			while(iterator.hasNext()){
				MimeHeader header = iterator.next();
				if ((header.getName().equalsIgnoreCase("Authorization") || header.getName().equalsIgnoreCase("password"))) {
					//mask the server password in the activity Stream
					continue;
				} else {
					sb.append("<").append(header.getName()).append(">");
					if(!header.getName().equalsIgnoreCase("Content-Type")){
						sb.append(header.getValue()!=null?header.getValue():"");
					}
					else{
						String contentType = header.getValue();
						if(contentType !=null && contentType.contains("<")){
							contentType = contentType.replaceAll("<", "&lt;");
							contentType = contentType.replaceAll(">", "&gt;");
						}
						sb.append(contentType!=null?contentType:"");
					}
					sb.append("</").append(header.getName()).append(">\n");
				}
			}
		}
		if(sb!=null){
			return sb.toString();
		}
		return null;
	}

	public static String getHTTPHeadersAsXmlString(Map<String, List<String>> httpHeaders) {
		return getHTTPHeadersAsXmlString(httpHeaders, null);
	}


	public static void setStatusOnResponseMessage(CloudMessage responseMessage,
			int responseStatus) {
		if (responseMessage instanceof RESTCloudMessage) {
			RESTCloudMessage restCloudMessage = ((RESTCloudMessage)responseMessage);
			restCloudMessage.setStatus(responseStatus);
		}
	}

	/**
	 * Takes the text between the first = after "charset" and the next semicolon, or the end of the
	 * string, then removes double quotes and trims. For application/xml; charset="UTF-8"; q=1 the
	 * result is UTF-8. A value spelled null returns null, as does a content type without charset.
	 */
	public static String getCharSetEncoding(String contentType) {
		if (contentType == null) {
			return null;
		}
		//example: contentType="application/xml; charset=utf-8"
		//example 2: contentType="text/plain, charset =  'UTF8'"
		int index  = contentType.indexOf("charset");
		if(index == -1){
			return null;
		}
		int indexOfEq = contentType.indexOf('=', index);
		int indexOfSemiColon = contentType.indexOf(';', indexOfEq);
		
		String value = null;
		// when charset is the last parameter, no ; follows the value
		if(indexOfSemiColon > 0){
			value = contentType.substring(indexOfEq+1, indexOfSemiColon);
		}else{
			value = contentType.substring(indexOfEq+1, contentType.length()).trim();
		}
		value = value.replaceAll("\"", "");
		if("null".equalsIgnoreCase(value)){
			return null;
		}
		return value.trim();
	}
	
	/**
	 * Reads the version strings stored in the connection properties; the context must carry a
	 * connection property map.
	 */
	public static String getSDKVersion(CloudInvocationContext context) {
		Map cloudConnectionProperties = context.getCloudConnectionProperties();
		return (String)cloudConnectionProperties.get("cloud.adapter.sdk.version");
	}

	public static String getSDKCreatedVersion(CloudInvocationContext context) {
		Map cloudConnectionProperties = context.getCloudConnectionProperties();
		return (String)cloudConnectionProperties.get("cloud.adapter.sdk.init.version");
	}
	
	
	/**
	 * True when FINE logging is on for the adapter logger; otherwise true only outside gov mode.
	 */
	public static boolean canLogPayload(){
		if (_soaLogger.isLoggable(Level.FINE)) {
			return true;
		}		
		if (!CommonUtils.isGovMode()) {
			return true;
		}
		return false;
	}
	
	public static String getPluginVersion(CloudInvocationContext context) {
		Map cloudConnectionProperties = context.getCloudConnectionProperties();
		return (String)cloudConnectionProperties.get("cloud.adapter.plugin.version");
	}


	//modify http header format as per new runtime http header wrapper
	public static CloudMessage parseFromWrapperCloudMessage(CloudMessage cloudMessage, CloudInvocationContext ciContext, boolean isInbound, boolean isRequest) throws CloudInvocationException {
		// Refreshes the wrapper flag and header maps in the context first; the flag is then read
		// by request or response. Without a wrapper the message is returned unchanged. With one,
		// the root's element children are walked: Headers become message headers,
		// ConnectivityProperties become context objects, and Body replaces the payload.
		addWrapperInfoToContext(ciContext, isInbound, isRequest);
		String wrapperObjectName = isRequest ? "hasRequestWrapper" : "hasResponseWrapper";
		String payloadDirection = getPayloadDirection(isInbound, isRequest);
		Object hasWrapperObject = ciContext.getContextObject(wrapperObjectName);
		// dynamicInvokeEnabled lets a wrapper with no children stand for an empty body instead of
		// raising a missing-header error.
		boolean isDynamicInvokeEnabled = Boolean.parseBoolean(ciContext.getCloudOperationProperties().get("dynamicInvokeEnabled"));
		boolean hasWrapper = hasWrapperObject != null ? (Boolean)hasWrapperObject : false;
		if(hasWrapper){
			assertNonEmptyMessagePayload(cloudMessage, true, payloadDirection);
		}
		else{
			return cloudMessage;
		}
		List<MessageHeader> msgHdrList = new ArrayList<MessageHeader>();
		// A null document element means the wrapper document is empty, which is reported as a
		// missing payload for the given direction.
		Node dataAsDOMElement = cloudMessage.getMessagePayloadAsDocument().getDocumentElement();
		if(dataAsDOMElement == null){
			throw new CloudInvocationException(constructPayloadParseErrorDetail(CloudAdapterErrorCode.ERR_PARSE_PAYLOAD_MISSING, payloadDirection));
		}
		// An inbound response whose root is a SOAP Fault is returned as is, so faults pass through
		// without unwrapping.
		if (isInbound && !isRequest && isSoapFaultBody(dataAsDOMElement)) {
			return cloudMessage;
		}
		NodeList wrapperPayloadChildList = dataAsDOMElement.getChildNodes();
		boolean isEmptyWrapperPayload = false;
		if(wrapperPayloadChildList == null || wrapperPayloadChildList.getLength() == 0) {
			if(!isDynamicInvokeEnabled) {
				throw new CloudInvocationException(constructPayloadParseErrorDetail(CloudAdapterErrorCode.ERR_PARSE_HEADER_MISSING, payloadDirection));
			} else {
				isEmptyWrapperPayload = true;
			}
		}
		
		// The empty body is a document whose root carries the request or response element QName
		// from the integration WSDL's binding, so later processing still gets the expected root
		// element.
		if(isEmptyWrapperPayload) {
			QName bodyElementName = getBodyRootElementQName(ciContext, isRequest);
			Document emptyDocument = createDocumentWithElementNS(bodyElementName);
			cloudMessage.setMessagePayload(emptyDocument.getDocumentElement());
			cloudMessage.setPayloadMessageType(MessageType.XML);
			assertNonEmptyMessagePayload(cloudMessage, false, payloadDirection);
			return cloudMessage;
		}
		Element wrapperDoc = (Element) dataAsDOMElement;
		// Children other than Headers, ConnectivityProperties and Body are ignored. Local names
		// are compared ignoring case.
		for(int i=0;i<wrapperPayloadChildList.getLength();i++){
			Node wrapperPayloadChildNode = wrapperPayloadChildList.item(i);
			if(wrapperPayloadChildNode.getNodeType() == Node.ELEMENT_NODE){
				Element wrapperPayloadChildElement = (Element) wrapperPayloadChildNode;
				if (wrapperPayloadChildNode.getLocalName().equalsIgnoreCase(
						"Headers")) {
					addHTTPHeaderAsMsgHeader(
							msgHdrList,
							getChildNodeList(wrapperPayloadChildElement,
									"HTTPHeaders"));
					addHTTPHeaderAsMsgHeader(
							msgHdrList,
							getChildNodeList(wrapperPayloadChildElement,
									"CustomHTTPHeaders"));
					addSoapHeaderAsMsgHeader(
							msgHdrList,
							null,
							getChildNodeList(wrapperPayloadChildElement,
									"SOAPHeaders"), wrapperDoc);
					addSoapHeaderAsMsgHeader(
							msgHdrList,
							null,
							getChildNodeList(wrapperPayloadChildElement,
									"CustomSOAPHeaders"), wrapperDoc);
					
					// Headers from all four groups are added in one call, gathered in the order
					// HTTP, custom HTTP, SOAP, custom SOAP.
					cloudMessage.addAllHeaders(msgHdrList);
				} else if (wrapperPayloadChildNode.getLocalName().equalsIgnoreCase(
						"ConnectivityProperties")) {
					parseConnectivityPropertyElements(wrapperPayloadChildElement, "EndpointProperties", ciContext);
					parseConnectivityPropertyElements(wrapperPayloadChildElement, "SecurityProperties", ciContext);
				} else if (wrapperPayloadChildNode.getLocalName().equalsIgnoreCase("Body")) {
					// processBody copies the wrapper root's attributes onto the extracted payload,
					// so namespace declarations made on the wrapper stay in effect. A Body without
					// an element child is an error.
					Document bodyDocument = processBody(wrapperDoc, wrapperPayloadChildElement);
					if(bodyDocument == null){
						throw new CloudInvocationException(constructPayloadParseErrorDetail(CloudAdapterErrorCode.ERR_PARSE_BODY_MISSING, payloadDirection));
					}
					cloudMessage.setMessagePayload(bodyDocument.getDocumentElement());
					cloudMessage.setPayloadMessageType(MessageType.XML);
				}
			}
		}
		assertNonEmptyMessagePayload(cloudMessage, false, payloadDirection);
		return cloudMessage;
	}
	
	/**
	 * True only for an element named Fault in the SOAP 1.1 or SOAP 1.2 envelope namespace; a Fault
	 * element in any other namespace does not count.
	 */
	public static boolean isSoapFaultBody(Node soapBody) {
		boolean isSoap11NS = "http://schemas.xmlsoap.org/soap/envelope/"
				.equals(soapBody.getNamespaceURI());
		boolean isSoap12NS = "http://www.w3.org/2003/05/soap-envelope"
				.equals(soapBody.getNamespaceURI());
		boolean isFaultElement = "Fault".equals(soapBody.getLocalName());
		return isFaultElement && (isSoap11NS || isSoap12NS);

	}

	/**
	 * Each element child of the named group becomes a context object keyed by its local name,
	 * holding its text. For example,
	 * <EndpointProperties><timeout>30</timeout></EndpointProperties> sets the context object
	 * timeout to "30". A later entry with the same name overwrites an earlier one.
	 */
	private static void parseConnectivityPropertyElements(Element connPropElement, String connPropChildName, CloudInvocationContext ciContext) {
		NodeList connPropChildNodeList = getChildNodeList(connPropElement, connPropChildName);
		if(connPropChildNodeList != null) {
			for(int k=0;k<connPropChildNodeList.getLength();k++) {
				Node connPropChildNode = connPropChildNodeList.item(k);
				if (connPropChildNode.getNodeType() == Node.ELEMENT_NODE) {
					ciContext.setContextObject(connPropChildNode.getLocalName(), connPropChildNode.getTextContent());
				}
			}
		}
	}

	/**
	 * A null message passes. Otherwise both the raw payload and its document view must be
	 * non-null. The wrapper error code is used when checking the incoming wrapper, and the plain
	 * code after unwrapping.
	 */
	private static void assertNonEmptyMessagePayload(CloudMessage cloudMessage, boolean isWrapper, String payloadDirection)
			throws CloudInvocationException {
		ErrorCode errorCode = isWrapper ? CloudAdapterErrorCode.ERR_PARSE_PAYLOAD_MISSING :
			CloudAdapterErrorCode.ERR_PAYLOAD_MISSING;
		if(cloudMessage != null && ((cloudMessage.getMessagePayload() == null) ||
			       (cloudMessage.getMessagePayloadAsDocument() == null))) {

            throw new CloudInvocationException(constructPayloadParseErrorDetail(errorCode, payloadDirection));
        }
	}

	/**
	 * Construct the errordetail instance to throw CloudInvocation exception
	 * @param errorCode the error code
     * @param payloadDirection the direction of the payload
	 */
	private static ErrorDetail constructPayloadParseErrorDetail(ErrorCode errorCode, String payloadDirection) {
		// The direction text, such as "incoming request", is passed as the argument of the
		// localized message.
		ErrorDetail errorDetail =  new ErrorDetail(CloudAdapterErrorCode.getLocalizedMessage(
                errorCode.getResourceBundle(), errorCode.getMessageId(),new String[]{payloadDirection}),
                errorCode.getErrorCode());
		return errorDetail;
	}

	/**
	 * Builds the wrapper document: a root element, then Headers with up to four groups (HTTP,
	 * custom HTTP, SOAP, custom SOAP, each added only if it received a header), then Body holding
	 * a copy of the original payload. The wrapper flag is looked up by isInbound and the header
	 * map by isRequest.
	 */
	public static CloudMessage parseToWrapperCloudMessage(CloudMessage cloudMessage, CloudInvocationContext ciContext, boolean isInbound, boolean isRequest) throws CloudInvocationException {
		addWrapperInfoToContext(ciContext, isInbound, isRequest);
		String wrapperObjectName = isInbound ? "hasRequestWrapper" : "hasResponseWrapper";
		Object hasWrapperObject = ciContext.getContextObject(wrapperObjectName);
		boolean hasWrapper = hasWrapperObject != null ? (Boolean)hasWrapperObject : false;
		if(hasWrapper == false){
			return cloudMessage;
		}	
		Node dataAsDOMElement = cloudMessage.getMessagePayloadAsDocument().getDocumentElement();
		Document doc = createDocument(false);
		String rootDocName = null;
		String wrapperNS = null;
		Map<String,String> opProps = ciContext.getCloudOperationProperties();
		// An operation property named like the flag holds the wrapper root QName in
		// {namespace}local form. Without it, the default root name and the namespace of the
		// matching wrapper schema are used.
		if(opProps !=null && opProps.containsKey(wrapperObjectName)){
			//if we have a property for wrapper root element, then use the QName from properties
			QName wrapperObjQName = QName.valueOf(opProps.get(wrapperObjectName));
			rootDocName = wrapperObjQName.getLocalPart();
			wrapperNS = wrapperObjQName.getNamespaceURI();
		}
		else{
			rootDocName = getWrapperRootElement(isInbound, isRequest, false);
			wrapperNS = getWrapperNamespace(ciContext.getIntegrationWSDL(), isInbound, isRequest, false);
		}	
		// The header maps are those stored by addWrapperInfoToContext. A null map sends every
		// header to the standard groups, because isCustomHeaderType then returns false.
		Map<String, List> headerListMap = (Map<String, List>) (isRequest ? ciContext.getContextObject("requestHeadersMap") : ciContext.getContextObject("responseHeadersMap"));
		boolean addHeaders = false;
		boolean addCSHeaders = false;
		boolean addSSHeaders = false;
		boolean addCHHeaders = false;
		boolean addSHHeaders = false;
		
		Element rootElement = doc.createElementNS(wrapperNS, rootDocName);
		Element headersElement = doc.createElementNS(wrapperNS, "Headers");
		Element bodyElement = doc.createElementNS(wrapperNS, "Body");
		Element soapHeadersElement = doc.createElementNS(wrapperNS, "SOAPHeaders");
		Element httpHeadersElement = doc.createElementNS(wrapperNS, "HTTPHeaders");
		Element customSoapHeadersElement = doc.createElementNS(wrapperNS, "CustomSOAPHeaders");
		Element customHttpHeadersElement = doc.createElementNS(wrapperNS, "CustomHTTPHeaders");
		
		// The root is attached first. Headers is appended to it before Body further down, so
		// Headers comes first whenever it is present.
		doc.appendChild(rootElement);
		
		
		
		for(MessageHeader messageHeader:cloudMessage.getHeaders()){
			if(messageHeader.getTarget().equals(MessageHeader.TARGET.PROTOCOL)){
				String msgHdrName = messageHeader.getHeaderName();
				// skip the Authorization header for inbound messages
				if(isInbound && (!isInbound || msgHdrName.equalsIgnoreCase("Authorization")))
					continue;
				addHeaders = true;
				Element httpHeaderElement = doc.createElementNS(wrapperNS, msgHdrName);
				// STRING values become text. A LIST value is written with List.toString, for
				// example [a, b], which buildHTTPHeader splits back into values when the wrapper
				// is parsed. Other value types leave the element empty.
				if(messageHeader.getValueType().equals(MessageType.STRING)){
					httpHeaderElement.setTextContent((String)messageHeader.getValue());
				}
				else if(messageHeader.getValueType().equals(MessageType.LIST)){
					httpHeaderElement.setTextContent(((List)messageHeader.getValue()).toString());
				}
				// Names listed as standard HTTP headers in the wrapper schema go to HTTPHeaders,
				// names listed as custom go to CustomHTTPHeaders, and unlisted names go to the
				// standard group.
				if(isCustomHeaderType(headerListMap, true, messageHeader.getHeaderName())){
					addCHHeaders = true;
					customHttpHeadersElement.appendChild(httpHeaderElement);
				}else{
					addSHHeaders = true;
					httpHeadersElement.appendChild(httpHeaderElement);
				}
			}
			else if(messageHeader.getTarget().equals(MessageHeader.TARGET.APPLICATION)){
				QName msgHdrQName =  messageHeader.getQualifiedName();
				if(isInbound && (!isInbound || (msgHdrQName.getNamespaceURI()
						.equalsIgnoreCase(
								"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
						&& msgHdrQName.getLocalPart().equalsIgnoreCase(
								"Security"))))
				// skip Security Header Value as input
					continue;
				addHeaders = true;
				// The SOAP header element keeps its own namespace rather than the wrapper's; its
				// attributes and nested children are copied by constructSOAPHeaderFromMsgHeader.
				Element soapHeaderElement = doc.createElementNS(msgHdrQName.getNamespaceURI(), msgHdrQName.getLocalPart());
				constructSOAPHeaderFromMsgHeader(doc, soapHeaderElement, messageHeader);
				//add to standard or custom element based on the header names
				if(isCustomHeaderType(headerListMap, false, messageHeader.getHeaderName())){
					addCSHeaders = true;
					customSoapHeadersElement.appendChild(soapHeaderElement);
				}else{
					addSSHeaders = true;
					soapHeadersElement.appendChild(soapHeaderElement);
				}				
			}
		}
		if(addHeaders)
			rootElement.appendChild(headersElement);
		if(addSHHeaders)
			headersElement.appendChild(httpHeadersElement);
		if(addCHHeaders)
			headersElement.appendChild(customHttpHeadersElement);
		if(addSSHeaders)
			headersElement.appendChild(soapHeadersElement);
		if(addCSHeaders)
			headersElement.appendChild(customSoapHeadersElement);
		rootElement.appendChild(bodyElement);
		//import the actual payload and create the document
		Element bodycontent = getDocument(dataAsDOMElement, true).getDocumentElement();
		Node bodyContentNode = doc.importNode(bodycontent, true);
		bodyElement.appendChild(bodyContentNode);
		cloudMessage.setMessagePayload(doc);
		return cloudMessage;
	}
	
	/**
	 * The standard list is checked first, so a name found in both lists counts as standard. The
	 * HTTP lists hold String[] entries compared by their first item, ignoring case; the standard
	 * SOAP list holds plain names compared exactly. A null or empty map gives false.
	 */
	private static boolean isCustomHeaderType(Map<String, List> headerListMap, boolean isHttpHeader, String headerName) {
		if(headerListMap != null && !headerListMap.isEmpty()){
			if(isHttpHeader){
				List<String[]> headerValues = headerListMap.get("HTTPHeaders");
				for(String[] headerValueFromMap : headerValues){
					if(headerValueFromMap[0].equalsIgnoreCase(headerName)){
						return false;
					}
				}
				headerValues = headerListMap.get("CustomHTTPHeaders");
				for(String[] headerValueFromMap : headerValues){
					if(headerValueFromMap[0].equalsIgnoreCase(headerName)){
						return true;
					}
				}
			}
			else{
				List<String> standardSoapHeaderList = headerListMap.get("SOAPHeaders");
				if(standardSoapHeaderList.contains(headerName)){
					return false;
				}
				List<String[]> customSoapHeaderList = headerListMap.get("CustomSOAPHeaders");
				for(String[] headerValueFromMap : customSoapHeaderList){
					if(headerValueFromMap[0].equalsIgnoreCase(headerName)){
						return true;
					}
				}
			}
		}
        return false;
	}

	/**
	 * Applies the proxy settings, connects and issues a GET for the URL's path and query. Any
	 * status other than 200 becomes an IOException naming the code, and library and security
	 * errors are wrapped as IOException. The caller owns the returned stream.
	 */
	private static InputStream getStreamToParse(URL url, Map props,
			Map authProps) throws IOException {
		InputStream inputStream = null;
		HTTPResponse rsp = null;
		try {
			setupProxyValues(url);
			HTTPConnection connection;
			connection = getHttpConnection(url, props, authProps);
			connection.connect();
			rsp = connection.Get(url.getFile());
			if (rsp == null || rsp.getStatusCode() != 200) {
				throw new IOException(
						"Error accessing the URL: "
								+ url.toString()
								+ " - received HTTP Response Code: "
								+ (rsp != null ? rsp.getStatusCode() : "null"));
			}
			inputStream = rsp.getInputStream();
			return inputStream;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} catch (ModuleException e) {
			throw new IOException(e);
		}
	}

	/**
	 * For https, the TLS protocol version and two-way SSL alias properties are applied before the
	 * socket factory is set, and interactive prompting is turned off. Basic auth is added only for
	 * the two policy prefixes: preemptively, using the realm property or an empty realm, or else
	 * through a prompter built from props. The props map must hold a security entry.
	 */
	static HTTPConnection getHttpConnection(URL url,
			Map props, Map authProps) throws GeneralSecurityException, IOException {
			HTTPConnection connection = new HTTPConnection(url.getProtocol(),
					url.getHost(), url.getPort());
		if ("https".equals(url.getProtocol())) {
            CommonUtils.setupTlsProtocolVersion(props);
            CommonUtils.setupCertificateAliasForTwoWaySSL(props);
            connection.setSSLSocketFactory(getSslSocketFactory());
		}
		// set the timeout to 5 mins
		connection.setConnectionTimeout(300000);
		connection.setTimeout(300000);
		connection.setAllowUserInteraction(false);

		String policy = (String) props.get("security");
		if (policy.startsWith("oracle/http_basic_auth")
				|| policy.startsWith("oracle/wss_http_token")) {
			String preemptiveBasicAuth = (String) props
					.get("preemptiveBasicAuth");
			if (preemptiveBasicAuth != null
					&& Boolean.parseBoolean(preemptiveBasicAuth) == true) {
				if (props.get("realm") == null) {
					connection.addBasicAuthorization("",
							(String) authProps.get("username"),
							(String) authProps.get("password"));
				} else
					connection
							.addBasicAuthorization(
									(String) props
											.get("realm"),
									(String) authProps.get("username"),
									(String) authProps.get("password"));
			} else {
				AuthorizationPrompter ap = new BasicAuthPrompter(props);
				connection.setAuthorizationPrompter(ap);
			}
		}

		return connection;
	}

	/**
	 * Same privileged lookup as configureWSDLReader, but the unwrapped security or I/O exception
	 * is rethrown as it is.
	 */
	private static SSLSocketFactory getSslSocketFactory() throws GeneralSecurityException, IOException {
		SSLSocketFactory factory = null;
		try {
			factory = (SSLSocketFactory) AccessController.doPrivileged(new PrivilegedExceptionAction() {
	            @Override
	            public SSLSocketFactory run()  throws IOException, GeneralSecurityException{
	                return HTTPClientSSLSocketFactory.getInstance();
	            }
			});
		} catch (PrivilegedActionException e) {
		    // If the execution of the privileged action throws an exception,
		    // then the original exception (from the privileged action)
		    // is wrapped with PrivilegedActionException.
            if (e.getException() instanceof GeneralSecurityException) {
	    	    throw (GeneralSecurityException) e.getException();
            } else if (e.getException() instanceof IOException) {
	    	    throw (IOException) e.getException();
            	}
		}
            return factory;
        }
        
	/**
	 * Only http and https URLs with a proxy configured are affected. The proxy and the no-proxy
	 * list are set through static HTTPConnection calls, not on a single connection. A port that
	 * does not parse, such as "abc", falls back to 443 for https and 80 otherwise.
	 */
	private static void setupProxyValues(URL url) {

		if ((HTTP.equals(url.getProtocol()) || "https".equals(url
				.getProtocol()))
				&& requiresProxy()) {

			String urlStr = url.toExternalForm();
			String proxyHost = getProxyHostForURL(urlStr);
			String proxyPort = getProxyPortForURL(urlStr);
			if (proxyHost != null && proxyHost.equals("") == false) {
				if (proxyPort == null) {
					proxyPort = "https".equals(url.getProtocol()) ? "443"
							: "80";
				}
				int numericProxyPort = 0;
				try {
					numericProxyPort = Integer.parseInt(proxyPort);
				} catch (NumberFormatException e) {
					proxyPort = "https".equals(url.getProtocol()) ? "443"
							: "80";
					numericProxyPort = Integer.parseInt(proxyPort);
				}
				List<String> noProxyList = parseDontProxy();
				if (noProxyList != null)
					HTTPConnection.dontProxyFor(noProxyList
							.toArray(new String[noProxyList.size()]));
				HTTPConnection.setProxyServer(proxyHost,
						numericProxyPort);
			}
		}

	}

	/**
	 * Attributes are copied first. An XML value, or a STRING header that has children, is written
	 * as nested elements; a STRING header without children is written as text. Headers of other
	 * value types get only their attributes.
	 */
	private static void constructSOAPHeaderFromMsgHeader(Document document,
			Element parentElement, MessageHeader parentHeader) {
		constructHeaderAttributes(document, parentElement,
				parentHeader);
		if(parentHeader.getValueType().equals(MessageType.XML)){
			constructXMLHeaderValue(document, parentElement,
					parentHeader);
		}else if(parentHeader.getValueType().equals(MessageType.STRING)){
			if(parentHeader.getChildren().size() > 0){
				constructXMLHeaderValue(document, parentElement,
						parentHeader);
			}else{
				parentElement.setTextContent((String) parentHeader.getValue());
			}
		}
	}

	/**
	 * Recurses through constructSOAPHeaderFromMsgHeader, so nesting of any depth is rebuilt, with
	 * each child in its own namespace.
	 */
	private static void constructXMLHeaderValue(Document document,
			Element parentElement, MessageHeader parentHeader) {
		List<MessageHeader> childHeaderList = parentHeader
				.getChildren();
		for (MessageHeader childHeader : childHeaderList) {
			QName childMsgHdrQName = childHeader.getQualifiedName();
			Element childSoapHeaderElement = document.createElementNS(
					childMsgHdrQName.getNamespaceURI(),
					childMsgHdrQName.getLocalPart());
			constructSOAPHeaderFromMsgHeader(document,
					childSoapHeaderElement, childHeader);
			parentElement.appendChild(childSoapHeaderElement);
		}
	}

	/**
	 * Attributes whose qualified name is null are not written either. The names mustUnderstand and
	 * actor are compared ignoring case.
	 */
	private static void constructHeaderAttributes(Document document,
			Element parentElement, MessageHeader parentHeader) {
		List<HeaderAttribute> headerAttributeList = parentHeader
				.getHeaderAttributes();
		for (HeaderAttribute headerAttribute : headerAttributeList) {
			//the "mustUnderstand" and "actor" attributes are not copied
			if (headerAttribute.getName().equalsIgnoreCase("mustUnderstand") || headerAttribute.getName().equalsIgnoreCase("actor")) {
				continue;
			}
			QName childMsgHdrAttrQName = headerAttribute
					.getQualifiedName();
			if (childMsgHdrAttrQName != null) {
				parentElement.setAttributeNS(
						childMsgHdrAttrQName.getNamespaceURI(),
						childMsgHdrAttrQName.getLocalPart(),
						headerAttribute.getValue());
			}
		}
	}

	/**
	 * Every element child is converted, and the last one overwrites the earlier results, so with
	 * several children only the final one becomes the payload. Returns null when there is no
	 * element child.
	 */
	private static Document processBody(Element wrapperDoc, Element bodyDoc) throws CloudInvocationException {
		// The element child of the Body element is the payload document.
		Document doc = null;
		int j = 0;
		NodeList childElementNodeList = bodyDoc.getChildNodes();
		if (childElementNodeList != null) {
			while (j < childElementNodeList.getLength()) {
				Node childElemNode = childElementNodeList.item(j);
				if (childElemNode.getNodeType() == Node.ELEMENT_NODE) {
					doc = getDocumentWithParentAttributes(wrapperDoc, childElemNode, true);
				}
				j++;
			}
		}
		return doc;
	}
	
	
	/**
	 * Imports a deep copy when isImportedNode is true. Each attribute of the parent, such as an
	 * xmlns declaration on the wrapper root, is copied onto the element unless one with the same
	 * namespace and name is already there, so the prefixes used in the payload stay bound. Any
	 * failure becomes a CloudInvocationException.
	 */
	public static Document getDocumentWithParentAttributes(Node parentNodeForAttributes ,Node nodeToBeImported,  boolean isImportedNode) throws CloudInvocationException{
		Document doc = null;
		try {
			doc = createDocument(isImportedNode);
			if(isImportedNode){
				nodeToBeImported = doc.importNode(nodeToBeImported, true);
			}
			if(nodeToBeImported.getNodeType() == Node.ELEMENT_NODE){
				Element importedElement = ((Element) nodeToBeImported);
				NamedNodeMap parentAttributeMap = parentNodeForAttributes.getAttributes();
				for(int y=0;y<parentAttributeMap.getLength();y++){
					Attr importedAttr = (Attr) doc.importNode(parentAttributeMap.item(y), true);
					boolean alreadyExists = (importedElement.getAttributeNodeNS(
							importedAttr.getNamespaceURI(), importedAttr.getName()) != null);
					if(!alreadyExists){
						importedElement.setAttributeNodeNS(importedAttr);
					}
				}
				
			}
			doc.appendChild(nodeToBeImported);
			return doc;
		} catch (Exception e) {
			throw new CloudInvocationException(e);
		}
	}
	
	/**
	 * Deep-imports the node into a new document when isImportedNode is true; with false the node
	 * is appended directly.
	 */
	public static Document getDocument(Node node, boolean isImportedNode) throws CloudInvocationException {
		Document doc = null;
		try {
			doc = createDocument(isImportedNode);
			if(isImportedNode){
				node = doc.importNode(node, true);
			}
			doc.appendChild(node);
			return doc;
		} catch (Exception e) {
			throw new CloudInvocationException(e);
		}
	}

	/**
	 * Setting namespace awareness changes the shared factory, so the setting holds for every later
	 * builder, including those created with isImportedNode false.
	 */
	private static Document createDocument(boolean isImportedNode) throws CloudInvocationException {
		DocumentBuilder builder = null;
		try {
			if(isImportedNode){
				JX_DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
			}
			builder = JX_DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
			Document doc = builder.newDocument();
			return doc;
		} catch (ParserConfigurationException e) {
			throw new CloudInvocationException(e);
		}
	}

	  /**
	   * Creates a document whose root element has the QName's namespace and local part; the
	   * QName's prefix is not used.
	   */
	  private static Document createDocumentWithElementNS(QName rootElementQName) throws CloudInvocationException{
	        DocumentBuilder builder = null;
	        try {
	            builder = JX_DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
	            DOMImplementation domImpl = builder.getDOMImplementation();
	            Document document = domImpl.createDocument(
	                                       rootElementQName.getNamespaceURI(),
	                                       rootElementQName.getLocalPart(), null);
	            return document;
				} catch (ParserConfigurationException e) {
					throw new CloudInvocationException(e);
	        } catch (DOMException e) {
	            throw new CloudInvocationException(e);
	        }
	    }
	
	/**
	 * getElementsByTagName matches descendants at any depth by tag name. Only the first match is
	 * used, and its child nodes are returned; null when there is no match.
	 */
	private static NodeList getChildNodeList(Element rootElement, String childElementName){
		NodeList childElementNodeList = rootElement.getElementsByTagName(childElementName);
		if(childElementNodeList!= null){
			int j = 0;
			if (j < childElementNodeList.getLength()) {
				Node childElemNode = childElementNodeList.item(j);
				return childElemNode.getChildNodes();
			}			
		}
		return null;
	}
	
	/**
	 * Each element child becomes one HTTP header named by its local name; text nodes such as
	 * indentation are skipped.
	 */
	private static void addHTTPHeaderAsMsgHeader(List<MessageHeader> msgHdrList, NodeList headerNodeList){
		if(headerNodeList != null){
			for (int k = 0; k < headerNodeList.getLength(); k++) {
				Node httpHeaderNode = headerNodeList.item(k);
				if (httpHeaderNode.getNodeType() == Node.ELEMENT_NODE) {
					MessageHeader httpHeader = buildHTTPHeader(httpHeaderNode.getLocalName(), httpHeaderNode.getTextContent());
					msgHdrList.add(httpHeader);
				}
			}
		}
	}

	/**
	 * Builds the header tree recursively. Top-level elements (null parent) go to msgHdrList, and
	 * nested ones become children of their parent. A text node sets the parent's value only when
	 * it is the parent's only child, so <a>x</a> gives the value x, while mixed or indented
	 * content leaves it unset. Attributes are processed before children.
	 */
	private static void addSoapHeaderAsMsgHeader(List<MessageHeader> msgHdrList,MessageHeader parentSoapHeader ,NodeList soapHeaderNodeList, Element rootElement){
		if(soapHeaderNodeList != null){
			boolean isParent = false; 
			for(int k =0; k<soapHeaderNodeList.getLength();k++){
				Node soapHeaderNode = soapHeaderNodeList.item(k);
				if (soapHeaderNode.getNodeType() == Node.ELEMENT_NODE) {
					MessageHeader childSoapHeader = buildSOAPHeader(getQualifiedName(soapHeaderNode));
					if(soapHeaderNode.hasAttributes()){
						processSOAPHeaderAttributes(parentSoapHeader, childSoapHeader, soapHeaderNode.getAttributes(), rootElement);
					}
					if(soapHeaderNode.hasChildNodes()){
						addSoapHeaderAsMsgHeader(msgHdrList, childSoapHeader, soapHeaderNode.getChildNodes(), rootElement);
					}
					if(parentSoapHeader == null){
						//this is a parent node, hence add to msgHdrList
						msgHdrList.add(childSoapHeader);
					}else{
						//this is a child node, hence add as child to the parent
						parentSoapHeader.addChild(childSoapHeader);
					}
				}else if(soapHeaderNode.getNodeType() == Node.TEXT_NODE){
					//node with value for a parent node
					if(parentSoapHeader != null && soapHeaderNodeList.getLength() == 1 && soapHeaderNode.getTextContent() != null){
						parentSoapHeader.setValue(soapHeaderNode.getTextContent());
						parentSoapHeader.setValueType(MessageType.STRING);
					}
				}
			}			
		}
	}

	private static MessageHeader buildSOAPHeader(QName qName) {
		SOAPHeaderBuilder soapHeaderBuilder = new SOAPHeaderBuilder(qName, false, null);
		MessageHeader messageHeader = soapHeaderBuilder.build();
		return messageHeader;
	}

	/**
	 * A value in List.toString form that contains a comma, such as "[a, b]", is split into a and
	 * b, matching how parseToWrapperCloudMessage writes LIST headers. "[a]" has no comma and stays
	 * one literal value.
	 */
	private static MessageHeader buildHTTPHeader(String headerName, String headerValue) {
		HTTPHeaderBuilder httpHeaderBuilder = new HTTPHeaderBuilder();
		httpHeaderBuilder.setName(headerName);
		if(headerValue.startsWith("[") && headerValue.contains(",") && headerValue.endsWith("]")){
			String headerValueAsCSV = headerValue.substring(1,headerValue.length()-1);
			List headerValueAsList = Arrays.asList(headerValueAsCSV.split("\\s*,\\s*"));
			for (Object headerValueFromList : headerValueAsList) {
				httpHeaderBuilder.addValue((String)headerValueFromList);
			}
		}else{
			httpHeaderBuilder.addValue(headerValue);
		}
		MessageHeader messageHeader = httpHeaderBuilder.build();
		return messageHeader;
	}

	private static void processSOAPHeaderAttributes(MessageHeader rootHeader, MessageHeader currentHeader, NamedNodeMap nodeAttributes, Element rootElement) {
		for(int k=0;k<nodeAttributes.getLength();k++){
			Node attributeNode = nodeAttributes.item(k);
			if(attributeNode.getNodeType() == Node.ATTRIBUTE_NODE){
				Attr attribute = (Attr) attributeNode;
				String attrName = attribute.getName();
				String attrValue = attribute.getValue();
				HeaderAttribute headerAttr = new HeaderAttributeImpl(attrName, attrValue);
				addHeaderAttributeToHeader(currentHeader, headerAttr);
				if(attrName.contains(":") && !attrName.contains("xsi")){
					String prefixAsAttrName = "xmlns:"+attributeNode.getPrefix();
					//declare the attribute's namespace prefix on the root header
					HeaderAttribute nsAttr = new HeaderAttributeImpl(prefixAsAttrName,rootElement.getAttribute(prefixAsAttrName));
					if(rootHeader != null && rootHeader.getQualifiedName().getPrefix() != null && !rootHeader.getQualifiedName().getPrefix().equals(attributeNode.getPrefix())){
						addHeaderAttributeToHeader(rootHeader, nsAttr);
					}
				}
				if(attrValue.contains(":")){
					String prefix = attrValue.substring(0, attrValue.indexOf(":"));
					boolean isURI = attrValue.substring(attrValue.indexOf(":")).startsWith("://") ? true:false;
					if(!isURI){
						String prefixAsAttrName = "xmlns:"+prefix;
						HeaderAttribute nsAttr = new HeaderAttributeImpl(prefixAsAttrName,rootElement.getAttribute(prefixAsAttrName));
						if(rootHeader != null && rootHeader.getQualifiedName().getPrefix() != null && !rootHeader.getQualifiedName().getPrefix().equals(prefix)){
							addHeaderAttributeToHeader(rootHeader, nsAttr);
						}
					}
				}
			}
		}
	}

	/**
	 * A null header is ignored, and an attribute whose name already appears on the header is never
	 * added a second time.
	 */
	private static void addHeaderAttributeToHeader(MessageHeader messageHeader, HeaderAttribute headerAttribute){
		if(messageHeader != null){
			if(messageHeader.getHeaderAttributes()!= null && !messageHeader.getHeaderAttributes().isEmpty()){
				boolean hasAttribute = false;
				for(HeaderAttribute msgHeaderAttr : messageHeader.getHeaderAttributes()){
					hasAttribute = msgHeaderAttr.getName().equals(headerAttribute.getName());
					if(hasAttribute){
						break;
					}
				}
				if(!hasAttribute){
					messageHeader.addHeaderAttribute(headerAttribute);
				}
			}
		}
	}

	/**
	 * 
	 * @param soapHeaderNode
	 * @return the qualified name of the node, with its prefix if it has one
	 */
	private static QName getQualifiedName(Node soapHeaderNode) {
		// An empty prefix is treated the same as no prefix.
		QName qName = null;
		String prefix = soapHeaderNode.getPrefix();
		if(prefix!= null && !prefix.isEmpty()){
			qName = new QName(soapHeaderNode.getNamespaceURI(), soapHeaderNode.getLocalName(), prefix);
		}else{
			qName = new QName(soapHeaderNode.getNamespaceURI(), soapHeaderNode.getLocalName());
		}
		return qName;
	}
	
	private static QName getQualifiedName(String localName, String namespaceUri) {
		return new QName(namespaceUri, localName);
	}

	
	public static void printHttpHeaders(Map httpHeaderMap, String comment) {
		printStatement(null, comment);
		for (Object keyObj : httpHeaderMap.keySet()) {
			printStatement(null, keyObj + " - " + httpHeaderMap.get(keyObj));
		}
	}

	public static String printXML(Document doc) throws Exception {
		return printXML(doc, false);
	}
	
	/**
	 * Output is indented. The XML declaration is kept unless omitXmlDecl is true;
	 * getEnrichedResponse strips it afterwards by removing the first line.
	 */
	public static String printXML(Document doc, boolean omitXmlDecl) throws Exception {
		JXTransformer transformer = getTransformer();
		transformer.setOutputProperty("indent", "yes");
		if (omitXmlDecl) {
			transformer.setOutputProperty("omit-xml-declaration", "yes");
		}
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);

		String xmlString = result.getWriter().toString();
		return xmlString;
	}
	
	public static void printNode(Node node, String comment) {
		try {
			Document doc = null;
			if (!(node instanceof Document)) {
				doc = getDocument(node, true);
			} else {
				doc = (Document) node;
			}
			
			printStatement(null, "*****************"+ comment +" - Start*****************");
			printStatement(null, printXML(doc));
			printStatement(null, "*****************"+ comment +" - End*****************");
		} catch (Exception e) {
			printStatement(null, "Unable to printNode: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private static JXTransformer getTransformer()
			throws TransformerConfigurationException {
		JXTransformer transformer = new JXTransformer();
		return transformer;
	}

	/**
	 * All attachments are removed from the given message before the transform, so the caller's
	 * message loses them. The SOAP part is then copied into a new DOM document.
	 */
	public static Document convertSOAPMessageToDocument(final SOAPMessage soapMsg)
			throws TransformerConfigurationException, TransformerException,
			SOAPException, IOException {

		if (soapMsg.countAttachments() > 0) {
			soapMsg.removeAllAttachments();
		}
		Source src = soapMsg.getSOAPPart().getContent();
		JXTransformer transformer = getTransformer();
		DOMResult result = new DOMResult();
		transformer.transform(src, result);
		return (Document) result.getNode();
	}

	/**
	 * Buffers the whole serialized message, attachments included, in memory before returning a
	 * stream over it.
	 */
	public static InputStream convertSOAPMessageToInputStream(SOAPMessage soapMsg)
			throws SOAPException, IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		soapMsg.writeTo(outputStream);
		InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
		return is;
	}

	/**
	 * This method should be invoked whenever the http headers are not wrapper in oracle type, however you want to send the headers to service
	 * @param invContext null is not allowed.
	 */
	public static void addWrapperHeadersToContext(CloudInvocationContext invContext) {
		//add wrapper header for inbound request and inbound response.
		addWrapperInfoToContext(invContext, true, true);
		addWrapperInfoToContext(invContext, true, false);
	}
	/**
	 * An operation property named hasRequestWrapper or hasResponseWrapper forces the flag true,
	 * whatever its value; otherwise the integration WSDL's schemas decide. The header map is
	 * stored only when the flag is true, and it is null if no wrapper schema exists. The keys
	 * depend on isRequest, while isInbound only selects the schema.
	 */
	private static void addWrapperInfoToContext(CloudInvocationContext invContext, boolean isInbound, boolean isRequest){
		Definition iDef = invContext.getIntegrationWSDL();
		boolean hasWrapper = false;
		String hasWrapperKey = isRequest ? "hasRequestWrapper" : "hasResponseWrapper";
		String wrapperObjKey = isRequest ? "requestHeadersMap" : "responseHeadersMap";
		Map<String, String> opProps = invContext.getCloudOperationProperties();
		if(opProps != null && opProps.containsKey(hasWrapperKey)){
			hasWrapper = true;
		}
		else{
			hasWrapper = hasWrapperPresent(iDef, isInbound, isRequest);
		}
		invContext.setContextObject(hasWrapperKey, hasWrapper);
		if(hasWrapper){
			Map<String, List> headersMap = getHeadersMap(iDef, isInbound, isRequest);
			invContext.setContextObject(wrapperObjKey, headersMap);
		}
		
	}
	
	public static Map<String, List> getHeadersMap(Definition wsdlDef, boolean isInbound, boolean isRequest){
		Map<String, List> headersMap = null;
		Element documentElement = getWrapperSchemaElement(wsdlDef, isInbound, isRequest, false);
		if(documentElement == null)
			return headersMap;
 		headersMap = getHeaderValueMap(documentElement);
 		return headersMap;
	}

	public static boolean hasWrapperPresent(Definition wsdlDef,
			boolean isInbound,  boolean isRequest) {
		boolean hasWrapper = false;
		Element documentElement = getWrapperSchemaElement(wsdlDef, isInbound, isRequest, false);
		if(documentElement != null){
			hasWrapper = true;
		}
		return hasWrapper;
	}
	
	/**
	 * The namespace is the matching schema's targetNamespace, or null without one.
	 */
	public static String getWrapperNamespace(Definition wsdlDef, boolean isInbound, boolean isRequest, boolean isFault) {
		Element documentElement = getWrapperSchemaElement(wsdlDef, isInbound, isRequest, isFault);
		if (documentElement != null) {
			return documentElement.getAttribute("targetNamespace");
		}
		return null;
	}
	
	/**
	 * Six fixed names chosen by direction, kind and fault. getWrapperSchemaElement matches schemas
	 * whose targetNamespace ends with one of them.
	 */
	public static String getWrapperRootElement(boolean isInbound,  boolean isRequest, boolean isFault) {
		String wrapperElementName = null;
		if(isFault){
			wrapperElementName = isInbound ? "InboundSOAPFaultDocument" : "OutboundSOAPFaultDocument";
		}else{
			if (isRequest) {
				wrapperElementName = isInbound ? "InboundSOAPRequestDocument" : "OutboundSOAPRequestDocument";
			} else {
				wrapperElementName = isInbound ? "InboundSOAPResponseDocument" : "OutboundSOAPResponseDocument";
			}
		}
		return wrapperElementName;
	}
	
	/**
	 * Null when no wrapper schema supplies a non-empty namespace.
	 */
	public static QName getWrapperQName(Definition intWsdlDef, boolean isInbound, boolean isRequest, boolean isFault) {
		QName wrapperQName = null;
		String wrapperNS = getWrapperNamespace(intWsdlDef, isInbound, isRequest, isFault);
		String wrapperName= getWrapperRootElement(isInbound, isRequest, isFault);
		if(wrapperNS != null && !wrapperNS.isEmpty()){
			wrapperQName = new QName(wrapperNS, wrapperName);
		}
		return wrapperQName;
	}
	
	public static String getPayloadDirection(boolean isInbound,  boolean isRequest) {
		String payloadDirection = "";
		if(isRequest){
			payloadDirection = isInbound ? "incoming request" : "outbound request";
		}
		else{
			payloadDirection = isInbound ? "incoming response" : "outbound response";
		}
		return payloadDirection;
	}
	
	/**
	 * Scans the schemas in the WSDL's types section in order and returns the first whose
	 * targetNamespace starts with the fixed types prefix and ends with the wrapper root name, such
	 * as a namespace ending in InboundSOAPRequestDocument for an inbound request. Three schema
	 * representations are read. Returns null when nothing matches or the WSDL has no types.
	 */
	public static Element getWrapperSchemaElement(Definition wsdlDef, boolean isInbound, boolean isRequest, boolean isFault) {
		Element documentElement = null;
		String wrapperDocumentType= getWrapperRootElement(isInbound, isRequest, isFault);
		if (wsdlDef != null
					&& wsdlDef.getTypes() != null) {
				for (Object extensibilityElement : wsdlDef.getTypes().getExtensibilityElements()) {
					if (extensibilityElement instanceof SchemaImpl) {
						SchemaImpl schemaImpl = (SchemaImpl)extensibilityElement;
						documentElement = schemaImpl.getElement();
					}else if (extensibilityElement instanceof SchemaSchemaElement) {
						SchemaSchemaElement schemaElement = (SchemaSchemaElement)extensibilityElement;
						documentElement = schemaElement.getDOMElement();
					}else if (extensibilityElement instanceof UnknownExtensibilityElement) {					
                        UnknownExtensibilityElement unknownExtElem = (UnknownExtensibilityElement)extensibilityElement;
						documentElement = unknownExtElem.getElement();
					}
					if (documentElement != null
							&& documentElement.getAttribute("targetNamespace").startsWith(
									"http://xmlns.oracle.com/types/")
							&& documentElement.getAttribute("targetNamespace").endsWith(
									wrapperDocumentType)) {
						return documentElement;
					}
				}
				return null;
			}
		return documentElement;
	}

	/**
	 * Reads the wrapper schema's complex types named SOAPHeadersType, CustomSOAPHeadersType,
	 * HTTPHeadersType and CustomHTTPHeadersType, and lists the element declarations in each.
	 * Standard SOAP entries are plain local names taken from ref; custom SOAP entries are [local
	 * name, namespace]; standard HTTP entries are [name]; custom HTTP entries are [name,
	 * documentation text]. All four keys are always present, possibly with empty lists.
	 */
	public static Map<String,List> getHeaderValueMap(Element documentElement) {
		if(documentElement != null){
			Map<String, List> headerValuesMap = new HashMap<String, List>();
			List<String> standardSOAPHeaderNames = new LinkedList<String>(); 
			List<String []> customSOAPHeaderNames = new LinkedList<String []>();
			List<String []> standardHTTPHeaderNames = new LinkedList<String []>(); 
			List<String []> customHTTPHeaderNames = new LinkedList<String []>();
			boolean skipPrefix = false;
			// The schema prefix comes from the root element, or from its node name when the parser
			// gave no prefix. For example, xsd:schema gives xsd:, which builds xsd:complexType and
			// xsd:element. If no prefixed complexType exists, the unprefixed names are used
			// instead.
			String prefix = documentElement.getPrefix() != null ? documentElement.getPrefix().concat(":") : null;
			if(prefix == null && documentElement.getNodeName().contains(":")){
				prefix = documentElement.getNodeName().substring(0, documentElement.getNodeName().indexOf(":")+1);
			}
			if(prefix == null){
				prefix = "";
			}
			String complexTypeName = prefix.concat("complexType");
			NodeList complexTypeChildList = documentElement.getElementsByTagName(complexTypeName);
			NodeList complexTypeNoPrefixChildList = documentElement.getElementsByTagName("complexType");
			NodeList complexTypeList = complexTypeChildList.getLength() > 0 ? complexTypeChildList : complexTypeNoPrefixChildList;
			skipPrefix = complexTypeChildList.getLength()>0 ? false : true;
			for(int i=0;i<complexTypeList.getLength();i++){
				Node complexTypeNode = complexTypeList.item(i);
				if(complexTypeNode != null && complexTypeNode.getAttributes() != null && complexTypeNode.getAttributes().getNamedItem("name") != null){
					String complexTypeNodeName = complexTypeNode.getAttributes().getNamedItem("name").getNodeValue();
					String elementTag = skipPrefix ? "element" :  prefix.concat("element");
					NodeList subElementRefList = ((Element) complexTypeNode).getElementsByTagName(elementTag);
					for(int j=0;j<subElementRefList.getLength();j++){
						Element subElementRef = (Element) subElementRefList.item(j);
						if(complexTypeNodeName.equalsIgnoreCase("SOAPHeadersType")){
							standardSOAPHeaderNames.add(getElementAttributeValue(subElementRef, false));
						}else if(complexTypeNodeName.equalsIgnoreCase("CustomSOAPHeadersType")){
							String[] customSOAPHeaderArray = new String[] {getElementAttributeValue(subElementRef, false), getElementAttributeNamespace(subElementRef, documentElement)};
							customSOAPHeaderNames.add(customSOAPHeaderArray);
						}else if(complexTypeNodeName.equalsIgnoreCase("HTTPHeadersType")){
							String[] standardHTTPHeaderArray = new String[] {getElementAttributeValue(subElementRef, true)};
							standardHTTPHeaderNames.add(standardHTTPHeaderArray);
						}else if(complexTypeNodeName.equalsIgnoreCase("CustomHTTPHeadersType")){
							String[] customHTTPHeaderArray = new String[] {getElementAttributeValue(subElementRef, true),((skipPrefix) ? getHttpDescriptionValue(subElementRef, "")
                                      : getHttpDescriptionValue(subElementRef, prefix )) };
							customHTTPHeaderNames.add(customHTTPHeaderArray);
						}
					}
				}
			}
			headerValuesMap.put("SOAPHeaders", standardSOAPHeaderNames);
			headerValuesMap.put("CustomSOAPHeaders", customSOAPHeaderNames);
			headerValuesMap.put("HTTPHeaders", standardHTTPHeaderNames);
			headerValuesMap.put("CustomHTTPHeaders", customHTTPHeaderNames);
			return headerValuesMap;
		}
		return null;
	}

	/**
	 * description for HTTP Header
	 * @param element
	 * @param prefix
	 * @return
	 */
	private static String getHttpDescriptionValue(Element element, String prefix) {
		// Text of the first documentation descendant, or an empty string when there is none.
		String descriptionValue = "";
		String elementTag = prefix.concat("documentation");
		NodeList documentationNodeList = element.getElementsByTagName(elementTag);
		if(documentationNodeList.getLength() > 0){
			descriptionValue = ((Element) documentationNodeList.item(0)).getTextContent();
		}
		return descriptionValue;
	}

	/**
	 * 
	 * @param element
	 * @param isHttpHeader
	 * @return the "name" attribute for HTTP headers, else the local part of the "ref" attribute
	 */
	private static String getElementAttributeValue(Element element, boolean isHttpHeader) {
		// For SOAP headers, ref="tns:Foo" gives Foo; HTTP headers use the name attribute
		// unchanged.
		String attributeName = isHttpHeader ? "name" : "ref";
		String elementValue = element.getAttribute(attributeName);
		
		if(!isHttpHeader && elementValue != null && elementValue.contains(":")){
			elementValue = elementValue.substring(elementValue.indexOf(":")+1);
		}
		return elementValue;
	}

	/**
	 * Resolves the ref prefix to a namespace through the xmlns attribute on the element, then on
	 * the schema root. DOM returns an empty string for a missing attribute, hence the emptiness
	 * check. A ref without a prefix gives an empty string.
	 */
	private static String getElementAttributeNamespace(Element element,
			Element documentElement) {
		String elementNS = "";
		String elementValue = element.getAttribute("ref");
		if(elementValue != null && elementValue.contains(":")){
			String valuePrefix = elementValue.substring(0, elementValue.indexOf(":"));
			String prefixAttrName = "xmlns:"+valuePrefix;
			elementNS = element.getAttribute(prefixAttrName);
			if(elementNS == null || elementNS.isEmpty()){
				elementNS = documentElement.getAttribute(prefixAttrName);
			}
		}
		return elementNS;
	}
	
	/**
	 * True when the SDK version in the connection properties supports claim-check attachment
	 * handling.
	 */
	public static boolean isClaimCheckFeatureEnabled(CloudInvocationContext context){
		CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
		if(feature.supported(CloudAdapterSdkFeatureType.CLAIM_CHECK_FOR_ATTACHMENT_HANDLING,CloudAdapterUtil.getSDKVersion(context))){
			return true;
		}
		return false;
	}
	
    /**
     * A null context gives false before any version is read.
     */
    public static boolean isXsiNillableFeatureEnabled(CloudInvocationContext context) {
        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
        if(context!=null && feature.supported(CloudAdapterSdkFeatureType.XSI_NILLABLE_SUPPORT, CloudAdapterUtil.getSDKVersion(context))){
            return true;
        }
        return false;
    }

	/**
	 * Nothing is serialized unless the logging service exists and DEBUG is enabled.
	 */
	public static void printSoapMessage(SOAPMessage soapMessage, CloudInvocationContext context, String comment) {
		CloudAdapterLoggingService loggingService = context.getLoggingService();
		if(loggingService != null && loggingService.isLevel(CloudAdapterLoggingService.Level.DEBUG)){
			try {
				printStatement(loggingService, "*****************"+ comment +" - Start*****************");
				logSOAPMessage(soapMessage, loggingService);
				printStatement(loggingService, "*****************"+ comment +" - End*****************");
			} catch (Exception e) {
				printStatement(loggingService, "Unable to printSoapMessage: " + e.getMessage());
				CommonUtils.logExceptionStack(Level.FINE, e);
			}
		}
	}

	/**
	 * @param message
	 * @param logger
	 */
	public static void logSOAPMessage(SOAPMessage message, CloudAdapterLoggingService logger) {
		// Serializes the whole message, attachments included, and decodes the bytes with the
		// platform default charset for the log.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			message.writeTo(baos);
			logger.logDebug(baos.toString());
		} catch (SOAPException e) {
			logger.logDebug("Error logging SOAP message", e);
		} catch (IOException e) {
			logger.logDebug("Error logging SOAP message", e);			
		}
	}

	public static void printCloudMessage(CloudMessage cloudMessage, CloudInvocationContext context, String comment) {
		CloudAdapterLoggingService loggingService = context.getLoggingService();
		if(loggingService != null && loggingService.isLevel(CloudAdapterLoggingService.Level.DEBUG)){
			try {
				if(cloudMessage == null){
					printStatement(loggingService, comment+ " CloudMessage is null");
				}else{
					printStatement(loggingService, "*****************"+ comment +" - Start*****************");
					printHeaders(loggingService, cloudMessage.getHeaders());
					printStatement(loggingService, getDomAsString(cloudMessage.getMessagePayloadAsDocument(), "UTF-8", true));
					printStatement(loggingService, "*****************"+ comment +" - End*****************");
				}
			} catch (Exception e) {
				printStatement(loggingService, "Unable to printCloudMessage: " + e.getMessage());
				CommonUtils.logExceptionStack(Level.FINE, e);
			}
		}
	}

	/**
	 * Renders APPLICATION headers as XML-like text, with attributes as name=value without quotes
	 * and children rendered recursively before the value. PROTOCOL headers become name : value,
	 * one entry per line. Nothing is escaped. For example, a STRING header token with value abc
	 * gives <token>abc</token>.
	 */
	public static String getCloudMessageHeadersAsString(List<MessageHeader> messageHeaderList) {
		StringBuilder sb = new StringBuilder();
		for(MessageHeader messageHeader: messageHeaderList){
			if(!CommonUtils.isNull(sb.toString())){
				sb = sb.append("\n");
			}
			if(messageHeader.getTarget().equals(MessageHeader.TARGET.APPLICATION)){
				if(messageHeader.getValueType().equals(MessageType.XML)){
					sb = sb.append("<").append(messageHeader.getHeaderName());
					for(HeaderAttribute msgHeaderAttribute :  messageHeader.getHeaderAttributes()){
						sb = sb.append(" ").append(msgHeaderAttribute.getName()).append("=").append(msgHeaderAttribute.getValue());
					}
					sb = sb.append(">");
					if(messageHeader.getChildren()!=null && messageHeader.getChildren().size() > 0)
						sb = sb.append(getCloudMessageHeadersAsString(messageHeader.getChildren()));
					if(messageHeader.getValue() != null && !messageHeader.getValue().toString().trim().isEmpty())
						sb = sb.append(messageHeader.getValue());
					sb = sb.append("</").append(messageHeader.getHeaderName()).append(">");
				}else if(messageHeader.getValueType().equals(MessageType.STRING)){
					sb = sb.append("<").append(messageHeader.getHeaderName());
					for(HeaderAttribute msgHeaderAttribute :  messageHeader.getHeaderAttributes()){
						sb = sb.append(" ").append(msgHeaderAttribute.getName()).append("=").append(msgHeaderAttribute.getValue());
					}
					sb = sb.append(">");
					if(messageHeader.getValue() != null && !messageHeader.getValue().toString().trim().isEmpty())
						sb = sb.append(messageHeader.getValue());
					sb = sb.append("</").append(messageHeader.getHeaderName()).append(">");
				}
			}else if(messageHeader.getTarget().equals(MessageHeader.TARGET.PROTOCOL)){
				sb = sb.append(messageHeader.getHeaderName()).append(" : ").append(messageHeader.getValue());
			}					
		}
		return sb.toString();
	}
	
	
	/**
	 * Children are printed for XML headers and for STRING headers with a blank value, which is how
	 * wrapper parsing leaves parents that hold only child elements.
	 */
	private static void printHeaders(CloudAdapterLoggingService loggingService, List<MessageHeader> messageHeaderList) {
		for(MessageHeader messageHeader: messageHeaderList){
			if(messageHeader.getTarget().equals(MessageHeader.TARGET.APPLICATION)){
				printStatement(loggingService, messageHeader.getQualifiedName()+" ["+messageHeader.getValueType() + "] - " + messageHeader.getValue());
				for(HeaderAttribute msgHeaderAttribute :  messageHeader.getHeaderAttributes()){
					printStatement(loggingService, " [" + msgHeaderAttribute.getName() + " - " +msgHeaderAttribute.getValue() + "]");
				}
				if(messageHeader.getValueType().equals(MessageType.XML) || (messageHeader.getValueType().equals(MessageType.STRING) && messageHeader.getValue().toString().trim().isEmpty())){
					printHeaders(loggingService, messageHeader.getChildren());					
				}
			}else if(messageHeader.getTarget().equals(MessageHeader.TARGET.PROTOCOL)){
				printStatement(loggingService, messageHeader.getHeaderName()+" ["+messageHeader.getValueType() + "] - " + messageHeader.getValue());
			}					
		}
	}

	/**
	 * Logs only at DEBUG, and not at all when loggingService is null.
	 */
	private static void printStatement(
			CloudAdapterLoggingService loggingService, String msg) {
		if(loggingService != null && loggingService.isLevel(CloudAdapterLoggingService.Level.DEBUG)){
			loggingService.logDebug(msg);
		}
	}

	/**
	 * Builds a SOAP 1.1 envelope with the payload document in its body; a missing or empty payload
	 * gives an empty body. saveChanges brings the message's MIME headers up to date before it is
	 * returned.
	 */
	public static SOAPMessage createSOAPMessage(CloudMessage cloudMessage)
			throws CloudInvocationException, SOAPException {
		MessageFactory soap11MsgFactory = MessageFactory
				.newInstance("SOAP 1.1 Protocol");
		SOAPMessage soapMessage = soap11MsgFactory.createMessage();
		SOAPBody soapBody = soapMessage.getSOAPBody();
		Document document = cloudMessage.getMessagePayloadAsDocument();
		if(document != null && document.getDocumentElement() != null){
			// SAAJ moves the document's root into the body, so a copy keeps the message's payload
			soapBody.addDocument((Document) document.cloneNode(true));		
		}
		soapMessage.saveChanges();
		return soapMessage;
	}
	
	/**
	 * Same as createSOAPMessage, but for a SOAP 1.2 envelope.
	 */
	public static SOAPMessage createSOAP12Message(CloudMessage cloudMessage)
			throws CloudInvocationException, SOAPException {
		MessageFactory soap12MsgFactory = MessageFactory
				.newInstance("SOAP 1.2 Protocol");
		SOAPMessage soapMessage = soap12MsgFactory.createMessage();
		SOAPBody soapBody = soapMessage.getSOAPBody();
		Document document = cloudMessage.getMessagePayloadAsDocument();
		if(document != null && document.getDocumentElement() != null){
			// SAAJ moves the document's root into the body, so a copy keeps the message's payload
			soapBody.addDocument((Document) document.cloneNode(true));		
		}
		soapMessage.saveChanges();
		return soapMessage;
	}
	
	/**
	 * The attachment ID is the content ID, or the part name when there is none. The part name and
	 * the HTML field name are also kept as properties. The input stream is handed over without
	 * being read.
	 */
	public static oracle.tip.adapter.api.record.Attachment getApiAttachmentForCloudAttachment(
			Attachment cloudAttachment) throws Exception {
		oracle.tip.adapter.api.record.Attachment attachment = new oracle.tip.adapter.fw.record.AttachmentImpl();
		
		if(cloudAttachment.getContentID() != null) {
			attachment.setID(cloudAttachment.getContentID());
		} else {
			attachment.setID(cloudAttachment.getPartName());
		}
		attachment.setContentType(cloudAttachment.getContentType());
		attachment.setEncoding(cloudAttachment.getTransferEncoding());
		attachment.setContentDisposition(cloudAttachment.getContentDisposition());
		attachment.setContentDescription(cloudAttachment.getContentDescription());
		attachment.setAttachment(cloudAttachment.getInputStream());
		attachment.setProperty("att.partName", cloudAttachment.getPartName());
		attachment.setProperty("fileInputHtmlFieldName", cloudAttachment.getProperty("fileInputHtmlFieldName"));
		return attachment;
	}
	
	/**
	 * Any failure, such as missing endpoint properties, counts as recording disabled.
	 */
	public static boolean isLitmusRecordingEnabled(CloudInvocationContext context){
			// check if litmus flag is true
		try{
			@SuppressWarnings("unchecked")
			Map<String, String> endpointProperties = (Map<String, String>) context.getContextObject("endpointProperties");
			String limusFlagString = endpointProperties.get("flow.isLitmusEnabled");
			String flowName =endpointProperties.get("flow.name");
			context.getLoggingService().logDebug("Litmus flag for the flow "+flowName+"  :  "+limusFlagString);
			return Boolean.parseBoolean(limusFlagString);
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * A playback run is recognized by the _ORCL_LTPB suffix on the flow name, as in
	 * Orders_ORCL_LTPB. Errors count as no playback.
	 */
	public static boolean isLitmusPlayback(CloudInvocationContext context){
		try{
			@SuppressWarnings("unchecked")
			Map<String, String> endpointProperties = (Map<String, String>) context.getContextObject("endpointProperties");
			String flowName =endpointProperties.get("flow.name");
			boolean playbackFlag = flowName != null && flowName.endsWith("_ORCL_LTPB");
			return playbackFlag;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * A recorded RemoteApplicationException is rethrown as the call's outcome and a recorded
	 * CloudMessage is returned. Anything else, including having no recording, gives null.
	 */
	public static CloudMessage replayRecordedMessage(CloudInvocationContext context) throws RemoteApplicationException, CloudInvocationException {
		Object respObj = readResponsePayload(context);
		if(respObj instanceof RemoteApplicationException){
		  throw ((RemoteApplicationException)respObj);
		}
		if(respObj instanceof CloudMessage ){
			return (CloudMessage)respObj;
		}
		else{
			return null;
		}
	}

	/**
	 * Stores the response as the enriched XML from getEnrichedResponse under the current flow id;
	 * a null response is marked as an async flow. The manager is found by reflection and its
	 * recordPayload(flowName, version, map) is called. Every Throwable raised in that step is
	 * logged and not rethrown.
	 */
	public static void recordResponsePayload(CloudInvocationContext context,	Object respObj, EndpointType endpointType) {
		@SuppressWarnings("unchecked")
		Map<String, String> endpointProperties = (Map<String, String>) context.getContextObject("endpointProperties");
		String flowName =endpointProperties.get("flow.name");
		String flowCompleteVersion =endpointProperties.get("flow.complete.version");
		String sourceName = endpointProperties.get("source.name");
		String operation = context.getTargetOperationName();
		context.getLoggingService().logDebug("Recording payload for flow "+flowName+" and Endpoint "+sourceName);
		try{
			//get the flow id from the DMS execution context
			ExecutionContext ec = ExecutionContext.get();
			String flowID = ec.getValue("oracle.soa.tracking.FlowId");
			String enrichedResponse = getEnrichedResponse(respObj, endpointType);
			String isAsync = (respObj != null)? "false":"true" ;
			Map recordDataMap = new HashMap();
			recordDataMap.put("payload", enrichedResponse);
			recordDataMap.put("testCaseName", flowID);
			recordDataMap.put("isAsyncFlow", isAsync);
			recordDataMap.put("operation", operation);
			recordDataMap.put("activityName", "invoke");
			recordDataMap.put("serviceOrReferenceName", sourceName);
			recordDataMap.put("location", "adapter");
			recordDataMap.put("type", "invoke_response");
			recordDataMap.put("partName", "");
			recordDataMap.put("nameSpace", "");
			recordDataMap.put("msgContextName", "");
			recordDataMap.put("elementName", "");
			recordDataMap.put("actionId", "");
			recordDataMap.put("varName", "");
			recordDataMap.put("primaryTrackingField", "");
			Object litmusManagerObj = getLitmusManagerClassObj();
			Method recordPaylodMethod = litmusManagerObj.getClass().getMethod("recordPayload",String.class,String.class,Map.class);
			recordPaylodMethod.invoke(litmusManagerObj, flowName,flowCompleteVersion,recordDataMap);
		}catch(Exception e){
			context.getLoggingService().logError("Unable to record litmus payload for flow name "+flowName+" , service : "+sourceName+" operation : "+operation,e);
		}
		catch(Throwable t){
			context.getLoggingService().logError("Unable to record litmus payload for flow name "+flowName+" , service : "+sourceName+" operation : "+operation,t);
		}
	}

	public static Object readResponsePayload(CloudInvocationContext context) throws CloudInvocationException{
		@SuppressWarnings("unchecked")
		Map<String, String> endpointProperties = (Map<String, String>) context.getContextObject("endpointProperties");
		String flowName =endpointProperties.get("flow.name");
		String sourceName = endpointProperties.get("source.name");
		String operation = context.getTargetOperationName();
		Definition def = context.getIntegrationWSDL(); 		
		String uri = def.getDocumentBaseURI();
		// The resources directory is the WSDL base URI cut just after "resources". For example,
		// .../app/resources/wsdl/x.wsdl gives .../app/resources, and the file read is
		// .../app/resources/recordings/ followed by the running test name.
		String resourceDirPath = uri.substring(0, uri.indexOf("resources")+"resources".length());
		CloudAdapterLoggingService loggingService = context.getLoggingService();
		String testName = null;
		String fieldName="Key";
		String value="EndpointType";
		try {
			testName = getRunningLitmusTest(context);
		} catch (CloudInvocationException e) {
			loggingService.logError("Not able to get running test name for flow :"+flowName+" , service : "+sourceName+" operation : "+operation+"  "+e.getMessage());
			throw createRemoteApplicationException(e);
		}
		String payloadXMLPath = resourceDirPath+File.separator+RECORDINGS_FOLDER+File.separator+testName;
		InputStream is = null;
		LocationResolver resolver = (LocationResolver) context.getContextObject("locationResolver");
		if (resolver != null) {
			is = resolver.resolveLocationToInputStream(payloadXMLPath);
			if (is != null) {
				try{
					Document doc = parseDocument(new InputSource(is));
					XPath xPath = XPathFactory.newInstance().newXPath();
					// Selects the content of the emulate message whose wireActions entry matches
					// this flow/source pair and operation. The following expressions read that
					// content's MetaData field with Key EndpointType and its Response text.
					XPathExpression expr=xPath.compile("//*[local-name()='wireActions'][@*[local-name() = 'wireSource' and .='"+flowName+"/"+sourceName+"'] and @*[local-name() = 'operation' and .='"+operation+"']]/*[local-name()='emulate']/*[local-name()='message']/*[local-name()='part']/*[local-name()='content']/*");
					Node node = (Node)expr.evaluate(doc, XPathConstants.NODE);
					//fetch the endpoint type
					expr = xPath.compile("*[local-name()='MetaData']/*[local-name()='Field'][@*[local-name() = '"+fieldName+"' and .='"+value+"']]/@*[local-name()='Value']");
					String endpointType = (String)expr.evaluate(node, XPathConstants.STRING);
					Node node2 = null;
					expr = xPath.compile("*[local-name()='Response']/text()");
					String respObjStr = (String)expr.evaluate(node, XPathConstants.STRING);
					// An entry with no Response text stands for a recording with no response
					// object, so null is returned.
					if(endpointType!= null && (respObjStr == null || respObjStr.isEmpty())){
						return null;
					}
					Object respObj = deserializefromString(respObjStr);
					// getEnrichedResponse stored SOAP payloads as a Document; the document element
					// is restored here so callers see an Element again.
					if (EndpointType.SOAP.toString().equalsIgnoreCase(endpointType)) {
						if (respObj instanceof CloudMessage) {
							CloudMessage cldMSg = (CloudMessage) respObj;
							if (cldMSg.getPayloadMessageType() == MessageType.XML
									&& cldMSg.getMessagePayload() != null
									&& cldMSg.getMessagePayload() instanceof Document) {
								cldMSg.setMessagePayload(((Document) cldMSg
										.getMessagePayload()).getDocumentElement());
							}
						}
					}
					return respObj;
				}catch(Exception e){
					loggingService.logError("Not able to get litmus replay payload for flow :"+flowName+" , service : "+sourceName+" operation : "+operation+" "+e.getMessage());
					throw createRemoteApplicationException(e);
				}
			}
			else{
				// A missing recording file is only logged, and the method returns null.
				loggingService.logError("Litmus recording file corresponding to  flow :"+flowName+" , service : "+sourceName+" operation : "+operation+" is not present");
			}
		}
		return null;
	}

	/**
	 * If the empty message cannot be created, that creation error is returned in place of the
	 * RemoteApplicationException.
	 */
	private static CloudInvocationException createRemoteApplicationException(Exception e) {
		try {
			CloudMessageFactory factory = CloudMessageFactory.newInstance();
			CloudMessage emptyMsg = factory.createCloudMessage(MessageType.XML);
			return new RemoteApplicationException(emptyMsg, e.getLocalizedMessage(), false);
		} catch (CloudInvocationException re){
			//Not able to create RemoteApplicationException
			return re;
		}
	}

	/**
	 * Produces an AdapterResponse element with a MetaData list of Key/Value fields and a Response
	 * text node holding the Base64 Java-serialized response. For SOAP, an Element payload is
	 * replaced on the response object itself by a Document copy before serializing. For REST, the
	 * payload message type is added as metadata.
	 */
	public static String getEnrichedResponse(Object respObj, EndpointType endpointType) throws Exception {
		Document doc = createNewDocument();
		Element rootElement = doc.createElement("AdapterResponse");
	    doc.appendChild(rootElement);
	    Element metadata = doc.createElement("MetaData");
	    rootElement.appendChild(metadata);
	    Element response = doc.createElement("Response");
	    rootElement.appendChild(response);
	    addMetaDataField(doc, metadata,"EndpointType",endpointType.toString());
	    if (EndpointType.SOAP == endpointType) {
			if (respObj instanceof CloudMessage && ((CloudMessage)respObj).getPayloadMessageType() ==
						MessageType.XML && ((CloudMessage)respObj).getMessagePayload() != null && ((CloudMessage)respObj).getMessagePayload() instanceof Element) {
					Document tempDoc = getDocument(
							(Node) ((CloudMessage) respObj).getMessagePayload(),
							true);
					((CloudMessage) respObj).setMessagePayload(tempDoc);
			}
		} else {
			if (respObj instanceof RESTCloudMessage) {
				RESTCloudMessage restcldMsg = (RESTCloudMessage) respObj;
				addMetaDataField(doc, metadata, "MessageType", restcldMsg
						.getPayloadMessageType().name());
			}
		}
	    if(respObj != null){
	    	// respObj must be Serializable; a null response leaves Response empty.
	    	response.appendChild(doc.createTextNode(serializeToString((Serializable)respObj)));
	    }

	    String enrichedRespStr = printXML(doc);
	    // Drops the first line, the XML declaration written by printXML.
	    enrichedRespStr = enrichedRespStr.substring(enrichedRespStr.indexOf('\n')+1);
	    return enrichedRespStr;
	    
	}

	private static void addMetaDataField(Document doc, Element metaData,
			String name, String value) {
		Element field = doc.createElement("Field");
		metaData.appendChild(field);
		Attr atrKey = doc.createAttribute("Key");
		atrKey.setValue(name);
		field.setAttributeNode(atrKey);
		Attr atrValue = doc.createAttribute("Value");
		atrValue.setValue(value);
		field.setAttributeNode(atrValue);		
	}
	
	/**
	 * Java serialization encoded as Base64; deserializefromString reverses it.
	 */
	public static  String serializeToString(Serializable o) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream( baos );
	    oos.writeObject( o );
	    try{
	    	oos.close();
	    }catch(Exception e){
	    	
	    }
	    return DatatypeConverter.printBase64Binary(baos.toByteArray());
	  }

	  public static Object deserializefromString( String s ) throws IOException , ClassNotFoundException {
	    byte [] data = DatatypeConverter.parseBase64Binary( s );
	    ObjectInputStream ois = new ObjectInputStream( 
	                                    new ByteArrayInputStream(  data ) );
	    Object o  = ois.readObject();
	    try{
	    	ois.close();
	    }catch(Exception e){
	    	
	    }
	    return o;
	  }
	  
	  /**
	   * Meant for playback flows. The _ORCL_LTPB suffix is cut to get the base flow name
	   * (Orders_ORCL_LTPB gives Orders), and the manager's readRunningTest(name, version) supplies
	   * the test name. Reflection failures become a CloudInvocationException with the
	   * litmus-replay error detail.
	   */
	  public static String getRunningLitmusTest(CloudInvocationContext context) throws CloudInvocationException{
		@SuppressWarnings("unchecked")
		Map<String, String> endpointProperties = (Map<String, String>) context.getContextObject("endpointProperties");
		String flowName =endpointProperties.get("flow.name");
		String orgFlowName =flowName.substring(0,flowName.indexOf("_ORCL_LTPB"));
		String flowcompleteVersion =endpointProperties.get("flow.complete.version");
		Object litmusManagerObj = getLitmusManagerClassObj();
		Method readRunningTestMethod=null;
		String runningLitmusTest = null;
		try {
			readRunningTestMethod = litmusManagerObj.getClass().getMethod("readRunningTest",
					String.class,String.class);
			runningLitmusTest =  (String)readRunningTestMethod.invoke(litmusManagerObj,orgFlowName,flowcompleteVersion);
			return runningLitmusTest;
		} catch (Exception e) {
			CloudInvocationException invExcept = new CloudInvocationException(e.getLocalizedMessage(),e);
			CloudAdapterUtil.setErrorDetailForException(invExcept, CloudAdapterErrorCode.ERR_LITMUS_REPLAY, flowName,CloudAdapterUtil.class.getName(),"getRunningLitmusTest");
			throw invExcept;
		}
	}

	/**
	 * Loads the litmus manager factory class by name and calls its static getLitmusManager. Any
	 * failure, including the class being absent, becomes a CloudInvocationException.
	 */
	private static Object getLitmusManagerClassObj() throws CloudInvocationException {
		Class clazz;
		Object litmusManagerObj = null;
		try {
			clazz = Class.forName("com.oracle.ics.abstraction.api.flow.orchestration.litmus.ICSLitmusManagerFactory");
            Method method = clazz.getDeclaredMethod("getLitmusManager");
            litmusManagerObj = method.invoke(null, null);
		} catch (Exception e) {
			throw new CloudInvocationException(e);
		}
		return litmusManagerObj;
	} 


	/**
	 * Get HTML field name from MIME body part
	 *
	 *
	 * @param part MimeBodyPart of the attachment
	 * @return String html field name to associate with attachment
	 */
	public static String getHTMLFieldNameFromBodyPart(MimeBodyPart part)
			throws MessagingException {
		String paramName = null;
		// To keep extracting the name param value
		String raw =
				part.getHeader("Content-Disposition")[0];
		HeaderTokenizer ht =
				new HeaderTokenizer(raw, ";", false);

		// Tokenizes the first Content-Disposition header with semicolon delimiters and returns the
		// token that follows one whose value is exactly name=. If several match, the last one
		// wins; null when none matches.
		while (ht.peek().getType() != HeaderTokenizer.Token.EOF) {
			String attr = null;
			HeaderTokenizer.Token token = ht.next();
			attr = token.getValue();
			if (attr.equals("name=")) {
				paramName = ht.next().getValue();

			}
		}
		return paramName;
	}
	
	
	
	/**
	 * Message fragments that hasRetriableExceptionMessageInHierarchy looks for anywhere in a cause
	 * chain.
	 */
	private static final String[] RETRIABLE_EXCEPTIONS = new String[] { 
	    "LoginServerNotAvailableException"
	};

    public static final Set<String> RETRIABLE_EXCEPTION_LIST =
        new HashSet<String>(Arrays.asList(RETRIABLE_EXCEPTIONS));

	/**
	 * Return true if the Throwable
	 * exception is an instance of IOException
	 * 
	 * @param t
	 *            - Throwable to test
	 * @return - true if Throwable or its root cause is an instance of
	 *         IOException
	 */
	public static boolean isRetriable(Throwable t) {
		// An IOException at the top or as the root cause counts as retriable; other exceptions,
		// and null, do not.
		if (t != null) {
			if (t instanceof IOException) {
				return true;
			}
			// could be wrapped in a RemoteApplicationException or
			// CloudInvocationException
			Throwable rootCause = CommonUtils.getRootCause(t);
			if (rootCause instanceof IOException) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Nothing is added when the suite parent context is empty. For the exact HTTP header name
	 * tested below, the value goes out as an HTTP header. Any other name produces a SOAP
	 * ReferenceParameters header holding the value in a single child, and headerName itself is not
	 * used.
	 */
	public static void addPropagationContextHeader(CloudMessage message,
			String headerName) {
		String headerValue = SuiteUtilInvoker
				.getSuiteParentContextCorrelationProperties();

		if (headerValue != null && headerValue.length() > 0) {
			if (headerName
					.equals("X-Oracle-IntegrationSuite-Parent-Ctx")) {
				message.addMessageHeader(buildHeader(headerName, headerValue));
			} else {
				// This needs to be added as SOAP header
				QName qBuilder = new QName(
						CloudAdapterUtil.TRACKING_NS,
						CloudAdapterUtil.TRACKING_INTEGRATION_SUITE_PARENT_CTX,
						CloudAdapterUtil.INSTRA_PREFIX);

				QName root = new QName(CloudAdapterUtil.TRACKING_NS,
						CloudAdapterUtil.REFERENCE_PARAMETERS,
						CloudAdapterUtil.INSTRA_PREFIX);

				// Create root headers

				SOAPHeaderBuilder builder = new SOAPHeaderBuilder(root, false,
						null);

				MessageHeader child = builder.createHeader(qBuilder, headerValue);

				builder.addChild(child);
				message.addMessageHeader(builder.build());
			}
		}
	}

	/**
	 * Creates the property map when it is missing and flags tracking propagation with the string
	 * "true".
	 */
	public static void setPropagationProperties(CloudMessage cloudRequestMessage) {
		if (cloudRequestMessage.getMessageProperties() == null) {
			cloudRequestMessage.setProperties(new HashMap<String, String>());
		}
		cloudRequestMessage.getMessageProperties().put(
				"tracking.propagation.header",
				"true");
	}

	/**
	 * 
	 * @param cloudRequestMessage
	 * @param length length of the message that will be sent.  If you have ChunkedInputStream
	 * this should be from the source.
	 */
	public static void setMessageLengthProperty(CloudMessage cloudRequestMessage, long length) {
		// Read back by getMessageLength; the property map is created when the message has none.
		_soaLogger.log(Level.FINE, "CloudAdapterUtil.setMessageLengthProperty called with [" + length + "]");
		if (cloudRequestMessage.getMessageProperties() == null) {
			cloudRequestMessage.setProperties(new HashMap<String, String>());
		}
		cloudRequestMessage.getMessageProperties().put("tracking.nativeMessageSize", String.valueOf(length));
	}

	/**
	 * @param cloudRequestMessage
	 */
	public static boolean isMessageLengthPropertySet(CloudMessage cloudRequestMessage) {
		Map<String, String> messageProperties = cloudRequestMessage.getMessageProperties();
		if (messageProperties != null && messageProperties.containsKey("tracking.nativeMessageSize.set")) {
			_soaLogger.log(Level.FINE, "CloudAdapterUtil.isMessageLengthPropertySet returning true");
			return true;
		}
		_soaLogger.log(Level.FINE, "CloudAdapterUtil.isMessageLengthPropertySet returning false");
		return false;
	}

	/**
	 * 
	 * @param messageProperties
	 * @return -1L if value not present otherwise value
	 */
	public static long getMessageLength(Map<String, String> messageProperties) {
		// A missing key, a null map or a value that is not a long all give -1: "1024" gives 1024,
		// and "abc" gives -1.
		if (messageProperties != null && messageProperties.containsKey("tracking.nativeMessageSize")) {
			String lengthAsString = messageProperties.get("tracking.nativeMessageSize");
			try {
				return Long.parseLong(lengthAsString);
			} catch (Exception e) {
				_soaLogger.log(Level.FINE, "CloudAdapterUtil.getMessageLength unable to parse [" + lengthAsString + "]");
				return -1L;
			}
		}
		return -1L;
	}
	
	/**
	 * Entries may be plain names (SOAP lists) or String[] with the name first (HTTP lists). The
	 * configured spelling is returned, so content-type matched against Content-Type yields
	 * Content-Type. Returns null when nothing matches.
	 */
	public static String verifyHeaderNameToAddToWrapper(List headersList, String headerName) {
		String configuredHeaderName = null;
		if(headersList != null && !headersList.isEmpty()){
			for (Object headerValueFromList : headersList) {
				configuredHeaderName = null;
				if (headerValueFromList instanceof String) {
					configuredHeaderName = (String) headerValueFromList;
				} else if (headerValueFromList instanceof String[]) {
					configuredHeaderName = ((String[]) headerValueFromList)[0];
				}
				if (headerName.equalsIgnoreCase(configuredHeaderName)) {
					return configuredHeaderName;
				}
			}
		}
        return null;
	}
	
	/**
	 * Each header is renamed to the spelling configured in the standard list, else in the custom
	 * list, else kept as received, and all its values are added.
	 */
	public static void addResponseHTTPHeadersToCloudMessage(Map responseHeaders, CloudMessage cloudMessage, List standardHeaders, List customHeaders) {
		if(responseHeaders != null && responseHeaders.size() > 0){
			for (Object responseHeaderKey : responseHeaders.keySet()) {
				String headerName = (String)responseHeaderKey;
				// the HTTP client lists the status line under a null name; it is no header
				if(headerName == null) continue;
				String msgHeaderName = verifyHeaderNameToAddToWrapper(standardHeaders, headerName);
				if(msgHeaderName == null){
					msgHeaderName = verifyHeaderNameToAddToWrapper(customHeaders, headerName);
				}
				HTTPHeaderBuilder httpHeaderBuilder = new HTTPHeaderBuilder();
				List<String> headerValues = (List<String>) responseHeaders.get(headerName);
				for (String headerValue : headerValues) {
					httpHeaderBuilder.addValue(headerValue);
				}
				if(msgHeaderName!= null){
					httpHeaderBuilder.setName(msgHeaderName);
				}else{
					httpHeaderBuilder.setName(headerName);
				}
				cloudMessage.addMessageHeader(httpHeaderBuilder.build());
			}
		}
	}
	
	/**
	 * Jersey variant of the same mapping; every header value must be a String.
	 */
	public static void addResponseHTTPHeadersToCloudMessageJersey2(MultivaluedMap<String, Object> responseHeaders, CloudMessage cloudMessage, List standardHeaders, List customHeaders) {
		if(responseHeaders != null && responseHeaders.size() > 0){
			for (Object responseHeaderKey : responseHeaders.keySet()) {
				String headerName = (String)responseHeaderKey;
				String msgHeaderName = verifyHeaderNameToAddToWrapper(standardHeaders, headerName);
				if(msgHeaderName == null){
					msgHeaderName = verifyHeaderNameToAddToWrapper(customHeaders, headerName);
				}
				HTTPHeaderBuilder httpHeaderBuilder = new HTTPHeaderBuilder();
				List<Object> headerValues = responseHeaders.get(headerName);
				for (Object headerValue : headerValues) {
					httpHeaderBuilder.addValue((String)headerValue);
				}
				if(msgHeaderName!= null){
					httpHeaderBuilder.setName(msgHeaderName);
				}else{
					httpHeaderBuilder.setName(headerName);
				}
				cloudMessage.addMessageHeader(httpHeaderBuilder.build());
			}
		}
	}
	
	public static MessageHeader buildHeader(String headerName, String headerValue) {
		HTTPHeaderBuilder headerBuilder = new HTTPHeaderBuilder();
		headerBuilder.setName(headerName);
		headerBuilder.addValue(headerValue);
		return headerBuilder.build();
	}
	
	/**
	 * One line per header in the form name: v1,v2. Each value of a header not on the request
	 * whitelist is replaced by asterisks, so a header with two values prints two masks.
	 */
	public static String getHTTPHeadersAsString(Map<String, List<String>> httpHeaders) {
		if (httpHeaders != null && httpHeaders.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String key : httpHeaders.keySet()) {
				List<String> values = httpHeaders.get(key);
				String delim = " ";
				sb.append(key + ":");
				for (String value : values) {
					sb.append(delim);
					if(isSensitiveRequestHeader(key)){
						sb.append("**********");
					}else{
						sb.append(value);
					}
					delim = ",";	
				}
				sb.append("\n");
			}
			return sb.toString();
		}
		return null;
		}
	
	/**
	 * Authorization and password are shown masked, and any other header not on the response
	 * whitelist is left out entirely. APPLICATION headers are keyed by their local name.
	 */
	public static String getMessageHeadersAsString(List<MessageHeader> messageHeaderList) {
		StringBuilder sb = new StringBuilder();
		for(MessageHeader messageHeader: messageHeaderList){
			String key = null;
			if(messageHeader.getTarget().equals(MessageHeader.TARGET.APPLICATION)){
				key = messageHeader.getQualifiedName().getLocalPart();
			}else if(messageHeader.getTarget().equals(MessageHeader.TARGET.PROTOCOL)){
				key = messageHeader.getHeaderName();
			}
			if(key != null){
				if ((key.equalsIgnoreCase("Authorization") || key.equalsIgnoreCase("password"))) {
					sb.append(key).append(":").append("**********").append("\n");
				} else {
					if(!isSensitiveResponseHeader(key)){
						sb.append(key).append(":").append(messageHeader.getValue().toString()).append("\n");
					}
				}
			}
		}
		return sb.toString();
	}
		
	/**
	 * Upper-cases the name and treats anything not on the whitelist as sensitive.
	 */
	public static boolean isSensitiveRequestHeader(String header) {
		if (httpRequestHeaders.contains(header.toUpperCase())) {
			return false;
		} 
		return true;
		}
	
	public static boolean isSensitiveResponseHeader(String header) {
		if (httpResponseHeaders.contains(header.toUpperCase())) {
			return false;
		} 
		return true;
	}
	
	/**
	 * 
	 * @param cic
	 * @param errorCode
	 * @param uRL
	 * @param sourceClass
	 * @param sourceMethod
	 */
    public static void setErrorDetailForException(CloudInvocationException cic,
                                                  ErrorCode errorCode,
                                                  String uRL,
                                                  String sourceClass,
                                                  String sourceMethod) {
        // The URL fills the argument of the localized message; the detail also records the
        // exception and its source class and method.
        ErrorDetail ed =
            new ErrorDetail(CloudAdapterErrorCode.getLocalizedMessage(errorCode.getResourceBundle(),
                                                                      errorCode.getMessageId(),
                                                                      new String[] { uRL
                                }), errorCode.getErrorCode(), cic, sourceClass, sourceMethod);
        cic.setErrDetail(ed);
    }

	public static int getMaximumBodySizeConfiguredForStructuredPayload() {
		return getMaximumBodySizeConfigured();
		}

	public static int getMaximumBodySizeConfiguredForUnstructuredPayload() {
		// A positive integer system property overrides the 1073741824-byte default. Zero or a
		// negative value logs a warning before falling back, while a non-number falls back
		// silently: "0" warns, "abc" does not.
		String maxBodySizeBinary = System.getProperty("adapter.maxUnstructuredMessageBodyLength");
		if (maxBodySizeBinary != null && maxBodySizeBinary.trim().length() > 0) {
			int value = -1;
			try {
				value = Integer.parseInt(maxBodySizeBinary.trim());
				if (value > 0) {
					_soaLogger
							.log(Level.FINE,
									"adapter.maxUnstructuredMessageBodyLength property defined in JVM , the adapter will use it");
					return value;
				} else {
					_soaLogger
							.log(Level.WARNING,
									"Invalid property value for JVM property [adapter.maxUnstructuredMessageBodyLength], defaulting to [1073741824 ] bytes");
				}
			} catch (Exception e) {
				// fall back to the default value
			}
		}
		_soaLogger.log(Level.FINE, "Adapter will use default value [1073741824 ] bytes");

		return 1073741824;
	}

	public static int getMaximumBodySizeConfigured() {
		// Same override rules as the unstructured limit, with a 10485760-byte default.
		String maxBodySize = System.getProperty("adapter.maxStructuredMessageBodyLength");
		if (maxBodySize != null && maxBodySize.trim().length() > 0) {
			int value = -1;
			try {
				value = Integer.parseInt(maxBodySize.trim());
				if (value > 0) {
					_soaLogger
							.log(Level.FINE,
									"adapter.maxStructuredMessageBodyLength property defined in JVM , the adapter will use it");
					return value;

				} else {
					_soaLogger
							.log(Level.WARNING,
									"Invalid property value for JVM property [adapter.maxStructuredMessageBodyLength], defaulting to [10485760 ] bytes");
				}
			} catch (Exception e) {
				// fall back to the default value
		}
		}
		// Outside on-premises installs, the boost feature flag raises the default to 20971520
		// bytes; a valid system property still wins over both.
		boolean increasePayloadThreadhold =
            CommonUtils.isOnPremContext() ? false :
			CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.boost-structured-payload-threshold");
        int maxSize = 10485760;
		if (increasePayloadThreadhold) {
			maxSize =
					20971520;
			PAYLOAD_THRESHOLD_LOGGER.log(Level.INFO,
                                         "[Payload Threshold] Customer POD is configured with increased value for response payload " +
                                         maxSize + " bytes");
		} else {
			PAYLOAD_THRESHOLD_LOGGER.log(Level.FINEST,
                                         "[Payload Threshold] Customer POD is configured with default value for response payload " +
                                         maxSize + " bytes");
		}
		_soaLogger.log(Level.FINE, "Adapter will use normalized value ["
				+ maxSize + " ] bytes");
		return maxSize;
	}
	
	/**
	 * Gets instanceId from DMS. If no instanceId is found then -1 will be
	 * returned.
	 * 
	 * @param logger
	 *            Used for exception handling
	 * @return If instanceId is found then its value will be returned else -1
	 *         will be returned.
	 */
	public static long getInstanceId(CloudAdapterLoggingService logger) {
		// Calls the static getFlowId by reflection; the target argument is ignored for a static
		// method. Every failure is logged and gives -1, as does a null result.
		long instanceId = -1l;
		try {
			Class<?> managerClass = Class
					.forName("oracle.soa.tracking.business.context.DMSExecutionContextManager");
			Method getFlowIdMethod = managerClass.getDeclaredMethod("getFlowId");
			Long result = (Long) getFlowIdMethod.invoke(managerClass);
			if (result != null) {
				instanceId = result;
			}
		} catch (ClassNotFoundException e) {
			logger.logError(
					"Class oracle.soa.tracking.business.context.DMSExecutionContextManager is not found.",
					e);
		} catch (NoSuchMethodException e) {
			logger.logError(
					"Method getFlowId() is not found in class oracle.soa.tracking.business.context.DMSExecutionContextManager.",
					e);
		} catch (SecurityException e) {
			logger.logError(
					"Security exception while getting declared method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.",
					e);
		} catch (IllegalAccessException e) {
			logger.logError(
					"Exception while invoking getFlowId() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.",
					e);
		} catch (IllegalArgumentException e) {
			logger.logError(
					"Exception while invoking getFlowId() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.",
					e);
		} catch (InvocationTargetException e) {
			logger.logError(
					"Exception while invoking getFlowId() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.",
					e);
		}
		return instanceId;
	}

	/**
	 * The decision comes from the integration WSDL, through the same-named utility in the
	 * adapter.cloud package.
	 */
	public static boolean isOperationSync(
			CloudAdapterEndpointContext endpointContext) throws Exception {
		CloudInvocationContext cloudInvocationContext = endpointContext
				.getCloudInvocationContext();
		Definition definition = cloudInvocationContext.getIntegrationWSDL();
		return oracle.tip.adapter.cloud.CloudAdapterUtil.isOperationSync(definition);
	}

	public static boolean isOperationSync(
			CloudAdapterEndpointContext endpointContext, String operationName)
			throws Exception {
		CloudInvocationContext cloudInvocationContext = endpointContext
				.getCloudInvocationContext();
		return isOperationSync(cloudInvocationContext, operationName);
	}

	
	/**
	 * A non-empty operation name whose REST operation properties define invocationStyle decides
	 * directly: REQUEST_RESPONSE means sync, and any other value means async. Otherwise the WSDL
	 * decides.
	 */
	public static boolean isOperationSync(
			CloudInvocationContext cloudInvocationContext, String operationName)
			throws Exception {
		if (!CommonUtils.isNull(operationName)) {
			MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade = new MultiResourceCloudInvocationContextFacade(
					cloudInvocationContext);
			Map<String, String> cloudOperationProperties = cloudInvocationContextFacade
					.getRESTOperationProperties(operationName);
			if (cloudOperationProperties.containsKey("invocationStyle")) {
				return (SYNC_INVOCATION_STYLE.equals(cloudOperationProperties
						.get("invocationStyle")));
			}
		}
		Definition definition = cloudInvocationContext.getIntegrationWSDL();
		return oracle.tip.adapter.cloud.CloudAdapterUtil.isOperationSync(definition);
	}

    /**
     * Walks the cause chain and returns the first cause of the requested type, cast to it. A null
     * type or no match gives null. The equality check stops on an exception that is its own cause.
     */
    public static <T> T findExceptionInHierarchyOrNull(Throwable throwable, Class<T> clazzType) {
        if (clazzType == null) {
            return null;
        }
        Throwable cause = throwable;
        while (cause != null) {
            if (clazzType.isInstance(cause)) {
                return clazzType.cast(cause);
            }
            if (cause.equals(cause.getCause())) {
                break;
            }
            cause = cause.getCause();
        }
        return null;
    }

	/**
	 * True if any listed fragment occurs in the message of the throwable or of any of its causes.
	 */
	public static boolean hasRetriableExceptionMessageInHierarchy(Throwable throwable) {
		for (String exceptionMessage : RETRIABLE_EXCEPTION_LIST) {
			Throwable cause = throwable;
			while (cause != null) {
				if (exceptionMessage != null && cause.getMessage() != null && cause.getMessage().contains(exceptionMessage)) {
					return true;
				}
				if (cause.equals(cause.getCause())) {
					break;
				}
				cause = cause.getCause();
			}
		}

		return false;
	}

	/**
	 * Payloads over 32000 characters are cut to the first 32000, with a truncation marker
	 * appended; a 40000-character string loses its last 8000.
	 */
	public static String truncatePayload(String payload) {
		if (payload != null
				&& payload.length() > 32000) {
			payload = payload.substring(0,
					32000)
					+ "********** Payload Truncated **********";
		}
		return payload;
	}

    public static String maskToken(String searchToken, String input, int indexToMask,
                                   final CloudAdapterLoggingService logger) {
        return maskToken(searchToken, input, indexToMask, -1, logger);
    }

    /**
     * searchToken is a regular expression, compiled case-insensitive and with DOTALL so that .
     * also matches line breaks. Masking the chosen group, and skipping groupToSkip, is done by
     * AuthUtil.maskToken. Null input or a null pattern returns the input unchanged.
     */
    public static String maskToken(String searchToken, String input, int groupToMask, int groupToSkip,
                                   final CloudAdapterLoggingService logger) {
        if (input != null && searchToken != null) {
            Pattern maskPattern = Pattern.compile(searchToken, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return AuthUtil.maskToken(maskPattern, input, groupToMask, groupToSkip);
        } else {
            return input;
            }
        }

    public static String maskToken(String searchToken, String input,
                                   final CloudAdapterLoggingService logger) {

        if (searchToken == null) {
            return input;
        }
        // Group 1 is the token itself, and group 2, the one masked, is the run of word characters
        // and percent signs after it. For access_token= in access_token=ab%2Fc&x=1, group 2 is
        // ab%2Fc and stops at the &.
        String searchPattern = "(" + searchToken + ")([\\w%]*)";
        return CloudAdapterUtil.maskToken(searchPattern, input, 2, logger);
    }

    public static String maskXmlElement(String elementToMask, String input,
                                        final CloudAdapterLoggingService logger) {

        if (elementToMask == null) {
            return input;
        }

        // Group 2 is the content between an opening and a closing tag of that name, with any
        // prefix. The greedy .* with DOTALL runs to the last matching closing tag. For
        // <p:secret>a</p:secret>, group 2 is a.
        String searchPattern = "(<\\w*:?" + elementToMask + ">)(.*)(<\\/\\w*:?" + elementToMask + ">)";
        return CloudAdapterUtil.maskToken(searchPattern, input, 2, logger);
    }

	/**
	 * Reads the stream as UTF-8 line by line and joins the lines without separators, so a, a line
	 * break and b become ab. Read errors are printed and the text read so far is returned. The
	 * reader, and with it the stream, is closed.
	 */
	public static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(
					new InputStreamReader(is, StandardCharsets.UTF_8));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

    /**
     * getContentLength is -1 when the length is unknown. Then, if the stream is a
     * CountingInputStream, its counted length is used; otherwise the request value is returned.
     */
    public static long getLength(HttpServletRequest request, InputStream in) {
        long contentLength = request.getContentLength();
        if (contentLength <= 0) {
            try {
                if (in instanceof oracle.cloud.connector.impl.filter.bodylength.CountingInputStream) {
                    contentLength = ((oracle.cloud.connector.impl.filter.bodylength.CountingInputStream) in).getLength();
                }
            } catch (Exception e) {
                // keep the request content length
            }
        }
        return contentLength;
    }
    
    /**
     * Joins the error message and the action message on a new line into a new
     * CloudInvocationException. The given exception is returned only if building that one fails.
     */
    public static Exception modifyErrorMessageToAddActions(Exception e, String errorMessage, String actionMessage, String errorCode) {
    	try {
    		String newMessage = errorMessage + "\n" + actionMessage;
    		Exception exp = new CloudInvocationException(new ErrorDetail(newMessage, errorCode));
    		return exp;
    	} catch(Exception ex) {
    		return e;
    	}
    }

    /**
     * An explicit featureName is checked as a feature flag; without one, the
     * enableRejectedMessages setting decides. The reported message is the receiver's handleError
     * result, else the exception message, else a fixed text, in which case the stack is logged at
     * SEVERE. All failures, including a missing endpoint context, are logged and swallowed.
     */
    public static long createErrorInstance(HttpServletRequest httpServletRequest, Exception e, String featureName) {
        long flowID = 0;

        try {
            CloudAdapterEndpointContext endpointCtx = CloudAdapterUtil.getEndpointContext(httpServletRequest);
            CloudInvocationContext invCtx = endpointCtx.getCloudInvocationContext();

            boolean createErrorInstance = false;

            if (featureName!= null) {
                createErrorInstance = CommonUtils.isFeatureEnabled(featureName);
            } else {
                createErrorInstance = areRejectedMessagesEnabled(invCtx);
            }

            if (createErrorInstance) {
                String errMsg = null;
                SOAPMessageReceiver messageReceiver = endpointCtx.getSOAPMessageReceiver();
                if (messageReceiver != null) {
                    errMsg = messageReceiver.handleError(e);
                }
                if (errMsg == null) {
                    errMsg = e.getMessage();
                }
                if (errMsg == null) {
                    errMsg = "The request is rejected due to an unexpected error. Please check the logs " +
                        "or raise a support ticket.";
                    CommonUtils.logExceptionStack(Level.SEVERE, e);
                }
                CloudAdapterUtil.createErrorInstance(invCtx, errMsg);
            }
        } catch (Exception exp) {
            _soaLogger.severe(Thread.currentThread().getName() + "BaseTransportServlet.createErrorInstance failed with error message :" + exp.getMessage());
            CommonUtils.logExceptionStack(Level.SEVERE, exp);
        }

        return flowID;
    }

    /**
     * Reports only when the endpoint properties hold both flow name and version; the length passed
     * is the message's default-charset byte count. Returns the flow id from the report, or 0 when
     * nothing was reported.
     */
    public static long createErrorInstance(CloudInvocationContext context, String errorMessage) {

        long flowID = 0;
        Map<String, String> endpointProperties =
            (Map<String, String>)context.getContextObject("endpointProperties");

        if (endpointProperties != null) {
            String flowName = endpointProperties.get("flow.name");
            String flowVersion = endpointProperties.get("flow.complete.version");

            if (flowName != null && flowVersion != null) {
                flowID = OSBMethodInvoker.reportRejectedMessagesToOSB(flowName, flowVersion, errorMessage,
                                                                      errorMessage.getBytes().length,
                                                                      null);
                _soaLogger.severe(Thread.currentThread().getName() +
                    "BaseTransportServlet.createErrorInstance Rejected message FlowID = " + flowID +
                    " Flow Name: " + flowName + " Flow Version: " + flowVersion);
            }
        }

        return flowID;
    }

    /* The flag enableRejectedMessages controls whether an error instance is reported
     * for rejected messages
     * */
    public static boolean areRejectedMessagesEnabled(CloudInvocationContext context) {
        // The context object wins over the operation property. A missing value, or any value other
        // than true, gives false, since Boolean.valueOf(null) is false.
        String rejectedMessagesEnabled =
            (String)context.getContextObject("enableRejectedMessages");
        if (rejectedMessagesEnabled == null) {
            rejectedMessagesEnabled =
                    (String)context.getCloudOperationProperties().get("enableRejectedMessages");
        }
        boolean areRejectedMessagesEnabled = Boolean.valueOf(rejectedMessagesEnabled);
        return areRejectedMessagesEnabled;
    }

    /**
     * Only an activated endpoint is returned. A missing or inactive one is logged and raised as an
     * HttpRequestException with status 503.
     */
    public static CloudAdapterEndpointContext getEndpointContext(HttpServletRequest httpServletRequest) throws Exception {
        CloudAdapterEndpointContext endpointContext = HttpWebAppGenerator.getEndpointContext(httpServletRequest);
        if (endpointContext != null && endpointContext.isActivated()) {
            return endpointContext;
        } else{
            //endpointContext can be null
            _soaLogger.severe(
                    "Server unable to handle request for URI [Request URI:"
                            + httpServletRequest.getRequestURI()
                            +
                    "]. Endpoint context not found. Proxy-Service could be disabled for the flow. Check monitoring dashboard."
                   );

            throw new HttpRequestException(
                    new StringBuilder().append("Server unable to handle request for URI ["
                        + httpServletRequest.getRequestURI() + "]. ")
                            .append(SERVICE_UNAVAILABLE_ERROR_MSG)
                            .toString(),
                        503);
        }
    }

    /**
     * Uses the first binding in the map's iteration order and that binding's first operation. The
     * soap:body parts list names the part to use; without it, the first part of the input or
     * output message is taken. Returns that part's element QName, which
     * parseFromWrapperCloudMessage uses to build an empty body.
     */
    public static QName getBodyRootElementQName(CloudInvocationContext context, boolean isRequest) throws CloudInvocationException {
		QName reqOrRespObjectQName = null;
		Binding binding = null;
		Definition definition = context.getIntegrationWSDL();
		// accessing the bindings from WSDL
		Map bindings = definition.getBindings();
		Iterator bindingIterator = bindings.keySet().iterator();
		// get the binding or by default there will be only one Binding, So
		// directly taking first
		if (bindingIterator.hasNext()) {
			Object bindingKey = bindingIterator.next();
			QName bindingQName = (QName) bindingKey;
			binding = (Binding) bindings.get(bindingQName);
		}
		BindingOperation bindingOperation = (BindingOperation)binding.getBindingOperations().get(0);
		List<ExtensibilityElement> bindingExtensibilityElements = null;
		Message message = null;
		if(isRequest){
			bindingExtensibilityElements = bindingOperation.getBindingInput().getExtensibilityElements();
			message = bindingOperation.getOperation().getInput().getMessage();
		}else{
			bindingExtensibilityElements = bindingOperation.getBindingOutput().getExtensibilityElements();
			message = bindingOperation.getOperation().getOutput().getMessage();
		}
		String requiredPart = null;
		for (Object extensibilityElement : bindingExtensibilityElements) {
			if(extensibilityElement instanceof javax.wsdl.extensions.soap.SOAPBody){
				List bodyParts = ((javax.wsdl.extensions.soap.SOAPBody)extensibilityElement).getParts();
				if(bodyParts != null && !bodyParts.isEmpty()){
					requiredPart = (String)bodyParts.get(0);
		  			break;
				}
			}
		}
		if(requiredPart != null){
		  	reqOrRespObjectQName = definition.getMessage(message.getQName()).getPart(requiredPart).getElementName();
		}else{
			Map msgParts = definition.getMessage(message.getQName()).getParts();
			Iterator partIterator = msgParts.keySet().iterator();
			if (partIterator.hasNext()) {
				Object msgPartKey = partIterator.next();
				String partName = (String) msgPartKey;
				Part msgPart = (Part) msgParts.get(partName);
				reqOrRespObjectQName = msgPart.getElementName();
            }
        }
		return reqOrRespObjectQName;
    }
    
	/**
	 * The endpoint URL wins, else the connectionUrl connection property is used. The value is
	 * stored under _targetService, where getTargetURLFromMessage reads it; an existing property
	 * map is updated in place and set again.
	 */
	public static void setTargetURLOnMessage(CloudInvocationContext context, CloudMessage message, URL endpointURL) {
		if(message != null) {
			String url = null;
			if(endpointURL != null) {
				url = endpointURL.toExternalForm();
			} else {
				url = (String)context.getCloudConnectionProperties().get("connectionUrl");
			}
			Map<String, String> properties = message.getMessageProperties();
			if(properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.put("_targetService", url);
			message.setProperties(properties);
		}
		
	}
	public static String getTargetURLFromMessage(CloudMessage message) {
		if(message != null) {
			Map<String, String> properties = message.getMessageProperties();
			if(properties != null) {
				return properties.get("_targetService");
			}
		}
		return null;
	}
	
	/**
	 * Zero or negative lengths are not recorded.
	 */
	public static void setResponseContentLengthOnMessage(CloudMessage message, long contentLength) {
		if(message != null && contentLength > 0) {			
			Map<String, String> properties = message.getMessageProperties();
			if(properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.put("_responseLength", String.valueOf(contentLength));
			message.setProperties(properties);
		}
	}

	/**
	 * Elapsed time is raised to at least 1. The metric is emitted only for an active endpoint
	 * whose listener has a metrics accessor, and trigger selects the inbound direction. Any
	 * Throwable, including the 503 from getEndpointContext, is swallowed.
	 */
	public static void generateFaultMetric(HttpServletRequest request,
			long elapsedTime, String code, int status, boolean trigger) {
		if(elapsedTime <= 0){
			elapsedTime = 1;
		}
		try {
			CloudAdapterEndpointContext context = CloudAdapterUtil.getEndpointContext(request);
			OracleMessageListener listener = null;
			if(context != null) {
				listener = context.getMessageListener();
				if(listener != null && listener.getListenerContext() != null) {
					AdapterMetricsAccessor accessor = listener.getListenerContext().getAdapterMetricsAccessor();
					if(accessor != null) {
						ActivityStreamContext ctx = new ActivityStreamContext();
						ctx.setEndpointInvocationTime(elapsedTime);
						ctx.setInvocationSuccessful(false);
						ctx.setStatusCode(status);
						ctx.setErrorCode(code);
						MetricsDelegate.emitTimeElapsedMetric(
								accessor,
								(trigger ? AdapterMetrics.Direction.INBOUND : AdapterMetrics.Direction.OUTBOUND),
								ctx);
					}
				}
			}
		} catch (Throwable t) {
		}
	}
	/**
	 * Compares and returns whether cloudAdapterSdkFeatureType is supported for sdkVersion
	 * @param cloudAdapterSdkFeatureType
	 * @param version sdkversion
	 * @return TRUE if cloudAdapterSdkFeatureType is supported
	 */
	public static boolean versionCheck(CloudAdapterSdkFeatureType cloudAdapterSdkFeatureType, String version){
		CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
		return feature.supported(cloudAdapterSdkFeatureType,version );
	}

	/* Add the X-Oracle-OIC-Flow header when the invocation comes from a child flow */
	public static void addChildOICFlowHeaderIfRequired(CloudInvocationContext context,
	        CloudMessage message) {
	    // Adds the header with value 1 only when the isChildFlow context object is true.
	    if (message != null && context != null) {
	        if (CloudAdapterUtil.isChildOICFlow(context)) {
	            message.addMessageHeader(CloudAdapterUtil.buildHeader("X-Oracle-OIC-Flow","1"));
	            _soaLogger.log(Level.FINE, "Setting HTTP Header [X-Oracle-OIC-Flow]");
	        }
	    }
	}
	
	public static boolean isChildOICFlow(CloudInvocationContext context){
	    // A missing isChildFlow object means false; a present one must be a Boolean.
	    return (context.getContextObject("isChildFlow") == null) ? false: (boolean)context.getContextObject("isChildFlow");
	}

	/**
	 * Dimensions are always requested for the outbound direction. Returns null when there is no
	 * activity stream context or metrics accessor, or when the lookup fails.
	 */
	public static Map<String, String> getDimensions(CloudInvocationContext context){
		 Map<String, String> dimensions = null;
		 try {
			 ActivityStreamContext activityStreamContext = null;
			 if(context != null && (activityStreamContext = context.getActivityStreamContext()) != null) {
				 AdapterMetricsAccessor accessor = activityStreamContext.getAdapterMetricsAccessor();
				 if(accessor != null) {
					 dimensions = 
						MetricsDelegate.getDimensionsForBillingMetrics(
							accessor,
							AdapterMetrics.Direction.OUTBOUND);
				 }
			 }
		 } catch (Exception e) {
			 //ignore dimensions
		 }
		 return dimensions;
	 }
    
    /**
     * On the first call for a context, builds a map from each fault part's element local name to
     * its fault name, for operations named opName, and caches it under FAULT_MAP; later calls
     * reuse that map as it is. With a non-empty map, the lookup result is returned, so an unknown
     * name gives null; with an empty map, faultMsgName is returned unchanged.
     */
    public static String getFaultNameFromDefinition(CloudInvocationContext context, String opName, String faultMsgName) {
        String faultName = faultMsgName;
        Map faultMap = (Map)context.getContextObject(FAULT_MAP);
         if(faultMap == null)
         {
            faultMap = new HashMap();
            try 
            {
                Definition definition = context.getIntegrationWSDL();
                Map allPortTypes = definition.getAllPortTypes();
                for (Iterator portTypeIterator = allPortTypes.values().iterator(); portTypeIterator.hasNext();) 
                {
                	PortType portType = (PortType) portTypeIterator.next();
                	List operations = portType.getOperations();
                	for(Iterator operationIterator = operations.iterator();operationIterator.hasNext();)
                	{
                		Operation operation = (Operation) operationIterator.next();
                		if (operation.getName().equals(opName)) 
                		{
                			Map faults = operation.getFaults();
                			for(Iterator faultIterator = faults.values().iterator();faultIterator.hasNext();)
                			{
                				Fault fault = (Fault)faultIterator.next();
                				for(Iterator partIterator = fault.getMessage().getParts().values().iterator();partIterator.hasNext();)
                				{
                					Part part = (Part)partIterator.next();
                					faultMap.put(part.getElementName().getLocalPart(), fault.getName());
                				}
                			}
                		}
                    }
                }
           
            } catch (Exception e) 
            {
            	// failure to resolve the fault name is ignored
            	if(context.getLoggingService() != null 
            			&& context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG))
            			{
            				// Failures are logged only at DEBUG, and the partial or empty map is
            				// still cached.
            				context.getLoggingService().logError("Failed to fetch fault name due to: " + e.getMessage());
            			}
            }
            context.setContextObject(FAULT_MAP, faultMap);
        }        
          if(faultMap != null && !faultMap.isEmpty())
          {
        		 faultName = (String) faultMap.get(faultMsgName);
          }
        return faultName;
    }

	/**
	 * Returns null when there is no diagnostic context or no attachments. Each non-null attachment
	 * adds one JSON-like AttachmentMetadata block, with TransferEncoding only when it is set.
	 * Errors are logged and give null.
	 */
	public static String getAttachmentMetaDataAsJson(
			Map<String, Attachment> attachments, CloudAdapterLoggingService logger, DiagnosticContext diagnosticContext) {
		try {	
			if(diagnosticContext == null || attachments == null || attachments.size() <= 0){
				return null;
			}
			StringBuilder sb = new StringBuilder("");
			Iterator<Map.Entry<String, Attachment>> iterator = attachments.entrySet().iterator();
			Attachment attachment = null;
			while(iterator.hasNext()){
				Map.Entry<String, Attachment> entry = iterator.next();
				attachment = entry.getValue();
				if (attachment != null) {
					sb.append(" \"AttachmentMetadata\" : {");
					sb.append("\n \"ContentID\" : \" ")
					.append(attachment.getContentID()!=null ? attachment.getContentID() : "")
					.append("\"  , \"ContentType\" : \"")
					.append(attachment.getContentType()!=null ? attachment.getContentType() : "")
					.append(" \" , \"PartName\" : \"")
					.append(attachment.getPartName()!=null?attachment.getPartName():"")
					.append("\" , \"ContentDisposition\" : \"")
					.append(attachment.getContentDisposition()!=null?attachment.getContentDisposition():"")
					.append("\" ");
					
					if(attachment.getTransferEncoding() != null){
						sb.append(" , \"TransferEncoding\" : \"")
						.append(attachment.getTransferEncoding())
						.append("\" ");
					}
					sb.append(" }\n");
				}
			}
			return sb.toString();
		} catch (Exception e) {
			if(logger != null){
				logger.logError(e.getLocalizedMessage());
			}
		}
		return null;
	}

	/**
	 * Nothing is written if context or ctx is null
	 * @param payloadSize
	 * @param context
	 * @param comment
	 * @param actionType
	 * @param ctx - Diagnostic Context that stores the payload and other infomation
	 * @param execTimeMS
	 */
	public static void writeMessage(long payloadSize, CloudInvocationContext context, String comment, String actionType, DiagnosticContext ctx, long execTimeMS) {
		// Collects the target operation, the flow name and version, the instance id from
		// getInstanceId, and the local name of the first port type as the action name, then passes
		// them to ActivityStreamUtil.writeMessage. Missing operation or endpoint properties raise
		// an exception that is logged, and nothing is written.
		CloudAdapterLoggingService loggingService = null;
		if (context == null || ctx == null ) {
			return;
		}
		loggingService = context.getLoggingService();
		try {
			Map<String, String> interactionProperties = context.getCloudOperationProperties();
			String targetOperation= interactionProperties.get("targetOperation");
			Map<String, String> endpointProperties = (Map<String, String>) context
					.getContextObject("endpointProperties");	
			String flowCode = endpointProperties.get("flow.name");
			String flowVersion = endpointProperties.get("flow.complete.version");
			String flowId = String.valueOf(getInstanceId(loggingService));
			String actionName= null;
			Iterator portTypes = null;
			Map ports = context.getIntegrationWSDL().getAllPortTypes();
			if(ports != null && ports.values() != null){
				portTypes = ports.values().iterator();
			}
			if(portTypes != null && portTypes.hasNext()){
				PortType portType = (PortType)portTypes.next();
				actionName = portType.getQName().getLocalPart();
			}
			ActivityStreamUtil.writeMessage(payloadSize, comment, actionType, ctx,
					execTimeMS, actionName, targetOperation, flowCode, flowVersion, flowId);
		} catch (Exception e) {
			if(loggingService != null){
				loggingService.logError(e.getLocalizedMessage());
			}
		}

	}

}
