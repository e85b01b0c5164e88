/* Stand-in for the multi-resource trigger's request router: picks the configured operation whose resource path and verb match a request. */
package oracle.cloud.adapter.rest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.connector.api.CloudAdapterLoggingService;

/**
 * Operations are listed in the operation property "operations" (comma separated); each one has
 * "&lt;op&gt;.ResourceURI" (e.g. "/orders/{id}") and "&lt;op&gt;.HttpVerb". Without an operation
 * list the plain "ResourceURI"/"HttpVerb" pair describes the single operation named by
 * "targetOperation". Paths are compared segment by segment, ignoring a trailing "/"; a
 * "{name}" template matches any one non-empty segment (it may also sit inside a segment, as in
 * "{id}.json"). When several paths match, the one with the most literal segments wins.
 */
public class RESTRequestDispatcher {

    private static final Pattern TEMPLATE = Pattern.compile("\\{[^/}]+\\}");

    private final Map cloudOperationProperties;
    private final CloudAdapterLoggingService logger;

    public RESTRequestDispatcher(Map cloudOperationProperties, CloudAdapterLoggingService logger, String sdkVersion) {
        this.cloudOperationProperties = cloudOperationProperties;
        this.logger = logger;
    }

    /**
     * @param pathInfo the request path relative to the endpoint, e.g. "/orders/5"
     * @param httpMethod the request verb
     * @param strict when true a miss throws; when false a miss answers null
     * @return the name of the matching operation
     * @throws MultiResourceValidationException 404 when no path matches, 405 when a path matches but
     *         not with this verb (the allowed verbs are carried by the exception)
     */
    public String getOperationName(String pathInfo, String httpMethod, boolean strict)
        throws MultiResourceValidationException {
        String[] requestSegments = segments(pathInfo);
        List<String> operations = getOperations();

        String best = null;
        int bestScore = -1;
        Set<String> allowed = new LinkedHashSet<String>();
        for (String op : operations) {
            String resourceURI = property(op, "ResourceURI");
            int score = matchScore(segments(resourceURI), requestSegments);
            if (score < 0) {
                continue;
            }
            String verb = property(op, "HttpVerb");
            if (verb != null && httpMethod != null && verb.trim().equalsIgnoreCase(httpMethod.trim())) {
                if (score > bestScore) {
                    best = op;
                    bestScore = score;
                }
            } else if (verb != null) {
                allowed.add(verb.trim().toUpperCase());
            }
        }
        if (best != null) {
            debug("request " + httpMethod + " " + pathInfo + " routed to operation [" + best + "]");
            return best;
        }
        if (!strict) {
            return null;
        }
        if (!allowed.isEmpty()) {
            throw new MultiResourceValidationException(405, "Method " + httpMethod + " is not allowed for resource " + pathInfo,
                                                       String.join(",", allowed));
        }
        throw new MultiResourceValidationException(404, "No resource is configured for " + pathInfo);
    }

    private List<String> getOperations() {
        List<String> result = new ArrayList<String>();
        Object ops = cloudOperationProperties == null ? null : cloudOperationProperties.get("operations");
        if (ops != null && ops.toString().trim().length() > 0) {
            for (String op : ops.toString().split(",")) {
                if (op.trim().length() > 0) {
                    result.add(op.trim());
                }
            }
        } else if (cloudOperationProperties != null && cloudOperationProperties.get("ResourceURI") != null) {
            Object target = cloudOperationProperties.get("targetOperation");
            result.add(target == null ? "" : target.toString());
        }
        return result;
    }

    private String property(String op, String key) {
        if (cloudOperationProperties == null) {
            return null;
        }
        Object value = op.length() == 0 ? null : cloudOperationProperties.get(op + "." + key);
        if (value == null && op.length() == 0) {
            value = cloudOperationProperties.get(key);
        }
        return value == null ? null : value.toString();
    }

    private static String[] segments(String path) {
        if (path == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    /** -1 for no match, otherwise the number of literal (non-template) segments. */
    private static int matchScore(String[] template, String[] request) {
        if (template.length != request.length) {
            return -1;
        }
        int literal = 0;
        for (int i = 0; i < template.length; i++) {
            String t = template[i];
            if (TEMPLATE.matcher(t).find()) {
                if (!segmentRegex(t).matcher(request[i]).matches()) {
                    return -1;
                }
            } else if (t.equals(request[i])) {
                literal++;
            } else {
                return -1;
            }
        }
        return literal;
    }

    private static Pattern segmentRegex(String templateSegment) {
        StringBuilder sb = new StringBuilder();
        Matcher m = TEMPLATE.matcher(templateSegment);
        int last = 0;
        while (m.find()) {
            sb.append(Pattern.quote(templateSegment.substring(last, m.start())));
            sb.append("[^/]+");
            last = m.end();
        }
        sb.append(Pattern.quote(templateSegment.substring(last)));
        return Pattern.compile(sb.toString());
    }

    private void debug(String message) {
        if (logger != null) {
            logger.logDebug("[RESTRequestDispatcher] " + message);
        }
    }
}
