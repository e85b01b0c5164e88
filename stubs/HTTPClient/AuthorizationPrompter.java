/* Stand-in for the old HTTP client's authorization prompter: asked for a user name and password when a server (or proxy) answers 401/407. */
package HTTPClient;

import java.net.PasswordAuthentication;

public interface AuthorizationPrompter {

    /**
     * Called when the server at host:port challenges a request.
     *
     * @param host the host that sent the challenge
     * @param port its port
     * @param scheme the authentication scheme of the challenge, e.g. "Basic"
     * @param realm the realm of the challenge ("" when none was given)
     * @param forProxy true when the challenge came from a proxy (407)
     * @return the credentials to answer with, or null to give up
     */
    PasswordAuthentication getUsernamePassword(String host, int port, String scheme,
            String realm, boolean forProxy);
}
