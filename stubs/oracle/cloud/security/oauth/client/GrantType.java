/* Stand-in for the OAuth client's grant types, with their token endpoint names (RFC 6749). */
package oracle.cloud.security.oauth.client;

public enum GrantType {
    /** Authorization code grant: needs the resource owner (three legged). */
    AUTHORIZATION("authorization_code"),
    CLIENT_CREDENTIALS("client_credentials"),
    PASSWORD("password"),
    REFRESH_TOKEN("refresh_token"),
    /** JWT bearer assertion grant (RFC 7523). */
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer");

    private final String value;

    GrantType(String value) {
        this.value = value;
    }

    /** The grant_type parameter value. */
    public String getValue() {
        return value;
    }

    /** The grant type for a grant_type value or constant name, or null. */
    public static GrantType fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (GrantType g : values()) {
            if (g.value.equalsIgnoreCase(value.trim()) || g.name().equalsIgnoreCase(value.trim())) {
                return g;
            }
        }
        return null;
    }
}
