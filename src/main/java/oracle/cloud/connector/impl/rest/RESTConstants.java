/*
 * Gathers the fixed strings and small enums that the REST connector code shares: property and
 * element names, HTTP and CORS header names, multipart subtypes, OAuth parameter names, internal
 * error codes and security key names. Every member is a compile-time constant or an enum, so the
 * class holds no state and needs no instance or call order. Because it implements CommonConstants,
 * that interface's constants can also be reached through RESTConstants. Several strings appear
 * under more than one name, such as "QueryParameters", "RequestMediaType" and "Content-Type", so
 * code using either constant matches the same text.
 */
package oracle.cloud.connector.impl.rest;

import oracle.cloud.adapter.common.CommonConstants;

public class RESTConstants implements CommonConstants {
    /**
     * The two skip-control constants differ in their first letter's case and in the trailing "s",
     * so they are distinct strings, and a lookup by one never finds a value stored under the
     * other.
     */
    public static final String SKIP_CONTROLL_CHARS = "SkipControllCharacters";
    public static final String SKIP_CONTROLL_CHARS_T =
        "skipControllCharacter";
    public static final String REST_ENDPOINT_DESCRIPTION =
        "restEndpointDescription";
    /**
     * These request names mirror the RESPONSE_ names further down: media type, element name,
     * element namespace and sample.
     */
    public static final String REQUEST_MEDIA_TYPE = "RequestMediaType";
    public static final String REQUEST_ELEMENT_NAME = "RequestElementName";
    public static final String REQUEST_ELEMENT_NS = "RequestElementNS";
    public static final String REQUEST_SAMPLE = "RequestSample";
    public static final String MULTIPART_REQUEST_PAYLOAD_TYPE =
        "multipartRequestPayloadType";
    public static final String MULTIPART_RESPONSE_PAYLOAD_TYPE =
        "multipartResponsePayloadType";
    /**
     * These are subtypes only; after the "multipart/" prefix they give the standard
     * multipart/form-data and multipart/mixed media types.
     */
    public static final String MULTIPART_FORM_DATA_SUBTYPE =
        "form-data";
    public static final String MULTIPART_MIXED_SUBTYPE =
        "mixed";
    public static final String MULTIPART_CONTENT_DISPOSITION_HEADER_NAME =
        "Content-Disposition";
    public static final String IS_RESPONSE_RAW_BYTES = "isResponseRawBytes";
    public static final String IS_REQUEST_RAW_BYTES = "isRequestRawBytes";
    public static final String RESPONSE_MEDIA_TYPE = "ResponseMediaType";
    public static final String RESPONSE_ELEMENT_NAME = "ResponseElementName";
    public static final String RESPONSE_ELEMENT_NS = "ResponseElementNS";
    public static final String RESPONSE_SAMPLE = "ResponseSample";
    public static final String RESPONSE_SCHEMA_MAP = "ResponseSchemaMap";
    public static final String REQUEST_SCHEMA_MAP = "RequestSchemaMap";
    public static final String RESOURCE_URI = "ResourceURI";
    public static final String HTTP_VERB = "HttpVerb";
    public static final String CONNECTION_URL = "connectionUrl";
    public static final String QUERY_PARAMETERS = "QueryParameters";
    public static final String CRED_USERNAME = "username";
    public static final String CRED_PASSWORD = "password";
    public static final String TEMPLATE_PARAMETERS_ELEMENT_NAME =
        "TemplateParameters";
    /**
     * Holds the same text as QUERY_PARAMETERS, so the two are interchangeable wherever only string
     * equality matters.
     */
    public static final String QUERY_PARAMETERS_ELEMENT_NAME =
        "QueryParameters";
    public static final String ATTACHMENT_ELEMENT_NAME = "attachment";
    public static final String ATTACHMENTS_ELEMENT_NAME = "attachments";
    public static final String ATTACHMENT_PROPERTIES_ELEMENT_NAME =
        "attachmentProperties";
    public static final String ATTACHMENT_PROPERTY_CONTENT_ID = "contentId";
    public static final String ATTACHMENT_PROPERTY_CONTENT_TYPE =
        "contentType";
    public static final String ATTACHMENT_PROPERTY_TRANSFER_ENCODING =
        "transferEncoding";
    public static final String ATTACHMENT_PROPERTY_PART_NAME =
        "partName";
    public static final String ATTACHMENT_PROPERTY_CONTENT_DISPOSITION =
        "contentDisposition";
    public static final String ATTACHMENT_PROPERTY_CONTENT_DESCRIPTION =
        "contentDescription";
    public static final String ATTACHMENT_PROPERTY_CHARACTER_SET =
        "characterSet";
    public static final String ATTACHMENT_PROPERTY_ATTACHMENT_KEY =
        "attachmentKey";
    public static final String ATTACHMENT_PROPERTY_ATTACHMENT_REFERENCE =
        "attachmentReference";
    public static final String ATTACHMENT_PROPERTY_FILE_INPUT_HTML_FIELD_NAME =
        "fileInputHtmlFieldName";
    /**
     * Namespace URIs are compared as exact strings, so any change in case or a trailing slash
     * yields a different namespace.
     */
    public static final String ORACLE_ATTACHMENT_TYPE_NS =
        "http://xmlns.oracle.com/cloud/ics/attachment/v1/types";
    public static final String ORACLE_BINARY_TYPE_NS =
        "http://xmlns.oracle.com/cloud/ics/binary/v1/types";
    public static final String STREAM_REFERENCE = "streamReference";
    public static final String JERSEY_2_SUPPORT_FEATURE_ID =
        "oic.adapters.rest.jersey2.migration";

