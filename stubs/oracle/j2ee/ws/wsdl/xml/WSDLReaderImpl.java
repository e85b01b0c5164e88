/*
 * Stand-in for the web-services kit's WSDL reader: wsdl4j's reader, quiet by default, that fetches
 * remote documents (the WSDL and its imports) with the connection settings given to it.
 */
package oracle.j2ee.ws.wsdl.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLLocator;

import HTTPClient.AuthorizationPrompter;
import oracle.webservices.ConnectionConfig;

import org.xml.sax.InputSource;

public class WSDLReaderImpl extends com.ibm.wsdl.xml.WSDLReaderImpl {

    private ConnectionConfig connectionConfig;

    public WSDLReaderImpl() {
        // wsdl4j's reader starts with verbose on and prints a line for each document it retrieves;
        // this stub turns that off.
        verbose = false;
    }

    /** Settings used to fetch remote documents (null: wsdl4j's own fetching). */
    public void setConnectionConfiguration(ConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    @Override
    public Definition readWSDL(String contextURI, String wsdlURI) throws WSDLException {
        // With no connection settings, or while a locator is in use, wsdl4j opens the URL itself.
        // Otherwise the location is resolved against contextURI and read through a
        // ConfiguredLocator, so the same settings also apply to every import.
        if (connectionConfig == null || loc != null) {
            return super.readWSDL(contextURI, wsdlURI);
        }
        String base;
        try {
            base = new URL(contextURI == null ? null : new URL(contextURI), wsdlURI).toExternalForm();
        } catch (IOException e) {
            throw new WSDLException(WSDLException.OTHER_ERROR, "Invalid WSDL location " + wsdlURI, e);
        }
        return readWSDL(new ConfiguredLocator(base, null));
    }

    @Override
    public Definition readWSDL(String documentBaseURI, InputSource inputSource) throws WSDLException {
        if (connectionConfig == null || documentBaseURI == null || loc != null) {
            // no settings, or already reading through a locator
            return super.readWSDL(documentBaseURI, inputSource);
        }
        return readWSDL(new ConfiguredLocator(documentBaseURI, inputSource));
    }

    /** Opens a URL with the connection settings; on a 401 without a user name, asks the prompter once. */
    private InputStream open(URL url) throws IOException {
        ConnectionConfig config = connectionConfig;
        URLConnection connection = connect(url, config);
        if (config.getBasicAuthUserName() != null) {
            basic(connection, config.getBasicAuthUserName(), config.getBasicAuthPassword());
        }
        if (!(connection instanceof HttpURLConnection)) {
            return connection.getInputStream();
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        AuthorizationPrompter prompter = config.getAuthorizationPrompter();
        if (http.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && prompter != null
                && config.getBasicAuthUserName() == null) {
            PasswordAuthentication credentials = prompter.getUsernamePassword(url.getHost(),
                    url.getPort() < 0 ? url.getDefaultPort() : url.getPort(), "Basic", realm(http), false);
            http.disconnect();
            if (credentials == null) {
                throw new IOException("Server returned HTTP response code: 401 for URL: " + url);
            }
            URLConnection retry = connect(url, config);
            basic(retry, credentials.getUserName(), new String(credentials.getPassword()));
            return retry.getInputStream();
        }
        return http.getInputStream();
    }

    /** A connection through the configured proxy, with the timeout and TLS socket factory set. */
    private static URLConnection connect(URL url, ConnectionConfig config) throws IOException {
        URLConnection connection = url.openConnection(proxyFor(url, config));
        if (config.getTimeout() > 0) {
            connection.setConnectTimeout(config.getTimeout());
            connection.setReadTimeout(config.getTimeout());
        }
        if (connection instanceof HttpsURLConnection && config.getSSLSocketFactory() != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(config.getSSLSocketFactory());
        }
        return connection;
    }

    private static void basic(URLConnection connection, String user, String password) {
        String token = user + ":" + (password == null ? "" : password);
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
    }

    private static String realm(HttpURLConnection http) {
        String challenge = http.getHeaderField("WWW-Authenticate");
        if (challenge != null) {
            int i = challenge.indexOf("realm=");
            if (i >= 0) {
                String r = challenge.substring(i + 6).trim();
                if (r.startsWith("\"")) {
                    int end = r.indexOf('"', 1);
                    return end > 0 ? r.substring(1, end) : r.substring(1);
                }
                int end = r.indexOf(',');
                return end > 0 ? r.substring(0, end) : r;
            }
        }
        return "";
    }

    private static Proxy proxyFor(URL url, ConnectionConfig config) {
        InetSocketAddress address = config.getProxyAddress();
        if (address == null) {
            return Proxy.NO_PROXY;
        }
        List<String> direct = config.getDontProxyForList();
        if (direct != null) {
            String host = url.getHost().toLowerCase();
            for (String pattern : direct) {
                String p = pattern == null ? "" : pattern.trim().toLowerCase();
                if (p.isEmpty()) {
                    continue;
                }
                if (p.startsWith("*") ? host.endsWith(p.substring(1)) : host.equals(p)) {
                    return Proxy.NO_PROXY;
                }
            }
        }
        return new Proxy(Proxy.Type.HTTP, address);
    }

    /** Locator that reads the base document and every import through {@link #open(URL)}. */
    private final class ConfiguredLocator implements WSDLLocator {

        private final String baseURI;
        private final InputSource baseSource;
        private String latestImportURI;

        ConfiguredLocator(String baseURI, InputSource baseSource) {
            this.baseURI = baseURI;
            this.baseSource = baseSource;
        }

        public InputSource getBaseInputSource() {
            if (baseSource != null) {
                return baseSource;
            }
            return fetch(baseURI);
        }

        public InputSource getImportInputSource(String parentLocation, String importLocation) {
            try {
                URL url = new URL(parentLocation == null ? null : new URL(parentLocation), importLocation);
                latestImportURI = url.toExternalForm();
                return fetch(latestImportURI);
            } catch (IOException e) {
                return null;
            }
        }

        private InputSource fetch(String location) {
            try {
                byte[] bytes;
                try (InputStream in = open(new URL(location))) {
                    bytes = in.readAllBytes();
                }
                InputSource source = new InputSource(new ByteArrayInputStream(bytes));
                source.setSystemId(location);
                return source;
            } catch (IOException e) {
                return null;
            }
        }

        public String getBaseURI() {
            return baseURI;
        }

        public String getLatestImportURI() {
            return latestImportURI;
        }

        public void close() {
        }
    }
}
