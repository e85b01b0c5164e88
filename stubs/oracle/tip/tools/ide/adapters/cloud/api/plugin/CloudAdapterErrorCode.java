/* Stand-in for the adapter plug-in API's error codes: each has a message id, a published code and an English text. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.text.MessageFormat;

/**
 * Error codes whose message id is the constant's name. getLocalizedMessage looks the id up among
 * the constants and fills the {n} placeholders with MessageFormat, so ERR_IO_EXCEPTION with the
 * parameter "x" gives "I/O error while invoking x.". An unknown id is used as its own pattern, and
 * a malformed pattern is returned unformatted.
 */
public enum CloudAdapterErrorCode implements ErrorCode {
    ERR_BINARY_DATA_EXCEPTION("CLOUD-0001", "Error while handling binary data for {0}."),
    ERR_EMPTY_DEFINITION("CLOUD-0002", "The integration WSDL definition is empty."),
    ERR_INCOMING_PAYLOAD_ATTACHMENT_SIZE_EXCEEDS_MSG("CLOUD-0003", "The attachment size of the request to {0} exceeds the allowed limit."),
    ERR_INCOMING_PAYLOAD_SIZE_EXCEEDS_MSG("CLOUD-0004", "The size of the request to {0} exceeds the allowed limit of 10 MB."),
    ERR_INCOMING_PAYLOAD_SIZE_EXCEEDS_MSG_20MB("CLOUD-0005", "The size of the request to {0} exceeds the allowed limit of 20 MB."),
    ERR_INCOMING_RESPONSE_ATTACHMENT_SIZE_EXCEEDS_MSG("CLOUD-0006", "The attachment size of the response from {0} exceeds the allowed limit."),
    ERR_INCOMING_RESPONSE_SIZE_EXCEEDS_MSG("CLOUD-0007", "The size of the response from {0} exceeds the allowed limit of 10 MB."),
    ERR_INCOMING_RESPONSE_SIZE_EXCEEDS_MSG_20MB("CLOUD-0008", "The size of the response from {0} exceeds the allowed limit of 20 MB."),
    ERR_INVALID_USER_FOR_COLLOCATED_INVOCATION_MSG("CLOUD-0009", "The user {0} is not allowed to invoke the collocated integration."),
    ERR_IO_EXCEPTION("CLOUD-0010", "I/O error while invoking {0}."),
    ERR_LITMUS_REPLAY("CLOUD-0011", "Error while replaying the test for flow {0}."),
    ERR_MULTIPART_EXCEPTION("CLOUD-0012", "Error while handling multipart data for {0}."),
    ERR_NO_CONTENT_LENGTH_HEADER("CLOUD-0013", "The request to {0} has no Content-Length header."),
    ERR_OWSM_AUTHENTICATION_ACTION_MSG("CLOUD-0014", "Check the credentials and the security policy of the request."),
    ERR_PARSE_BODY_MISSING("CLOUD-0015", "The {0} payload has no body."),
    ERR_PARSE_HEADER_MISSING("CLOUD-0016", "The {0} payload has no header."),
    ERR_PARSE_PAYLOAD_MISSING("CLOUD-0017", "The {0} wrapper payload is missing."),
    ERR_PARSING_EXCEPTION("CLOUD-0018", "Error while parsing the message for {0}."),
    ERR_PAYLOAD_MISSING("CLOUD-0019", "The {0} payload is missing."),
    ERR_REJECTED_MSG("CLOUD-0020", "The request was rejected."),
    ERR_RESPONSE_REJECTED_MSG("CLOUD-0021", "The response was rejected."),
    ERR_SOAP_EXCEPTION("CLOUD-0022", "SOAP error: {0}"),
    ERR_SOAP_FAULT("CLOUD-0023", "The service at {0} returned a SOAP fault."),
    ERR_SWAGGER_MULTIPART_MSG("CLOUD-0024", "Multipart payloads are not described in the Swagger document."),
    ERR_SWAGGER_PATCH_MSG("CLOUD-0025", "The PATCH verb is not described in the Swagger document."),
    ERR_SWAGGER_TOPLEVEL_MSG("CLOUD-0026", "Top-level JSON arrays are not described in the Swagger document."),
    ERR_SWAGGER_XML_MSG("CLOUD-0027", "XML payloads are not described in the Swagger document."),
    ERR_WS_EXCEPTION("CLOUD-0028", "Web service error while invoking {0}.");

    private final String errorCode;
    private final String defaultText;

    CloudAdapterErrorCode(String errorCode, String defaultText) {
        this.errorCode = errorCode;
        this.defaultText = defaultText;
    }

    /** Name of the host's message bundle; here the English texts stand in for it. */
    public String getResourceBundle() {
        return "oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorMessages";
    }

    public String getMessageId() {
        return name();
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The English text of the code with the message id (the bundle is not read), or else the
     * message id. The parameters fill the {n} placeholders.
     */
    public static String getLocalizedMessage(String resourceBundle, String messageId, String... params) {
        String pattern = null;
        if (messageId != null) {
            for (CloudAdapterErrorCode code : values()) {
                if (code.getMessageId().equals(messageId)) {
                    pattern = code.defaultText;
                    break;
                }
            }
        }
        if (pattern == null) {
            pattern = messageId;
        }
        if (pattern == null || params == null || params.length == 0) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern).format(params);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
