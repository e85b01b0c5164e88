/* Stand-in for the old HTTP client's cookie: a plain holder whose toString() gives the Set-Cookie form. */
package HTTPClient;

import java.io.Serializable;
import java.util.Date;

public class Cookie implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String domain;
    private final String path;
    private final Date expires;
    private final boolean secure;

    public Cookie(String name, String value, String domain, String path, Date expires, boolean secure) {
        this.name = name;
        this.value = value == null ? "" : value;
        this.domain = domain;
        this.path = path;
        this.expires = expires;
        this.secure = secure;
    }

    /** The cookie as in a Set-Cookie header, e.g. {@code JSESSIONID=abc; path=/; domain=host; secure}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('=').append(value);
        if (path != null) {
            sb.append("; path=").append(path);
        }
        if (domain != null) {
            sb.append("; domain=").append(domain);
        }
        if (expires != null) {
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(
                    "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
            fmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            sb.append("; expires=").append(fmt.format(expires));
        }
        if (secure) {
            sb.append("; secure");
        }
        return sb.toString();
    }
}
