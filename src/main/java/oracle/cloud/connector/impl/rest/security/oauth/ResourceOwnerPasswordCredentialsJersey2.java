/*
 * Obtains an OAuth 2.0 access token from a token endpoint, using either the resource owner's
 * username and password or a refresh token. Both token methods read the same settings from the
 * supplied map. Each builds a Jersey client whose connections are opened through RTNetworkUtil,
 * with that map passed in as Properties, and authenticates the client with HTTP Basic using the
 * client id and secret. The grant body is encoded as form parameters or as JSON, according to the
 * configured content type, and sent by POST. A successful response is parsed by OAuthUtil and its
 * access_token entry is returned; any other status yields null.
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

public class ResourceOwnerPasswordCredentialsJersey2 {
    public ResourceOwnerPasswordCredentialsJersey2() {
        super();
    }
    
    /**
     * Reads the token URI, client id and secret, username, password, request content type and
     * scope from props. The password grant's POST is delegated to getTokenFromEndpoint, so a
     * subclass can change how the request is sent without rebuilding the body.
     */
    public String generateAccessToken(Map<String,String> props) throws IOException {
        String accessTokenUri = props.get("oauth.access.token.uri");
        String clientId = props.get("oauth.client.id");
        String clientSecret = props.get("oauth.client.secret");
        String userName = props.get("username");
        String password = props.get("password");
        String contentType = props.get("oauth.request.content.type");
        String scope = props.get("oauth.scope");
        
        ClientConfig config = new ClientConfig();
        // This Jersey property lets the HttpURLConnection connector send HTTP methods that
        // HttpURLConnection would otherwise reject; this client only issues a POST.
        config.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        Client client =
            ClientBuilder.newClient(config.connectorProvider(new HttpUrlConnectorProvider().connectionFactory(new HttpUrlConnectorProvider.ConnectionFactory() {
                @Override
                public HttpURLConnection getConnection(URL url) throws IOException {
                    // The whole props map, including username, password and client secret, is
                    // copied into a fresh Properties object for every connection Jersey opens.
                    Properties allprops = new Properties();
                    allprops.putAll(props);
                    return (HttpURLConnection) RTNetworkUtil.createConnectionWithSunHandler(url, allprops);
                }
            })));
        WebTarget target = client.target(accessTokenUri);
        
        // The client id and secret travel as a Basic Authorization header on every request from
        // this target. The user's own credentials go in the body instead.
        HttpAuthenticationFeature feature =
            HttpAuthenticationFeature.basic(clientId, clientSecret);
        target.register(feature);
        
        //add the media type and encode the input parameters
        //encode the input parameters, based on content type and add it to Entity
        MediaType mediaType = null;
        // With no configured content type, the body defaults to form encoding. Otherwise
        // MediaType.valueOf parses the string and throws IllegalArgumentException when it cannot
        // be parsed.
        if (RESTUtil.isNull(contentType)){
            mediaType = MediaType.APPLICATION_FORM_URLENCODED_TYPE;
        }else{
            mediaType = MediaType.valueOf(contentType);
        }
        Object content = null;
        // MediaType.equals also compares parameters. A type such as
        // "application/json;charset=UTF-8", or any other type, matches neither branch, so content
        // stays null and a null entity is posted.
        if (mediaType.equals(MediaType.APPLICATION_FORM_URLENCODED_TYPE)){
            MultivaluedMap<String, String> formParams = new MultivaluedStringMap();
            formParams.add("grant_type", "password");
            formParams.add("username", userName);
            formParams.add("password", password);
            // Scope is sent only when it is non-null and non-empty; otherwise the server's default
            // scope applies.
            if (scope != null && !scope.isEmpty()){
                formParams.add("scope", scope);
            }
            content = formParams;
        }else if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JsonFactory jsonFactory = new JsonFactory();
            // The JSON body is streamed into an in-memory buffer and posted as bytes, for example
            // {"grant_type":"password","username":"u","password":"p"} when no scope is set.
            JsonGenerator generator = jsonFactory.createJsonGenerator(baos);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode impElement = mapper.createObjectNode();
            impElement.put("grant_type", "password");
            impElement.put("username", userName);
            impElement.put("password", password);
            if (scope != null && !scope.isEmpty()){
                impElement.put("scope", scope);
            }
            mapper.writeTree(generator, impElement);
            content = baos.toByteArray();
        }
        return getTokenFromEndpoint(target, mediaType, content);
    }
    
    /**
     * The given media type is used both as the Accept header, through request(mediaType), and as
     * the entity's Content-Type. On a non-2xx status the body is never read, and null is returned
     * rather than an exception being thrown.
     */
    protected String getTokenFromEndpoint(WebTarget target, MediaType mediaType, Object content) throws IOException
    {
        Response response = target.request(mediaType)
                                  .post(Entity.entity(content,mediaType));
        String access_token = null;
        if (Response.Status.Family.SUCCESSFUL ==
            ResponseStatus.getFamilyByStatusCode(response.getStatus())) {
            InputStream is =
                response.readEntity(InputStream.class);
            Properties properties =
                OAuthUtil.parseAccessTokenResponse(is);
            access_token =
                    properties.getProperty("access_token");
        }
        return access_token;
    }
    
    /**
     * Follows the same steps as generateAccessToken, but sends grant_type=refresh_token with the
     * given token instead of the user's credentials. Username and password are not placed in the
     * body.
     */
    public String generateAccessTokenFromRefreshToken(Map<String,String> props, String refreshToken) throws IOException {
        String accessTokenUri = props.get("oauth.access.token.uri");
        String clientId = props.get("oauth.client.id");
        String clientSecret = props.get("oauth.client.secret");
        String contentType = props.get("oauth.request.content.type");
        String scope = props.get("oauth.scope");

        ClientConfig config = new ClientConfig();
        config.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        Client client =
            ClientBuilder.newClient(config.connectorProvider(new HttpUrlConnectorProvider().connectionFactory(new HttpUrlConnectorProvider.ConnectionFactory() {
                @Override
                public HttpURLConnection getConnection(URL url) throws IOException {
                    Properties allprops = new Properties();
                    allprops.putAll(props);
                    return (HttpURLConnection) RTNetworkUtil.createConnectionWithSunHandler(url, allprops);
                }
            })));
        WebTarget target = client.target(accessTokenUri);
        
        HttpAuthenticationFeature feature =
            HttpAuthenticationFeature.basic(clientId, clientSecret);
        target.register(feature);
        
        //add the media type and encode the input parameters
        //encode the input parameters, based on content type and add it to Entity
        MediaType mediaType =
                (RESTUtil.isNull(contentType) ? MediaType.APPLICATION_FORM_URLENCODED_TYPE :
                                       MediaType.valueOf(contentType));
        Object content = null;
        if (mediaType.equals(MediaType.APPLICATION_FORM_URLENCODED_TYPE)){
            MultivaluedMap<String, String> formParams = new MultivaluedStringMap();
            formParams.add("grant_type", "refresh_token");
            formParams.add("refresh_token", refreshToken);
            if (scope != null && !scope.isEmpty()){
                formParams.add("scope", scope);
            }
            content = formParams;
        }else if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator generator = jsonFactory.createJsonGenerator(baos);        
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode impElement = mapper.createObjectNode();
            impElement.put("grant_type", "refresh_token");
            impElement.put("refresh_token", refreshToken);
            if (scope != null && !scope.isEmpty()){
                impElement.put("scope", scope);
            }
            mapper.writeTree(generator, impElement);
            content = baos.toByteArray();
        }
        // This POST and parse repeat the logic of getTokenFromEndpoint inline, so overriding that
        // method does not change how refresh requests are sent.
        Response response = target.request(mediaType)
                                  .post(Entity.entity(content,mediaType));
        String access_token = null;
        if (Response.Status.Family.SUCCESSFUL ==
            ResponseStatus.getFamilyByStatusCode(response.getStatus())) {
            InputStream is =
                response.readEntity(InputStream.class);
            Properties properties =
                OAuthUtil.parseAccessTokenResponse(is);
            access_token =
                    properties.getProperty("access_token");
        }
        return access_token;
    }

}
