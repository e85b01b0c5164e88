package oracle.cloud.connector.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Changes single parts of a URI (scheme, host, port, path, query) and builds the result.
 * <p/>
 * Path and query are taken and written in their raw (encoded) form, so characters already
 * escaped stay escaped. The user info and fragment of the original URI are kept.
 */
public class URIBuilder {

    private String scheme;
    private String userInfo;
    private String host;
    private int port;
    private String path;
    private String query;
    private String fragment;

    /**
     * @param uri the URI to start from.
     * @throws URISyntaxException if it is not a valid URI.
     */
    public URIBuilder(String uri) throws URISyntaxException {
        // The string is parsed first, so a malformed URI fails here rather than in build().
        this(new URI(uri));
    }

    public URIBuilder(URI uri) {
        this.scheme = uri.getScheme();
        // Raw forms keep escapes such as %20 as they are. For IPv6, getHost() returns the
        // bracketed form "[::1]".
        this.userInfo = uri.getRawUserInfo();
        // Null for URIs without a server authority, e.g. "mailto:x". toString() then writes no
        // "//", userInfo or port.
        this.host = uri.getHost();
        // -1 when the URI has no port.
        this.port = uri.getPort();
        this.path = uri.getRawPath();
        this.query = uri.getRawQuery();
        this.fragment = uri.getRawFragment();
    }

    public URIBuilder setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public URIBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * @param port the port; -1 or less removes it.
     */
    public URIBuilder setPort(int port) {
        // Every negative value becomes -1, e.g. setPort(-5) stores -1, so toString() needs only
        // one check.
        this.port = port < 0 ? -1 : port;
        return this;
    }

    /**
     * @param path the encoded path; null or empty removes it.
     */
    public URIBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * @param query the encoded query without "?"; null or empty removes it.
     */
    public URIBuilder setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Builds the URI.
     *
     * @throws URISyntaxException if the parts do not form a valid URI.
     */
    public URI build() throws URISyntaxException {
        // The text is parsed again, so an invalid character in a set part surfaces here as
        // URISyntaxException.
        return new URI(toString());
    }

    /**
     * The URI as text, e.g. "https://host:8443/a/b?x=1".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append(':');
        }
        if (host != null) {
            sb.append("//");
            if (userInfo != null) {
                sb.append(userInfo).append('@');
            }
            // A bare IPv6 host gets brackets, e.g. "::1" becomes "[::1]". A host already bracketed
            // by URI.getHost() is left as is.
            boolean ipv6 = host.indexOf(':') >= 0 && !host.startsWith("[");
            sb.append(ipv6 ? "[" + host + "]" : host);
            if (port >= 0) {
                sb.append(':').append(port);
            }
        }
        if (path != null && !path.isEmpty()) {
            // Without this slash, "a/b" after host "h" would give "//ha/b" and change the host.
            if (host != null && !path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(path);
        }
        if (query != null && !query.isEmpty()) {
            sb.append('?').append(query);
        }
        // An empty fragment is kept and written as a lone "#".
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }
}
