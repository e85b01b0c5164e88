/* Stand-in for the host's activity-stream helpers: fills the diagnostic context and writes activity lines to a java.util.logging logger. */
package oracle.tip.adapter.api;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ActivityStreamUtil {

    private static final Logger LOGGER = Logger.getLogger("oracle.tip.adapter.activitystream");
    private static final String MASK = "*****";

    private ActivityStreamUtil() {
    }

    /** Renders form fields as name=value lines; list values are joined with commas. */
    public static String formDataToString(Map<?, ?> formData) {
        if (formData == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : formData.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                v = join((List<?>) v, ",");
            }
            sb.append(e.getKey()).append('=').append(v).append('\n');
        }
        return sb.toString();
    }

    /** Replaces the text content of each given node with a mask. */
    public static void maskSecurityHeaderValues(NodeList nodes) {
        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n != null) {
                n.setTextContent(MASK);
            }
        }
    }

    /** Renders HTTP headers as "name: value" lines. */
    public static String getResponseHttpHeaders(Map<String, ? extends List<?>> headers) {
        if (headers == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ? extends List<?>> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ");
            if (e.getValue() != null) {
                sb.append(join(e.getValue(), ", "));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String join(List<?> values, String separator) {
        StringJoiner joiner = new StringJoiner(separator);
        for (Object v : values) {
            joiner.add(String.valueOf(v));
        }
        return joiner.toString();
    }

    public static void setNativeResponsePayload(DiagnosticContext ctx, String payload) {
        setNativeResponsePayload(ctx, payload, null);
    }

    /** Stores the native response payload's length (and media type) when tracing is on. */
    public static void setNativeResponsePayload(DiagnosticContext ctx, String payload, String mediaType) {
        if (ctx == null || !ctx.isTracingEnabled()) {
            return;
        }
        if (payload != null) {
            ctx.setResponseContentLength(payload.length());
        }
        if (mediaType != null) {
            ctx.setObject("responseMediaType", mediaType);
        }
    }

    /** Stores what was sent in a multipart request when tracing is on. */
    public static void setDiagnosticForMultiRequest(DiagnosticContext ctx, Object restPayload, String attachmentMetadata,
                                                    String payload, String fileFormFieldNames, String requestMediaType,
                                                    String configuredMediaType) {
        if (ctx == null || !ctx.isTracingEnabled()) {
            return;
        }
        String text = payload != null ? payload : (restPayload == null ? null : String.valueOf(restPayload));
        if (text != null) {
            ctx.setRequestContentLength(text.length());
        }
        ctx.setRequestMediaType(requestMediaType);
        ctx.setObject("requestAttachmentMetadata", attachmentMetadata);
        ctx.setObject("fileFormFieldNames", fileFormFieldNames);
        ctx.setObject("configuredMediaType", configuredMediaType);
    }

    /** Writes one activity-stream line for an invocation. */
    public static void writeMessage(long payloadSize, String comment, String actionType, DiagnosticContext ctx,
                                    long execTimeMS, String actionName, String targetOperation, String flowCode,
                                    String flowVersion, String flowId) {
        if (ctx == null || !LOGGER.isLoggable(Level.INFO)) {
            return;
        }
        LOGGER.info("[" + flowCode + " " + flowVersion + " #" + flowId + "] " + actionType + " " + actionName + "."
                    + targetOperation + " " + comment + " (" + payloadSize + " bytes, " + execTimeMS + " ms"
                    + (ctx.errorOccured() ? ", error" : "") + ")");
    }
}
