package oracle.cloud.connector.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.cloud.connector.api.version.Version;

public class RuntimeEnvironment {

    /**
     * System property key to store keystore location
     */
    public static final String PROPERTY_KEYSTORE = "javax.net.ssl.keyStore";
    /**
     * System property key to store truststore location
     */
    public static final String PROPERTY_TRUSTSTORE = "javax.net.ssl.trustStore";
    /**
     * System property key to store keystore password
     */
    public static final String PROPERTY_KEYSTORE_PWD =
        "javax.net.ssl.keyStorePassword";
    /**
     * System property key to store truststore password
     */
    public static final String PROPERTY_TRUSTSTORE_PWD =
        "javax.net.ssl.trustStorePassword";
    /**
     * System property key to store keystore type
     */
    public static final String PROPERTY_KEYSTORE_TYPE =
        "javax.net.ssl.keyStoreType";
    /**
     * System property key to store truststore type
     */
    public static final String PROPERTY_TRUSTORE_TYPE =
        "javax.net.ssl.trustStoreType";

    /**
     * System property key to store WebServices Proxy host
     */
    public static final String PROPERTY_WS_PROXY_HOST =
            "oracle.webservices.proxyHost";

    /**
     * System property key to store WebServices Proxy port
     */
    public static final String PROPERTY_WS_PROXY_PORT =
            "oracle.webservices.proxyPort";

    /**
     * System property key to store HttpClient SSL Context Algorithm
     */
    public static final String PROPERTY_SSL_CONTEXT_ALGORITHM =
            "HTTPClient.ssl.contextAlgorithm";

    /**
     * System property key to store HttpClient SSL Identity Alias
     */
    public static final String PROPERTY_SSL_IDENTITY_ALIAS =
            "HTTPClient.ssl.identityAlias";

    private static final String SDK_VERSION_FILE = "META-INF/sdk.version";

    /**
     * SSL KeyStore location
     */
    public static String SSL_KEYSTORE;
    /**
     * SSL TrustStore location
     */
    public static String SSL_TRUSTSTORE;
    /**
     * SSL KeyStore password
     */
    public static String SSL_KEYSTORE_PWD;
    /**
     * SSL TrustStore password
     */
    public static String SSL_TRUSTSTORE_PWD;
    /**
     * SSL KeyStore type
     */
    public static String SSL_KEYSTORE_TYPE;
    /**
     * SSL TrustStore type
     */
    public static String SSL_TRUSTSTORE_TYPE;

    /**
     * SSL type
     */
    public static String SSL_CONTEXT_ALGORITHM;

    /**
     * The HTTP proxy host system property value
     */
    public static String HTTP_PROXY_HOST;

    /**
     * The HTTP proxy port system property value
     */
    public static String HTTP_PROXY_PORT;

    /**
     * The HTTPS proxy host system property value
     */
    public static String HTTPS_PROXY_HOST;

    /**
     * The HTTPS proxy port system property value
     */
    public static String HTTPS_PROXY_PORT;

    /**
     * The list of hosts that should not be proxied
     */
    public static List<String> dontProxyList;

    /**
     * The cloud SDK version.
     */
    private static Version cloud_sdk_version;

    static {
        // The fields are filled once when the class loads; call initProperties again to pick up
        // system properties changed later.
        initProperties();
    }

    /**
     * Initialize class level static variables from runtime system runtime properties
     */
    public static void initProperties() {
        SSL_KEYSTORE = System.getProperty(PROPERTY_KEYSTORE);
        SSL_TRUSTSTORE = System.getProperty(PROPERTY_TRUSTSTORE);
        SSL_KEYSTORE_PWD = System.getProperty(PROPERTY_KEYSTORE_PWD);
        SSL_TRUSTSTORE_PWD = System.getProperty(PROPERTY_TRUSTSTORE_PWD);
        SSL_KEYSTORE_TYPE = System.getProperty(PROPERTY_KEYSTORE_TYPE);
        SSL_TRUSTSTORE_TYPE = System.getProperty(PROPERTY_TRUSTORE_TYPE);
        // With no HTTPClient.ssl.contextAlgorithm property set, TLSv1.2 is used.
        SSL_CONTEXT_ALGORITHM = System.getProperty(PROPERTY_SSL_CONTEXT_ALGORITHM, "TLSv1.2");

        HTTP_PROXY_HOST = System.getProperty("http.proxyHost");
        HTTP_PROXY_PORT = System.getProperty("http.proxyPort");

        HTTPS_PROXY_HOST = System.getProperty("https.proxyHost");
        HTTPS_PROXY_PORT = System.getProperty("https.proxyPort");

        // http.nonProxyHosts is split on '|', so "localhost|*.example.com" gives two entries;
        // unset or blank gives null, not an empty list.
        dontProxyList = parseDontProxy(System.getProperty("http.nonProxyHosts"));
        initializeCloudSDKVersion();
    }
    
    /**
     * Returns the Cloud SDK Version.
     *
     * @return Version. The cloud SDK version.
     */
    public static Version getCloudSdkVersion() {
        return cloud_sdk_version;
    }
    
    /**
     * Reads the cloud SDK version from META-INF/sdk.version.
     */
    private static void initializeCloudSDKVersion() {
        // The version stays null when the resource is missing, unreadable or rejected by Version.
        cloud_sdk_version = null;
        // The resource is looked up through the thread's context class loader, so the result
        // depends on the thread that first loads this class.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String buff = "";
        String versionStr = "";
        BufferedReader r = null;
        try (InputStream inFile = cl.getResourceAsStream(SDK_VERSION_FILE)) {
            if (inFile != null) {
                r = new BufferedReader(new InputStreamReader(inFile));
                String l;
                while ((l = r.readLine()) != null) {
                    // The lines are joined with no separator, and everything after the first '='
                    // becomes the version text; with no '=', indexOf gives -1 and the whole text
                    // is used.
                    buff += l;
                }
                if (!buff.equals("")) {
                    int idx = buff.indexOf('=');
                    versionStr = buff.substring(idx+1);
                }
                // A file that exists but is empty passes an empty string to Version.
                cloud_sdk_version = new Version(versionStr);
            }
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        } finally {
            try {
                if (r != null) {
                    r.close();
                }

            } catch (IOException ex) {
            }
        }
    }

    /**
     * Resets the system runtime properties to null
     */
    public static void reset() {
        // Neither SSL_CONTEXT_ALGORITHM nor the SDK version is cleared here.
        SSL_KEYSTORE = null;
        SSL_TRUSTSTORE = null;
        SSL_KEYSTORE_PWD = null;
        SSL_TRUSTSTORE_PWD = null;
        SSL_KEYSTORE_TYPE = null;
        SSL_TRUSTSTORE_TYPE = null;

        HTTP_PROXY_HOST = null;
        HTTP_PROXY_PORT = null;
        HTTPS_PROXY_HOST = null;
        HTTPS_PROXY_PORT = null;
        dontProxyList = null;
    }

    /**
     * Parses dont Proxy and coverts to list.
     *
     * @param nonProxy
     * @return list
     */
    private static List<String> parseDontProxy(final String nonProxy) {
        List<String> excludeList = null;
        if (nonProxy != null && !nonProxy.trim().equals("")) {
            excludeList =
                    new ArrayList<String>(Arrays.asList(nonProxy.split("\\|")));
        }
        return excludeList;
    }
    
    /**
     * Sets the SDK version.
     * 
     * @param version 
     */
    public static void setCloudSDKVersion(final Version version) {
        cloud_sdk_version = version;
    }
}
