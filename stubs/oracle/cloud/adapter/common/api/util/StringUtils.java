/* Stand-in for the adapters' common string helpers: splitting a URL into its address and query parameters. */
package oracle.cloud.adapter.common.api.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * The query parameters of a URL, in order, values as they appear (no decoding). A parameter
     * without "=" gets the empty value; for a repeated name the last value wins. Returns null when
     * the URL has no query. A "#fragment" is ignored.
     */
    public static Map<String, String> getQueryParams(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** The URL up to (not including) its "?" or "#"; null stays null. */
    public static String getUrlWithoutParameters(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int hash = url.indexOf('#');
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        return url.substring(0, end);
    }
}
