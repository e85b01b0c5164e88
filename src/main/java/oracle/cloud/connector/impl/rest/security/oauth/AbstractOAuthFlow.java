/*
 * Base for the OAuth token flows: subclasses supply generateAccessToken, and the shared refresh
 * path here trades a refresh token for a new access token over a Jersey 1 client. Endpoint, client
 * id, secret, content type and scope come from the caller's property map. The request is posted
 * with the client's Basic credentials, and OAuthUtil turns the JSON reply into Properties, from
 * which only access_token is returned.
 */
package oracle.cloud.connector.impl.rest.security.oauth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import oracle.cloud.connector.impl.RTNetworkUtil;
import oracle.cloud.connector.impl.rest.RESTUtil;

public abstract class AbstractOAuthFlow {

    /**
     * Implementations return the access token for their own grant type, built from the same
     * property map keys that the refresh path reads.
     */
    public abstract String generateAccessToken(final Map<String, String> props) throws IOException;

    /**
     * Reads the reply whatever its HTTP status, so an error body without access_token yields null
     * rather than an exception.
     */
    public String generateAccessTokenFromRefreshToken(final Map<String, String> props, final String refreshToken) throws IOException {
        String accessTokenUri = props.get("oauth.access.token.uri");
        String clientId = props.get("oauth.client.id");
        String clientSecret = props.get("oauth.client.secret");        
        String contentType = props.get("oauth.request.content.type");
        String scope = props.get("oauth.scope");

        // Each connection is opened by RTNetworkUtil with the whole property map copied into a
        // fresh Properties, so network settings carried in props reach the connection; the
        // anonymous factory captures the map, hence the final parameter.
        Client client =
            new Client(new URLConnectionClientHandler(new HttpURLConnectionFactory() {


            public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
                Properties allprops = new Properties();
                allprops.putAll(props);
                return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url, allprops);
            }
        }));
        // The client id and secret travel only as a Basic Authorization header, not in the body.
        client.addFilter(new HTTPBasicAuthFilter(clientId, clientSecret));
        WebResource service = client.resource(UriBuilder.fromUri(accessTokenUri).build()); 
        // No configured content type means form encoding. MediaType.equals also compares
        // parameters, so a value such as application/json; charset=UTF-8 matches neither branch
        // below and is posted with a null body.
        MediaType mediaType = RESTUtil.isNull(contentType) ? MediaType.APPLICATION_FORM_URLENCODED_TYPE : MediaType.valueOf(contentType);

        Object content = null;
        if (mediaType.equals(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
            content = new MultivaluedMapImpl();
            ((MultivaluedMapImpl)content).add("grant_type", "refresh_token");  
            ((MultivaluedMapImpl)content).add("refresh_token", refreshToken);
            // A null or empty scope is left out of the request.
            if (scope != null && !scope.isEmpty()) {
                ((MultivaluedMapImpl)content).add("scope", scope);
            }
        } else if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
            // The JSON body is serialised up front to bytes, e.g.
            // {"grant_type":"refresh_token","refresh_token":"r1","scope":"read"} for token r1 and
            // scope read.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator generator = jsonFactory.createJsonGenerator(baos);
            ObjectMapper mapper = new ObjectMapper(); 
            ObjectNode impElement = mapper.createObjectNode();
            impElement.put("grant_type", "refresh_token");
            impElement.put("refresh_token", refreshToken);
            if (scope != null && !scope.isEmpty()) {
                impElement.put("scope", scope);
            }
            mapper.writeTree(generator, impElement);
            content = baos.toByteArray();
        }

        ClientResponse response = service.type(mediaType).post(ClientResponse.class, content);
        Properties properties= null;        
        InputStream is = response.getEntityInputStream();
        Throwable e = null;
        // On a parse failure the original error is rethrown, and any close failure is attached to
        // it as suppressed so it cannot hide the cause. Precise rethrow allows throwing the
        // Throwable because the try body only throws IOException or unchecked errors.
        try {
            properties = OAuthUtil.parseAccessTokenResponse(is);
        } catch (Throwable error) {
            e = error;
            throw error;
        } finally {
            if (is != null) {
                if (e != null) {
                    try {
                        is.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    is.close();
                }
            }
        }
        // Other reply fields, such as a new refresh token, are dropped.
        String access_token = properties.getProperty("access_token");
        return access_token;
    }
}
