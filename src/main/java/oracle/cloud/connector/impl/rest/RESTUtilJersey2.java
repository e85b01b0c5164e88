/*
 * Builds JAX-RS clients whose HTTP connections are all opened by
 * RTNetworkUtil.createConnectionWithSunHandler with caller-supplied connection properties. The
 * overloads funnel together: Map variants copy entries into Properties, and variants without a
 * config create a default one before reaching the config-taking version. The default config turns
 * on the method workaround, buffered entity processing and multipart support.
 */
package oracle.cloud.connector.impl.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import oracle.cloud.connector.impl.RTNetworkUtil;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class RESTUtilJersey2
{
  /**
   * A null config falls back to the default config. Otherwise the given config's connector
   * provider is replaced, so each connection the client opens uses these properties.
   */
  public static Client getRestClient2(final Properties connectionProperties, ClientConfig config)
  {
    if (config == null) {
      return getRestClient2(connectionProperties);
    }
    Client client = ClientBuilder.newClient(config.connectorProvider(
                                              new HttpUrlConnectorProvider().connectionFactory(
                                                  new HttpUrlConnectorProvider.ConnectionFactory() {
      
      // Called for each connection the client opens, with the target URL.
      public HttpURLConnection getConnection(URL url) throws IOException {
        return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url, connectionProperties);
      }
    })));





    return client;
  }
  
  public static Client getRestClient2(final Properties connectionProperties)
  {
    org.glassfish.jersey.client.ClientConfig config = new org.glassfish.jersey.client.ClientConfig();
    // Lets HttpURLConnection send HTTP methods it does not support natively, such as PATCH.
    config.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", Boolean.valueOf(true));
    // Entities are buffered in full before sending, so the length is known instead of the body
    // being streamed in chunks.
    config.property("jersey.config.client.request.entity.processing",
                    RequestEntityProcessing.BUFFERED);
    // Registers multipart support so clients from this path can send and read multipart entities.
    config.register(MultiPartFeature.class);
    return getRestClient2(connectionProperties, config);
  }
  
  public static Client getRestClient2(final Map<String, Object> connectionProperties) {
    Properties props = new Properties();
    // Properties is a Hashtable, so a null key or value in the map throws NullPointerException
    // here.
    props.putAll(connectionProperties);
    return getRestClient2(props);
  }
  
  public static Client getRestClient2(final Map<String, Object> connectionProperties, ClientConfig config) {
    Properties props = new Properties();
    props.putAll(connectionProperties);
    
    if (config == null) {
      // A null config falls back to the default config, built through the Properties overload.
      return getRestClient2(props);
    }
    Client client = ClientBuilder.newClient(config.connectorProvider(
                                              new HttpUrlConnectorProvider().connectionFactory(
                                                  new HttpUrlConnectorProvider.ConnectionFactory() {
      
      public HttpURLConnection getConnection(URL url) throws IOException {
        // The anonymous factory captures the copied Properties, not the caller's map.
        return (HttpURLConnection)RTNetworkUtil.createConnectionWithSunHandler(url, props);
      }
    })));





    return client;
  }
}
