/*
 * Works out the endpoint URL of a REST operation from a Swagger or OpenAPI definition served at
 * the connection's "connectionUrl". The constructor picks a delegate from the endpoint type. The
 * Swagger delegate downloads and parses the definition on every base-URL lookup, while the OpenAPI
 * delegate downloads it once at construction and hands it to an OpenApiConnectionUrlResolver. Both
 * delegates append the operation's resource name to the base URL and send headers built by the
 * outer getHeaders, which reads the outer context field. With no delegate or no connection URL,
 * the operation's "ResourceURI" property is returned instead.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.client.ClientResponse;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.impl.rest.RESTConstants.RESTEndpointType;
import oracle.soa.rest.converters.RESTConverterException;
import oracle.soa.rest.converters.utils.SwaggerUtils;
import oracle.tip.adapter.cloud.CloudAdapterUtil;

/**
 * Resolves the REST end point from a swagger or openapi definition.
 */
public class DefinitionMetadataParser {
    private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");
    private RESTConstants.RESTEndpointType endpointType = null;
    private CloudInvocationContext context = null;
    /**
     * Null when the endpoint type is neither swagger nor openapi; getEndpointUrl then returns the
     * "ResourceURI" operation property.
     */
    private MetadataParser delegate = null;

    /**
     * Initialize the metadata parser with definition type and (swagger or openapi3) and relevan CloudInvocationContext
     * @param endpointType
     * @param ctx
     */
    public DefinitionMetadataParser(RESTEndpointType endpointType, CloudInvocationContext ctx) {
        super();
        this.endpointType = endpointType;
        // The outer context must be set before a delegate is built, because the OpenAPI delegate's
        // constructor calls the outer getHeaders, which reads this field.
        context = ctx;

        if (endpointType.equals(RESTEndpointType.swagger))
            delegate = new SwaggerMetaDataParser(ctx);
        // Building the OpenAPI delegate performs the HTTP GET at once, so this constructor throws
        // IllegalStateException when the definition cannot be fetched or comes back empty.
        if (this.endpointType.equals(RESTEndpointType.openapi))
            delegate = new OpenApiMetaDataParser(ctx);
    }

    /**
     * Initialize the metadata parser with definition type and (swagger or openapi3) and relevan CloudInvocationContext
     * @param endpointTypeString
     * @param ctx
     */
    public DefinitionMetadataParser(String endpointTypeString, CloudInvocationContext ctx) {
        this(getEndpointType(endpointTypeString), ctx);
    }

    private static RESTEndpointType getEndpointType(String endpointTypeString) {
        // Enum.valueOf is case-sensitive, so only an exact constant name such as "swagger" or
        // "openapi" maps to a type; a string like "Swagger" throws IllegalArgumentException and
        // null throws NullPointerException.
        return RESTEndpointType.valueOf(endpointTypeString);
    }

    /**
     * Return the "Endpoint" Server URL that you can use as RootURL
     * @return
     * @throws Exception
     */
    public String getEndpointUrl() throws Exception {
        String connectionURI = (String) context.getCloudConnectionProperties().get("connectionUrl");
        // The connection URL is checked here as well as in the delegates, because the OpenAPI
        // delegate skips building its resolver when that URL is missing.
        if (delegate == null || connectionURI == null) {
            logger.log(Level.WARNING, "Delegate:" + delegate + " Connection URI: " + connectionURI
                       + " Using Resource URI as Endpoint URI");
            return (String) context.getCloudOperationProperties().get("ResourceURI");
        }
        return delegate.getEndpointUrl();
    }

    public RESTEndpointType getEndpointType() {
        return endpointType;
    }

    /**
     * Common contract for the two delegates: getBaseUrl yields the server root and getEndpointUrl
     * appends the resource name to it.
     */
    private interface MetadataParser {
        String getEndpointUrl() throws Exception;

        String getBaseUrl() throws Exception;
    }

    public class SwaggerMetaDataParser implements MetadataParser {
        private CloudInvocationContext context = null;
        private String connectionURI = null;

        public SwaggerMetaDataParser(CloudInvocationContext context) {
            super();
            this.context = context;
            connectionURI = (String) context.getCloudConnectionProperties().get("connectionUrl");
            logger.log(Level.FINE, "Connection URI:" + connectionURI + " Delegate:" + this.getClass());
        }

        /**
         * Retrievs the endpoint URL from the swagger definition at the connection URL.
         * @return
         * @throws Exception
         */
        public String getEndpointUrl() throws Exception {
            if (connectionURI == null) {
                logger.log(Level.WARNING, "Connection URI is null. Using Resource URI as Endpoint URI");
                return (String) context.getCloudOperationProperties().get("ResourceURI");
            }
            // Plain concatenation with no separator: a base "/api" and resource name "/orders"
            // give "/api/orders", and a null base yields null rather than a partial URL.
            String baseUrl = getBaseUrl();
            String endpointUrl = baseUrl == null ? null : (baseUrl + RESTUtil.getResourceName(context));
            logger.log(Level.FINE, "Connection URI:" + connectionURI + "Base URI:" + baseUrl + 
                       " Endpoint URL" + endpointUrl);
            return endpointUrl;
        }