    /**
     * These names are dotted and lowercase, unlike the underscore OAuth 1.0 parameter names in the
     * next group.
     */
    public static final String OAUTH_ACCESS_TOKEN_URI =
        "oauth.access.token.uri";
    public static final String OAUTH_CLIENT_ID = "oauth.client.id";
    public static final String OAUTH_CLIENT_SECRET = "oauth.client.secret";
    public static final String OAUTH_SCOPE = "oauth.scope";
    public static final String OAUTH_ACCESS_TOKEN = "oauth.access.token";
    public static final String OAUTH_REFRESH_TOKEN = "oauth.refresh.token";
    public static final String OAUTH_REQUEST_CONTENT_TYPE =
        "oauth.request.content.type";

    /**
     * These values equal the OAuth 1.0 protocol parameter names, which must keep their exact
     * spelling and case.
     */
    public static final String OAUTH_ONE_CONSUMERKEY = "oauth_consumer_key";
    public static final String OAUTH_ONE_CONSUMERSECRET = "oauth_consumer_secret";
    public static final String OAUTH_ONE_TOKEN = "oauth_token";
    public static final String OAUTH_ONE_TOKENSECRET = "oauth_token_secret";
    public static final String OAUTH_ONE_REALM = "realm";
    public static final String OAUTH_ONE_SIGNATURE_METHOD =
        "oauth_signature_method";
    public static final String OAUTH_ONE_SIGNATURE = "oauth_signature";
    public static final String OAUTH_ONE_TIMESTAMP = "oauth_timestamp";
    public static final String OAUTH_ONE_NONCE = "oauth_nonce";
    public static final String OAUTH_ONE_VERSION = "oauth_version";

    public static final String ALLOWED_CIRCULAR_DEPENDENCY_DEPTH =
        "circularDependency";
    public static final String FAULT_NAME = "APIInvocationError";
    public static final String DEFAULT_FAULT_MEDIATYPE = "application/json";
    public static final String XML_JSON_FILTER = "xmlToJsonFilter";
    /**
     * These are lowercase Content-Encoding tokens, so an equals check against them would not match
     * "GZIP"; equalsIgnoreCase would.
     */
    public static final String CONTENT_ENCODING_GZIP = "gzip";
    public static final String CONTENT_ENCODING_DEFLATE = "deflate";
    public static final String ALLOWED_METHOD = "Allowed-Method";
    public static final String IS_NILLALE_SUPPORTED = "isNillableSupported";
    public static final String REQ_JSON_TOP_LEVEL_ARRAY =
        "requestJsonTopLevelArray";
    public static final String RES_JSON_TOP_LEVEL_ARRAY =
        "responseJsonTopLevelArray";
    public static final String JSON_TOP_LEVEL_ARRAY = "jsonTopLevelArray";
    public static final String SKIP_NON_SCHEMA_ELEMENTS =
        "skipNonSchemaElement";
    public static final String BASE_URL="baseUrl";
    public static final String CONNECTION_TYPE="connectionType";
    public static final String RESOURCE_NAME="ResourceName";
    
    // Data conversion types.
    public enum TRANSLATION_TYPE {
        /**
         * Five values: each IN_ and OUT_ prefix pairs with both orders, XML to native and native
         * to XML, plus UNKNWON.
         */
        IN_NATIVE_XML, IN_XML_NATIVE, UNKNWON, OUT_XML_NATIVE, OUT_NATIVE_XML
    }

    /**
     * The constant names are lowercase, so RESTEndpointType.valueOf("swagger") returns swagger,
     * while valueOf("SWAGGER") throws IllegalArgumentException.
     */
    public enum RESTEndpointType {
        omd, raml,swagger,restapi,openapi
    }
    
    /**
     * Holds the CORS response header names and the OPTIONS method used by preflight requests.
     * CONTENT_TYPE repeats HEADER.CONTENT_TYPE and REQ_MEDIA_TYPE repeats REQUEST_MEDIA_TYPE, so
     * each pair holds equal strings.
     */
    public final static class TRANSPORT {
        public static final String OPTIONS = "OPTIONS";
        public static final String ACCESS_ORIGIN =
            "Access-Control-Allow-Origin";
        public static final String ACCESS_METHODS =
            "Access-Control-Allow-Methods";

