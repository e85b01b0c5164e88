/* Stand-in for the old HTTP client's connection to one server, working on java.net.HttpURLConnection. */
package HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A connection to one host. Requests are sent with {@link #Get(String)} and answered with a fully read
 * {@link HTTPResponse}. Basic credentials added with
 * {@link #addBasicAuthorization(String, String, String)} are sent preemptively; on a 401 (407 for a proxy)
 * challenge the credentials for the challenged realm, or else the {@link AuthorizationPrompter}, are used to
 * retry.
 */
public class HTTPConnection {

    private static final int MAX_AUTH_RETRIES = 3;
    private static final Pattern REALM = Pattern.compile("realm\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private static volatile String proxyHost;
    private static volatile int proxyPort;
    private static final List<String> dontProxy = new CopyOnWriteArrayList<String>();

    private final String protocol;
    private final String host;
    private final int port;
    private SSLSocketFactory sslSocketFactory;
    private int connectionTimeout;
    private int timeout;
    private boolean allowUserInteraction = true;
    private AuthorizationPrompter prompter;
    private final Map<String, String[]> basicCredentials = new LinkedHashMap<String, String[]>();

    /**
     * @param protocol "http" or "https"
     * @param host the server's host
     * @param port the port, or -1 for the protocol's default
     */
    public HTTPConnection(String protocol, String host, int port) {
        if (protocol == null || !(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
            // Unsupported protocols raise an unchecked IllegalArgumentException here, whereas the
            // HTTPClient library's constructor declares the checked ProtocolNotSuppException for
            // them.
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Host must be given");
        }
        this.protocol = protocol.toLowerCase();
        this.host = host;
        this.port = port <= 0 ? ("https".equals(this.protocol) ? 443 : 80) : port;
    }

    /** Sets the proxy that all connections use (null host: none). */
    public static void setProxyServer(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * Hosts reached without the proxy: exact host names, domains (".example.com" or "*.example.com") and
     * addresses.
     */
    public static void dontProxyFor(String[] hosts) {
        if (hosts == null) {
            return;
        }
        for (String h : hosts) {
            if (h != null && !h.trim().isEmpty() && !dontProxy.contains(h.trim().toLowerCase())) {
                dontProxy.add(h.trim().toLowerCase());
            }
        }
    }

    public void connect() throws IOException, ModuleException {
        // Each request opens (or reuses, through the JDK's keep-alive) its own connection.
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    /** Connect timeout in milliseconds (0: none). */
    public void setConnectionTimeout(int millis) {
        this.connectionTimeout = millis;
    }

    /** Read timeout in milliseconds (0: none). */
    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    public void setAllowUserInteraction(boolean allow) {
        this.allowUserInteraction = allow;
    }

    public void setAuthorizationPrompter(AuthorizationPrompter prompter) {
        this.prompter = prompter;
    }

    /** Adds Basic credentials for the realm ("" or null: any realm). */
    public void addBasicAuthorization(String realm, String user, String password) {
        basicCredentials.put(realm == null ? "" : realm, new String[] { user, password });
    }

    /** Sends a GET request for file and returns the response, read in full. */
    public HTTPResponse Get(String file) throws IOException, ModuleException {
        URL url = new URL(protocol, host, port, file == null || file.isEmpty() ? "/" : file);
        String[] serverAuth = basicCredentials.isEmpty() ? null : basicCredentials.values().iterator().next();
        String[] proxyAuth = null;
        for (int attempt = 0; attempt <= MAX_AUTH_RETRIES; attempt++) {
            HttpURLConnection con = open(url);
            if (serverAuth != null) {
                con.setRequestProperty("Authorization", basic(serverAuth));
            }
            if (proxyAuth != null) {
                con.setRequestProperty("Proxy-Authorization", basic(proxyAuth));
            }
            int status = con.getResponseCode();
            if (status == 401 || status == 407) {
                boolean forProxy = status == 407;
                String challenge = con.getHeaderField(forProxy ? "Proxy-Authenticate" : "WWW-Authenticate");
                String[] previous = forProxy ? proxyAuth : serverAuth;
                String[] next = credentialsFor(challenge, forProxy, previous);
                if (next != null && attempt < MAX_AUTH_RETRIES) {
                    drain(con);
                    if (forProxy) {
                        proxyAuth = next;
                    } else {
                        serverAuth = next;
                    }
                    continue;
                }
            }
            // The body is read in full before Get returns, so HTTPResponse.getInputStream only
            // replays bytes already held in memory; the HTTPClient library's response instead
            // hands out a stream that reads the body from the connection as it arrives.
            return read(con, status);
        }
        throw new ModuleException("Too many authentication retries for " + url);
    }

    private String[] credentialsFor(String challenge, boolean forProxy, String[] previous) {
        if (challenge == null || !challenge.trim().toLowerCase().startsWith("basic")) {
            return null;
        }
        String realm = "";
        Matcher m = REALM.matcher(challenge);
        if (m.find()) {
            realm = m.group(1);
        }
        if (!forProxy) {
            String[] known = basicCredentials.get(realm);
            if (known == null) {
                known = basicCredentials.get("");
            }
            if (known != null && known != previous) {
                return known;
            }
        }
        if (prompter != null) {
            PasswordAuthentication pa = prompter.getUsernamePassword(forProxy ? proxyHost : host,
                    forProxy ? proxyPort : port, "Basic", realm, forProxy);
            if (pa != null) {
                String[] prompted = new String[] { pa.getUserName(),
                        pa.getPassword() == null ? "" : new String(pa.getPassword()) };
                if (previous == null || !prompted[0].equals(previous[0]) || !prompted[1].equals(previous[1])) {
                    return prompted;
                }
            }
        }
        return null;
    }

    private HttpURLConnection open(URL url) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        String ph = proxyHost;
        if (ph != null && !ph.isEmpty() && !isDontProxy(host)) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ph, proxyPort > 0 ? proxyPort : 80));
        }
        HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);
        if (con instanceof HttpsURLConnection && sslSocketFactory != null) {
            ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
        }
        con.setConnectTimeout(connectionTimeout);
        con.setReadTimeout(timeout);
        con.setAllowUserInteraction(allowUserInteraction);
        con.setUseCaches(false);
        return con;
    }

    private static boolean isDontProxy(String host) {
        String h = host.toLowerCase();
        for (String p : dontProxy) {
            if (p.equals(h)) {
                return true;
            }
            String suffix = p.startsWith("*") ? p.substring(1) : p;
            if (suffix.startsWith(".") && (h.endsWith(suffix) || h.equals(suffix.substring(1)))) {
                return true;
            }
        }
        return false;
    }

    private static String basic(String[] cred) {
        String s = (cred[0] == null ? "" : cred[0]) + ":" + (cred[1] == null ? "" : cred[1]);
        return "Basic " + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void drain(HttpURLConnection con) {
        try {
            InputStream es = con.getErrorStream();
            if (es != null) {
                es.readAllBytes();
                es.close();
            }
        } catch (IOException ignore) {
            // only emptied for connection reuse
        }
    }

    private static HTTPResponse read(HttpURLConnection con, int status) throws IOException {
        InputStream is;
        try {
            is = status >= 400 ? con.getErrorStream() : con.getInputStream();
        } catch (IOException e) {
            is = con.getErrorStream();
        }
        byte[] body = new byte[0];
        if (is != null) {
            try (InputStream in = is) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                in.transferTo(bos);
                body = bos.toByteArray();
            }
        }
        return new HTTPResponse(status, body);
    }
}