        /**
         * Issues a fresh GET of the definition on each call, so every getEndpointUrl costs one
         * HTTP round trip; transport, empty-body and parse failures are logged and rethrown
         * unchanged.
         */
        public String getBaseUrl() throws Exception {
            String response =null;
            Properties connProperties = RESTUtil.getConnectionProperties(context);
            ClientResponse cResponse = null;
            try {
                cResponse =
                        RESTUtil.invokeHttpMethod(connectionURI, "GET", connProperties,
                                                  null, null, getHeaders(), null);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            try {
                ClientResponseHandler crh = new ClientResponseHandler(cResponse);
                response = crh.getResponseAsString(true);
                if (response == null) {
                    logger.log(Level.SEVERE, "Empty response for:" + connectionURI);
                    throw new Exception("Empty response for " + connectionURI);
                }
            } catch (CloudInvocationException e) {
                logger.log(Level.SEVERE, "Error getting response from:" + connectionURI, e);
                throw e;
            }
        
            try {
                return SwaggerUtils.getBaseUrl(response, connectionURI);
            } catch (RESTConverterException e) {
                logger.log(Level.SEVERE, "Can't retrive base URL from: " + connectionURI, e);
                throw e;
            }
        }

    }

    public class OpenApiMetaDataParser implements MetadataParser {
        private CloudInvocationContext context = null;
        private String connectionURI = null;
        private OpenApiConnectionUrlResolver connectionUrlResolver;

        public OpenApiMetaDataParser(CloudInvocationContext context) {
            super();
            this.context = context;
            connectionURI = (String) context.getCloudConnectionProperties().get("connectionUrl");
            logger.log(Level.FINE, "Connection URI:" + connectionURI + " Delegate:" + this.getClass());
            // Without a connection URL no request is made and connectionUrlResolver stays null.
            if (connectionURI == null)
                return;

            Properties connProperties = RESTUtil.getConnectionProperties(context);
            ClientResponse cResponse = null;
            try {
                Map<String, Object> headers = null;
                // Collocated calls pass null headers, so neither the security headers nor the JSON
                // Accept header is sent; otherwise the outer getHeaders supplies both.
                if (isCollocated(context))
                    logger.log(Level.FINE, "Connection URI:" + connectionURI + " is Colocated (skipHeaders):" +
                               this.getClass());
                else
                    headers = getHeaders();
                cResponse =
                        RESTUtil.invokeHttpMethod(connectionURI, "GET", connProperties,
                                                  null, null, headers, null);
            } catch (Exception e) {
                // Failures are wrapped in the unchecked IllegalStateException, so they propagate
                // out of the outer constructor, which declares no checked exceptions.
                throw new IllegalStateException(e);
            }
            String response;
            try {
                ClientResponseHandler crh = new ClientResponseHandler(cResponse);
                response = crh.getResponseAsString(true);
                if (response == null) {
                    logger.log(Level.SEVERE, "Empty response for:" + connectionURI);
                    throw new IllegalStateException("Empty response for " + connectionURI);
                }
            } catch (CloudInvocationException e) {
                logger.log(Level.SEVERE, "Error getting response from:" + connectionURI, e);
                throw new IllegalStateException(e);
            }
            // The definition is parsed once here; each later getBaseUrl call reuses this resolver
            // with no further HTTP traffic.
            connectionUrlResolver = new OpenApiConnectionUrlResolver(response);

        }

        /**
         * Builds the endpoint URL from the base URL resolved from the OpenAPI definition.
         * @return
         * @throws Exception
         */
        public String getEndpointUrl() throws Exception {
            // Same composition as the Swagger delegate: base URL plus resource name, or null when
            // no base URL is resolved.
            String baseUrl = getBaseUrl();
            String endpointUrl = baseUrl == null ? null : (baseUrl + RESTUtil.getResourceName(context));
            logger.log(Level.FINE, "Connection URI:" + connectionURI + "Base URI:" + baseUrl + 
                       " Endpoint URL" + endpointUrl);
            return endpointUrl;
        }



        public String getBaseUrl() throws Exception {
            return connectionUrlResolver.getBaseUrl();
        }
    }

    /**
     * Returns false if the connection's plugin id is "REST" and true if deployed cloud
     * adapter is "localCloudAdapter". Otherwise returns the "isCollocated" context object.
     * @param invocationContext the CloudInvocationContext object
     * @return whether the invocation is collocated
     */
    private boolean isCollocated(CloudInvocationContext invocationContext) {
        String pluginId = getPluginId(invocationContext);
        // A plugin id of "REST" in any letter case forces a non-collocated result, ahead of the
        // local-adapter check.
        if ("REST".equalsIgnoreCase(pluginId)) {
            return false;
        }

        /**
         * careful that we don't break collocation if cloud adapter is "localCloudAdapter"
         */
        Map connectionProperties= invocationContext.getCloudConnectionProperties();
        if (CloudAdapterUtil.isLocalAdapter(connectionProperties)) {
            invocationContext.getLoggingService().logDebug("[RestAdapterMessageHandler] isCollocated returing true for local adapter");
            return true;
        }

        // An absent "isCollocated" context object counts as false; a present one must be a Boolean
        // for the cast to succeed.
        return invocationContext.getContextObject("isCollocated") == null ? false :
                ((Boolean) invocationContext.getContextObject("isCollocated")).booleanValue();
    }


    /**
     * Returns the plugin Id of the connection from the connection properties of the
     * invocation context.
     * @param invocationContext the CloudInvocationContext object
     * @return the plugin id of the connection
     */
    private String getPluginId(CloudInvocationContext invocationContext) {
        String pluginId =
            (String) invocationContext.getCloudConnectionProperties().get("pluginID");
        return pluginId;
    }


    public Map<String, Object> getHeaders() {
        Map<String, Object> headerMap = RESTUtil.getSecurityHeaders(context);
        // The JSON Accept header is added only when the operation property "connectionType" equals
        // the swagger constant's string form, and it is put into the map returned by
        // RESTUtil.getSecurityHeaders.
        if (RESTConstants.RESTEndpointType.swagger.toString().equals(context.getCloudOperationProperties().get("connectionType")))
            headerMap.put(RESTConstants.Header.ACCEPT.getName(), MediaType.APPLICATION_JSON_TYPE);
        return headerMap;
    }

}
