/* Stand-in for the web-services kit's implementation kinds. */
package oracle.webservices;

public enum ImplType {
    JRF
}
