/* Stand-in for the trust service's token manager: issues JWTs signed with the trust service's key. */
package oracle.security.jps.service.trust.token;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.security.jps.service.trust.TrustService;
import oracle.security.restsec.jwt.JwtException;
import oracle.security.restsec.jwt.JwtToken;

public class TokenManager {

    private static final String SIGNING_METHOD = "trust.tokenSigningMethod";
    private static final String VALIDITY_PERIOD = "trust.token.validityPeriod";
    private static final long DEFAULT_VALIDITY_SECONDS = 3600;

    private final TrustService trustService;

    public TokenManager(TrustService trustService) {
        this.trustService = trustService;
    }

    /** A new context; the stand-in has only one trust service context, so contextUri is not kept. */
    public ExtendedTokenContext createTokenContext(String contextUri) {
        return new ExtendedTokenContext();
    }

    /**
     * Issues a JWT for the context's subject token: "sub" is the subject token's value, "iss" the issuer, "iat"
     * now, "exp" the expiration time (or now plus the validity period), "jti" a random id, and one
     * claim per {@link Claim} (a single value as it is, several as an array). The issued token (type "JWT", value
     * the compact string) is set on the context and returned.
     */
    public TrustToken issueTrustToken(ExtendedTokenContext ctx) throws JwtException {
        String type = ctx.getTokenType();
        if (type != null && !"JWT".equalsIgnoreCase(type)) {
            throw new JwtException("Unsupported token type: " + type);
        }
        TrustToken subjectToken = ctx.getTrustToken();
        if (subjectToken == null || subjectToken.getTokenValue() == null) {
            throw new JwtException("The token context has no subject token");
        }
        Map<String, Object> props = ctx.getOtherProperties();
        Object method = props.get(SIGNING_METHOD);
        JwtToken.SIGN_ALGORITHM alg;
        try {
            alg = method == null ? JwtToken.SIGN_ALGORITHM.RS256 : JwtToken.SIGN_ALGORITHM.valueOf(method.toString());
        } catch (IllegalArgumentException e) {
            throw new JwtException("Unsupported signing method: " + method);
        }

        long now = System.currentTimeMillis() / 1000L;
        long exp;
        Date expiration = ctx.getExpirationTime();
        if (expiration != null) {
            exp = expiration.getTime() / 1000L;
        } else {
            Object validity = props.get(VALIDITY_PERIOD);
            exp = now + (validity == null ? DEFAULT_VALIDITY_SECONDS : Long.parseLong(validity.toString().trim()));
        }

        Map<String, Object> claims = new LinkedHashMap<String, Object>();
        claims.put("sub", String.valueOf(subjectToken.getTokenValue()));
        if (ctx.getIssuer() != null) {
            claims.put("iss", ctx.getIssuer());
        }
        claims.put("iat", now);
        claims.put("exp", exp);
        claims.put("jti", UUID.randomUUID().toString());
        for (Claim c : ctx.getClaims()) {
            List<Object> values = c.getValues();
            claims.put(c.getName(), values.size() == 1 ? values.get(0) : values);
        }

        JwtToken jwt = JwtToken.sign(claims, alg, trustService.getSigningKeyAlias(), trustService.getSigningKey());
        TrustToken issued = new TrustToken("JWT", jwt.serialize());
        ctx.setTrustToken(issued);
        return issued;
    }
}
