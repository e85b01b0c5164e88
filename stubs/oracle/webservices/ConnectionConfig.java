/* Stand-in for the web-services kit's HTTP connection settings (used when documents such as WSDLs are fetched). */
package oracle.webservices;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import HTTPClient.AuthorizationPrompter;

public interface ConnectionConfig {

    void setBasicAuthUserName(String userName);

    String getBasicAuthUserName();

    void setBasicAuthPassword(String password);

    String getBasicAuthPassword();

    /** Ignored: a user name set here is always sent preemptively. */
    void setPreemtiveBasicAuth(boolean preemptive);

    void setAuthorizationPrompter(AuthorizationPrompter prompter);

    AuthorizationPrompter getAuthorizationPrompter();

    void setProxyAddress(InetSocketAddress proxyAddress);

    InetSocketAddress getProxyAddress();

    void setDontProxyForList(List<String> hosts);

    List<String> getDontProxyForList();

    void setSSLSocketFactory(SSLSocketFactory factory);

    SSLSocketFactory getSSLSocketFactory();

    /** Connect and read timeout in milliseconds (0: none). */
    void setTimeout(int timeout);

    int getTimeout();
}
