/* Stand-in for the web-services kit's connection settings bean: a plain holder. */
package oracle.webservices;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import HTTPClient.AuthorizationPrompter;

/**
 * Keeps each setting in a field as given, except that the preemptive flag is dropped and the
 * no-proxy list is copied, so later changes to the caller's list are not seen.
 */
public class ConnectionConfigBean implements ConnectionConfig {

    private String basicAuthUserName;
    private String basicAuthPassword;
    private AuthorizationPrompter authorizationPrompter;
    private InetSocketAddress proxyAddress;
    private List<String> dontProxyForList;
    private SSLSocketFactory sslSocketFactory;
    private int timeout;

    public void setBasicAuthUserName(String userName) {
        this.basicAuthUserName = userName;
    }

    public String getBasicAuthUserName() {
        return basicAuthUserName;
    }

    public void setBasicAuthPassword(String password) {
        this.basicAuthPassword = password;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public void setPreemtiveBasicAuth(boolean preemptive) {
    }

    public void setAuthorizationPrompter(AuthorizationPrompter prompter) {
        this.authorizationPrompter = prompter;
    }

    public AuthorizationPrompter getAuthorizationPrompter() {
        return authorizationPrompter;
    }

    public void setProxyAddress(InetSocketAddress proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public InetSocketAddress getProxyAddress() {
        return proxyAddress;
    }

    public void setDontProxyForList(List<String> hosts) {
        this.dontProxyForList = new ArrayList<String>(hosts);
    }

    public List<String> getDontProxyForList() {
        return dontProxyForList;
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
