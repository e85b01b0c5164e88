/* Stand-in for the adapters' basic-auth prompter: answers a server's 401 challenge with the configured user name and password. */
package oracle.cloud.adapter.common.api.util;

import java.net.PasswordAuthentication;
import java.util.Map;

import HTTPClient.AuthorizationPrompter;

public class BasicAuthPrompter implements AuthorizationPrompter {

    private final Map properties;

    /**
     * @param properties holds "username" and "password", and optionally "realm"; when a realm is
     *        given only challenges for that realm are answered
     */
    public BasicAuthPrompter(Map properties) {
        this.properties = properties;
    }

    @Override
    public PasswordAuthentication getUsernamePassword(String host, int port, String scheme, String realm,
                                                      boolean forProxy) {
        if (forProxy || properties == null) {
            return null;
        }
        Object user = properties.get("username");
        if (user == null) {
            return null;
        }
        Object configuredRealm = properties.get("realm");
        if (configuredRealm != null && configuredRealm.toString().length() > 0 && realm != null &&
            realm.length() > 0 && !configuredRealm.toString().equals(realm)) {
            return null;
        }
        Object password = properties.get("password");
        return new PasswordAuthentication(user.toString(),
                                          password == null ? new char[0] : password.toString().toCharArray());
    }
}