        public static final String ACCESS_HEADERS =
            "Access-Control-Allow-Headers";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String REQ_MEDIA_TYPE = "RequestMediaType";

        public static final String ORIGIN = "Origin";
        public static final String TRANSFER_ENCODING_HEADER =
            "Transfer-Encoding";
        /**
         * This is the Transfer-Encoding value for a body sent in chunks with no Content-Length.
         */
        public static final String CHUNKED_ENCODING = "chunked";
    }

    /**
     * Holds eight plain header-name strings; the Header enum below has seven, since it has no
     * CONTENT_TRANSFER_ENCODING.
     */
    public final static class HEADER {
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String ACCEPT = "Accept";
        public static final String AUTHORIZATION = "Authorization";
        public static final String DATE = "Date";
        public static final String CONTENT_ENCODING = "Content-Encoding";
        public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
        public static final String USER_AGENT = "User-Agent";
    }

    /**
     * Each entry pairs an HTTP header name with a default value. toString is not overridden, so
     * Header.CONTENT_TYPE.toString() gives "CONTENT_TYPE"; getName() gives "Content-Type".
     */
    public static enum Header {

        CONTENT_TYPE("Content-Type", ""),
        CONTENT_LENGTH("Content-Length", ""),
        ACCEPT("Accept", ""),
        AUTHORIZATION("Authorization", ""),
        DATE("Date", ""),
        CONTENT_ENCODING("Content-Encoding", ""),
        /**
         * USER_AGENT is the only entry with a non-empty default; every other entry returns "" from
         * defaultValue().
         */
        USER_AGENT("User-Agent", "oracle-cloud-rest");

        /**
         * Both fields are final and are set once by the constructor, so each constant's name and
         * default never change.
         */
        private final String name, defaultValue;

        private Header(String name, String defaultValue) {

            this.name = name;
            this.defaultValue = defaultValue;
        }

        public String defaultValue() {
            return defaultValue;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Unlike Header, this enum overrides toString to return the header name and has no getName.
     * String concatenation or String.valueOf on x_ics_use_x_www_form_urlencoded therefore yields
     * "x-ics-use-x-www-form-urlencoded".
     */
    public static enum IcsHeader {

        /**
         * The default is the string "true", not a boolean; Boolean.parseBoolean(defaultValue())
         * turns it into true.
         */
        x_ics_use_x_www_form_urlencoded("x-ics-use-x-www-form-urlencoded", "true"),
        x_ics_multipartResponsePayloadType("x_ics_multipartResponsePayloadType", "");

        private final String name, defaultValue;

        private IcsHeader(String name, String defaultValue) {

            this.name = name;
            this.defaultValue = defaultValue;
        }


        public String toString() {

            return this.name;
        }


        public String defaultValue() {

            return defaultValue;

        }

    }
    
    /**
     * Every code starts with "REST_" and ends with "_ERR"; the middle marks request, response,
     * auth-init or client-response handling.
     */
    public static final class INTERNAL_ERROR_CODES {
        public static final String REQ_HDR_PROCESSING = "REST_REQ_HDR_ERR";
        public static final String REQ_OPR_PROCESSING = "REST_REQ_OPR_ERR";
        public static final String REQ_PLD_PROCESSING = "REST_REQ_PLD_ERR";
        public static final String RES_HDR_PROCESSING = "REST_RES_HDR_ERR";
        public static final String RES_PLD_PROCESSING = "REST_RES_PLD_ERR";
        public static final String OAUTH_INIT_PROCESSING = "REST_AUTH_INIT_ERR";
        public static final String CLIENT_RES_PROCESSING = "REST_CLIENT_RES_ERR";

    }

    /**
     * Every value here except CREDENTIAL_MAP equals its field name.
     */
    public static final class BASIC_SECURITY {
        public static final String OAUTH_CREDENTIALS_ACCESS_TOKEN =
            "OAUTH_CREDENTIALS_ACCESS_TOKEN";
        public static final String OAUTH_ACCESS_TOKEN_EXP_TIME =
            "OAUTH_ACCESS_TOKEN_EXP_TIME";
        public static final String OAUTH_AUTHORIZATION_CODE_CREDENTIALS =
            "OAUTH_AUTHORIZATION_CODE_CREDENTIALS";
        public static final String OAUTH_CREDENTIALS_REFRESH_TOKEN =
            "OAUTH_CREDENTIALS_REFRESH_TOKEN";
        public static final String OAUTH_ONE_TOKEN_BASED = "OAUTH_ONE_TOKEN_BASED";
        public static final String CREDENTIAL_MAP = "oracle.cloud.adapter";
        public static final String CUSTOM_SINGLE_TOKEN = "CUSTOM_SINGLE_TOKEN";
    }

    public static final class ADVANCED_SECURITY {
        public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    }
}
