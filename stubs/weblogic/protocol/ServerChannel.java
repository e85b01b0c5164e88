/* Stand-in for the application server's network channel description. */
package weblogic.protocol;

/**
 * The network channel a request came in on.
 */
public interface ServerChannel {

    /** True if the channel carries TLS. */
    boolean supportsTLS();
}
