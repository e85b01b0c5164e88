/*
 * Client-credentials grant on the JAX-RS 2 client API with Jersey 2, reached through
 * ClientCredentials when Jersey 2 is enabled. generateAccessToken builds a client whose
 * connections come from RTNetworkUtil, attaches Basic authentication with the client id and
 * secret, and composes a form or JSON body. getTokenFromEndpoint then posts it and returns
 * access_token from a successful reply. Refresh tokens are not supported.
 */
package oracle.cloud.connector.impl.rest.security.oauth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import oracle.cloud.connector.impl.RTNetworkUtil;
import oracle.cloud.connector.impl.ResponseStatus;
import oracle.cloud.connector.impl.rest.RESTUtil;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

public class ClientCredentialsJersey2 {
    public ClientCredentialsJersey2() {
        super();
    }

    /**
     * Reads the same property keys as the Jersey 1 flow, so both paths take one configuration map.
     */
    public String generateAccessToken(final Map<String, String> props) throws IOException {
        String accessTokenUri = props.get("oauth.access.token.uri");
        String clientId = props.get("oauth.client.id");
        String clientSecret = props.get("oauth.client.secret"); 
        String contentType = props.get("oauth.request.content.type");
        String scope = props.get("oauth.scope");
        ClientConfig config = new ClientConfig();
        // HttpUrlConnector provides support to workaround JRE method restrictions.
        config.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        // A new client is built on every call. Each connection it opens comes from RTNetworkUtil
        // with the captured props copied into Properties.
        Client client = ClientBuilder.newClient(config.connectorProvider(new HttpUrlConnectorProvider().connectionFactory(new HttpUrlConnectorProvider.ConnectionFactory() {
                                           
                    public HttpURLConnection getConnection(URL url) throws IOException {
                        Properties allprops = new Properties();
                        allprops.putAll(props);
                        return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url, allprops);
                    }
                })));
        
        WebTarget target = client.target(accessTokenUri);
        
        
        // Basic credentials are registered on the target, so they apply to requests made through
        // it.
        HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(clientId, clientSecret);
        target.register(feature);
        // A missing content type means form encoding. MediaType.equals also weighs parameters, so
        // application/json; charset=UTF-8 matches neither branch and an entity with null content
        // is posted.
        MediaType mediaType = RESTUtil.isNull(contentType) ? MediaType.APPLICATION_FORM_URLENCODED_TYPE : MediaType.valueOf(contentType);
        Object content = null;
        if (mediaType.equals(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
            // Jersey's string form map, sent as grant_type=client_credentials plus scope when one
            // is set.
            content = new MultivaluedStringMap();
            ((MultivaluedMap<String,String>)content).add("grant_type", "client_credentials");  
            if (scope != null && !scope.isEmpty()) {
                ((MultivaluedMap<String,String>)content).add("scope", scope);
            }
        } 
        else 
        if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
            // The JSON body is serialised to bytes first, e.g.
            // {"grant_type":"client_credentials","scope":"read"}.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator generator = jsonFactory.createJsonGenerator(baos);
            ObjectMapper mapper = new ObjectMapper(); 
            ObjectNode impElement = mapper.createObjectNode();
            impElement.put("grant_type", "client_credentials");
            if (scope != null && !scope.isEmpty()) {
                impElement.put("scope", scope);
            }
            mapper.writeTree(generator, impElement);
            content = baos.toByteArray();
        }
        return getTokenFromEndpoint(target, mediaType, content);
    }
    
    
    /**
     * request(mediaType) also asks for a reply in the media type being sent. Any non-2xx status
     * gives null without parsing, and a 2xx reply that lacks access_token also gives null.
     */
    protected String  getTokenFromEndpoint(WebTarget target, MediaType mediaType, Object  content) throws IOException {
        Response response = target.request(mediaType).post(Entity.entity(content, mediaType));
        String access_token = null;
        if ( Response.Status.Family.SUCCESSFUL == ResponseStatus.getFamilyByStatusCode(response.getStatus()) ) {
        InputStream  is = response.readEntity(InputStream.class);
        Properties properties = OAuthUtil.parseAccessTokenResponse(is);
        access_token = properties.getProperty("access_token");
        }
        return access_token;
    }
    
    
    /**
     * Refuses unconditionally, which is why ClientCredentials refuses refresh on both paths.
     */
    public String generateAccessTokenFromRefreshToken(final Map<String, String> props, final String refreshToken) throws IOException {
        throw new UnsupportedOperationException("Client Credentials flow does not support refresh token");
    }


}
