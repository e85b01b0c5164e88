/*
 * Resource-owner password grant: trades a user name and password, along with the client's id and
 * secret, for an access token. When RESTUtil reports Jersey 2 as enabled, both public methods
 * forward to a ResourceOwnerPasswordCredentialsJersey2 created on first use. Otherwise a Jersey 1
 * client posts a form or JSON body, and getTokenFromEndpoint reads access_token from a successful
 * reply. Without Jersey 2, refreshing falls back to the base class flow.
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import oracle.cloud.connector.impl.RTNetworkUtil;
import oracle.cloud.connector.impl.rest.RESTUtil;

public class ResourceOwnerPasswordCredentials extends AbstractOAuthFlow {
    /**
     * Built on the first Jersey 2 call and reused afterwards by this instance.
     */
    ResourceOwnerPasswordCredentialsJersey2 resourceOwnerPasswordCredentialsJersey2 = null;


    public String generateAccessToken(final Map<String, String> props) throws IOException {
        if ( RESTUtil.isJersey2Enabled() ) {
            if ( resourceOwnerPasswordCredentialsJersey2 == null )  {
                resourceOwnerPasswordCredentialsJersey2 = new ResourceOwnerPasswordCredentialsJersey2();
            }
            return resourceOwnerPasswordCredentialsJersey2.generateAccessToken(props);
        }
        String accessTokenUri = props.get("oauth.access.token.uri");
        String clientId = props.get("oauth.client.id");
        String clientSecret = props.get("oauth.client.secret"); 
        // User credentials come from the plain keys username and password, unlike the
        // oauth.-prefixed client settings.
        String userName = props.get("username");
        String password = props.get("password");
        String contentType = props.get("oauth.request.content.type");
        String scope = props.get("oauth.scope");

        // Connections come from RTNetworkUtil with the props copied into Properties, so network
        // settings in the map apply to the token request.
        Client client =
            new Client(new URLConnectionClientHandler(new HttpURLConnectionFactory() 
            {

            public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
                Properties allprops = new Properties();
                allprops.putAll(props);
                return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url, allprops);
            }
        }));
        // The client id and secret go in the Basic header, while the user's name and password go
        // in the body.
        client.addFilter(new HTTPBasicAuthFilter(clientId, clientSecret));
        WebResource service = client.resource(UriBuilder.fromUri(accessTokenUri).build()); 
        // Form encoding is the default. Only an exact form or JSON media type gets a body;
        // anything else, including one with a charset parameter, posts null.
        MediaType mediaType = RESTUtil.isNull(contentType) ? MediaType.APPLICATION_FORM_URLENCODED_TYPE : MediaType.valueOf(contentType);

        Object content = null;
        // Form example: user u1, password pw and scope read give
        // grant_type=password&username=u1&password=pw&scope=read.
        if (mediaType.equals(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
            content = new MultivaluedMapImpl();
            ((MultivaluedMapImpl)content).add("grant_type", "password");  
            ((MultivaluedMapImpl)content).add("username", userName);
            ((MultivaluedMapImpl)content).add("password", password);
            if (scope != null && !scope.isEmpty()) {
                ((MultivaluedMapImpl)content).add("scope", scope);
            }
        } else if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
            // The JSON variant serialises the same fields to bytes first; Jackson writes a null
            // user name or password as JSON null.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator generator = jsonFactory.createJsonGenerator(baos);
            ObjectMapper mapper = new ObjectMapper(); 
            ObjectNode impElement = mapper.createObjectNode();
            impElement.put("grant_type", "password");
            impElement.put("username", userName);
            impElement.put("password", password);
            if (scope != null && !scope.isEmpty()) {
                impElement.put("scope", scope);
            }
            mapper.writeTree(generator, impElement);
            content = baos.toByteArray();
        }

        return getTokenFromEndpoint( service,  mediaType,  content);
    }
    
    /**
     * Without Jersey 2, the base class posts grant_type=refresh_token. That path parses the reply
     * whatever its status, unlike getTokenFromEndpoint here.
     */
    public String generateAccessTokenFromRefreshToken(final Map<String, String> props, final String refreshToken) throws IOException {
        if ( RESTUtil.isJersey2Enabled() ) {
            if ( resourceOwnerPasswordCredentialsJersey2 == null )  {
                resourceOwnerPasswordCredentialsJersey2 = new ResourceOwnerPasswordCredentialsJersey2();
            }
            return resourceOwnerPasswordCredentialsJersey2.generateAccessTokenFromRefreshToken(props,refreshToken);
        }
        return super.generateAccessTokenFromRefreshToken(props, refreshToken);
    }
    
    
    /**
     * Any non-2xx status gives null without reading the body, and a 2xx reply without access_token
     * also yields null.
     */
    protected String  getTokenFromEndpoint(WebResource service, MediaType mediaType, Object  content) throws IOException {
        ClientResponse response = service.type(mediaType).post(ClientResponse.class, content);
        String access_token = null;
        if ( Response.Status.Family.SUCCESSFUL == ClientResponse.Status.getFamilyByStatusCode(response.getStatus()) ) {
        InputStream  is = response.getEntityInputStream();
        Properties properties = OAuthUtil.parseAccessTokenResponse(is);
        access_token = properties.getProperty("access_token");
        }
        return access_token;    

    }
    
 


}
