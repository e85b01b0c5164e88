/*
 * Client-credentials grant: asks the token endpoint for an access token using only the client's
 * own id and secret. When RESTUtil reports Jersey 2 as enabled, both public methods hand the work
 * to a ClientCredentialsJersey2 created on first use and kept in a field. Otherwise a Jersey 1
 * client is built and the body is composed, then getTokenFromEndpoint posts it and pulls
 * access_token out of a successful reply. Refresh tokens are refused on both paths.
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

public class ClientCredentials extends AbstractOAuthFlow {
    /**
     * Created on the first Jersey 2 call and reused for later calls on this instance.
     */
    ClientCredentialsJersey2 clientCredentialsJersey2 = null;
    
    @Override
    public String generateAccessToken(final Map<String, String> props) throws IOException{
        if ( RESTUtil.isJersey2Enabled() ) {
            if ( clientCredentialsJersey2 == null ) {
                clientCredentialsJersey2 = new ClientCredentialsJersey2();
            }
            return clientCredentialsJersey2.generateAccessToken(props);
        }
        // Uses the same property keys as the base class refresh flow; this grant sends no user
        // name or password.
        String accessTokenUri = props.get("oauth.access.token.uri");
        String clientId = props.get("oauth.client.id");
        String clientSecret = props.get("oauth.client.secret"); 
        String contentType = props.get("oauth.request.content.type");
        String scope = props.get("oauth.scope");
        // Connections come from RTNetworkUtil with the props copied into Properties, so network
        // settings in the map apply to the token call.
        Client client =
            new Client(new URLConnectionClientHandler(new HttpURLConnectionFactory() {

            public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
                Properties allprops = new Properties();
                allprops.putAll(props);
                return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url, allprops);
            }
        }));
        client.addFilter(new HTTPBasicAuthFilter(clientId, clientSecret));
        WebResource service = client.resource(UriBuilder.fromUri(accessTokenUri).build()); 
        // Form encoding is the default. Only an exact form or JSON media type gets a body;
        // anything else, including one with a charset parameter, leaves content null.
        MediaType mediaType = RESTUtil.isNull(contentType) ? MediaType.APPLICATION_FORM_URLENCODED_TYPE : MediaType.valueOf(contentType);

        Object content = null;
        // Form example: scope read gives grant_type=client_credentials&scope=read; with no scope
        // only grant_type is sent.
        if (mediaType.equals(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
            content = new MultivaluedMapImpl();
            ((MultivaluedMapImpl)content).add("grant_type", "client_credentials");  
            if (scope != null && !scope.isEmpty()) {
                ((MultivaluedMapImpl)content).add("scope", scope);
            }
        } else if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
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
        return getTokenFromEndpoint(service, mediaType, content);
    }
    
    
    /**
     * Always ends in UnsupportedOperationException: the Jersey 2 delegate throws the same
     * exception, so the check only decides which class raises it.
     */
    public String generateAccessTokenFromRefreshToken(final Map<String, String> props, final String refreshToken) throws IOException {
        if ( RESTUtil.isJersey2Enabled() ) {
            if ( clientCredentialsJersey2 == null ) {
                clientCredentialsJersey2 = new ClientCredentialsJersey2();
            }
            return clientCredentialsJersey2.generateAccessTokenFromRefreshToken(props,refreshToken);
        }
        throw new UnsupportedOperationException("Client Credentials flow does not support refresh token");
    }
    
    /**
     * Returns null for any status outside 2xx, e.g. 401 or 500, without reading the body. On
     * success the JSON reply is parsed and only access_token is kept, which is also null if the
     * reply lacks it.
     */
    protected String  getTokenFromEndpoint(WebResource service, MediaType mediaType, Object  content) throws IOException {
        ClientResponse response = service.type(mediaType).post(ClientResponse.class, content);
        String access_token = null;
        if ( Response.Status.Family.SUCCESSFUL == ClientResponse.Status.getFamilyByStatusCode(response.getStatus()) ) {
            InputStream is = response.getEntityInputStream();
            Properties properties = OAuthUtil.parseAccessTokenResponse(is);
            access_token = properties.getProperty("access_token");            
        }
        return access_token;
    }
    
}
