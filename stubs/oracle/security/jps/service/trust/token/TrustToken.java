/* Stand-in for the trust service's token: a token type (e.g. "USERID", "JWT") and its value. */
package oracle.security.jps.service.trust.token;

public class TrustToken {

    private final String tokenType;
    private final Object tokenValue;

    public TrustToken(String tokenType, Object tokenValue) {
        this.tokenType = tokenType;
        this.tokenValue = tokenValue;
    }

    public String getTokenType() {
        return tokenType;
    }

    public Object getTokenValue() {
        return tokenValue;
    }

    @Override
    public String toString() {
        return "TrustToken[" + tokenType + "]";
    }
}
