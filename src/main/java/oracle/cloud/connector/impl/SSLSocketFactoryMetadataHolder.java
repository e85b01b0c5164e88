/*
 * Immutable pair of an SSL socket factory and its creation time in milliseconds, which
 * SSLSocketFactoryLRUCache compares with the current clock to expire entries.
 */
package oracle.cloud.connector.impl;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryMetadataHolder {
    private final SSLSocketFactory sslSocketFactory;
    private final long creationTime;

    public SSLSocketFactoryMetadataHolder(SSLSocketFactory sslSocketFactory, long creationTime) {
        super();
        this.sslSocketFactory = sslSocketFactory;
        this.creationTime = creationTime;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
