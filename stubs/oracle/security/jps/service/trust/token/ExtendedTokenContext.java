/* Stand-in for the trust service's token context: what a token is issued for (subject token, issuer, expiry, claims), and the issued token afterwards. */
package oracle.security.jps.service.trust.token;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedTokenContext {

    private String tokenType;
    private TrustToken trustToken;
    private String issuer;
    private Date expirationTime;
    private final Map<String, Object> otherProperties = new HashMap<String, Object>();
    private List<Claim> claims = new ArrayList<Claim>();

    /** The type of token to issue, e.g. "JWT". */
    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getTokenType() {
        return tokenType;
    }

    /** Before issuing: the token of the subject (e.g. type "USERID" with the user name); after: the issued token. */
    public void setTrustToken(TrustToken trustToken) {
        this.trustToken = trustToken;
    }

    public TrustToken getTrustToken() {
        return trustToken;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    /** Further settings, e.g. "trust.tokenSigningMethod" and "trust.token.validityPeriod" (seconds). */
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    public void setClaims(List<Claim> claims) {
        this.claims = claims == null ? new ArrayList<Claim>() : claims;
    }

    public List<Claim> getClaims() {
        return claims;
    }
}
