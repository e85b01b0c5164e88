/* Stand-in for the connectivity library's security policy ids; each id is the constant's name. */
package oracle.cloud.connectivity;

public enum SecurityPolicy {
    NONE,
    OAUTH_ONE_TOKEN_BASED,
    TEMPLATE_BASED,
    AWS_SIGNATURE_VERSION4,
    OCI_SIGNATURE_VERSION1;

    /** The id stored in connection properties under "securityPolicy". */
    public String getID() {
        return name();
    }
}
