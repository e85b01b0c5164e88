/*
 * Stand-in for the old HTTP client's SSL socket factory: hands out the JDK's default SSL socket factory.
 */
package HTTPClient.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

public final class HTTPClientSSLSocketFactory {

    private HTTPClientSSLSocketFactory() {
    }

    /** The JDK's default SSL socket factory. */
    public static SSLSocketFactory getInstance() throws IOException, GeneralSecurityException {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
