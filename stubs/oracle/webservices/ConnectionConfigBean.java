/* Stand-in for the web-services kit's connection settings bean: a plain holder. */
package oracle.webservices;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import HTTPClient.AuthorizationPrompter;

public class ConnectionConfigBean implements ConnectionConfig {

    private String basicAuthUserName;
    private String basicAuthPassword;
    private boolean preemtiveBasicAuth;
    private AuthorizationPrompter authorizationPrompter;
    private InetSocketAddress proxyAddress;
    private List<String> dontProxyForList = new ArrayList<String>();
    private SSLSocketFactory sslSocketFactory;
    private int timeout;

    public ConnectionConfigBean() {
    }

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
        this.preemtiveBasicAuth = preemptive;
    }

    public boolean isPreemtiveBasicAuth() {
        return preemtiveBasicAuth;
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
        this.dontProxyForList = hosts == null ? new ArrayList<String>() : new ArrayList<String>(hosts);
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
