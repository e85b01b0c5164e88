/*
 * Issues signed JWT strings for a user through the JPS trust service. getToken checks the context,
 * defaults the lifetime and passes the user and lifetime on. The token manager then issues the
 * token under a privileged action, from a context that carries the issuer, expiry, RS256 signing
 * and claims. The issued value is read back from that context afterwards. One shared instance
 * serves all callers and keeps no state between calls.
 */
package oracle.cloud.connector.impl;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.JwtTokenGenerationException;
import oracle.cloud.connector.api.TokenGenerationContext;
import oracle.cloud.connector.api.TokenGenerationContextKey;
import oracle.cloud.connector.api.TokenGenerator;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.service.trust.TrustService;
import oracle.security.jps.service.trust.token.Claim;
import oracle.security.jps.service.trust.token.ExtendedTokenContext;
import oracle.security.jps.service.trust.token.TokenManager;
import oracle.security.jps.service.trust.token.TrustToken;
import oracle.security.restsec.jwt.JwtToken;
import oracle.tip.adapter.cloud.CloudAdapterUtil;

public class JwtTokenGenerator implements TokenGenerator {

  public static final String JWT = "JWT";
  public static final String TOKEN_ISSUER = "www.oracle.com";
  public static final String TRUST_TOKEN_SIGNING_METHOD = "trust.tokenSigningMethod";
  public static final String ORACLE_APPS_ATTRIBUTES_EMAIL = "oracle:apps:attributes:email";
  public static final String ORACLE_APPS_ATTRIBUTES_OPPORTUNITY_ID = "oracle:apps:attributes:opportunityID";

  private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");
  /**
   * Digits only, with no sign or spaces: "3600" and "0" pass, while "-5" and " 60" fail.
   */
  private static final Pattern PATTERN = Pattern.compile("[0-9]+" );

  /**
   * Created once in the static initializer; because the constructor is private, getInstance is the
   * only way to obtain it.
   */
  private static final TokenGenerator instance;

  static {
    instance = new JwtTokenGenerator();
  }
  
  private JwtTokenGenerator() {
    
  }
  
  public static TokenGenerator getInstance() {
    return instance;
  }

  @Override
  public String getToken(TokenGenerationContext tokenGenerationContext) throws JwtTokenGenerationException {
    String token = null;
    validateContext(tokenGenerationContext);
    try {
      String expiry = tokenGenerationContext.getValue(TokenGenerationContextKey.EXPIRY) == null ? "3600" :
        (String)tokenGenerationContext.getValue(TokenGenerationContextKey.EXPIRY);
      token =
          getJWTFromOPSS((String)tokenGenerationContext.getValue(TokenGenerationContextKey.USER_NAME), expiry, tokenGenerationContext);
      return token;
    } catch (Exception e) {
      throw new JwtTokenGenerationException(e);
    }
  }
  
  private String getJWTFromOPSS(String user, String expiry, TokenGenerationContext tokenGenerationContext) throws Exception {
    logger.finest("Begin::: getJWTFromOPSS");
    final TokenManager tokenMgr = getTokenManager();
    final ExtendedTokenContext ectx = getExtendedTokenContext(user, expiry, tokenMgr, tokenGenerationContext);
    // The value returned by issueTrustToken is discarded, and the token string is taken from the
    // context's trust token on the next line. doPrivileged wraps checked exceptions in
    // PrivilegedActionException, which getToken then wraps again.
    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

      @Override
      public Object run() throws Exception {
        try {
          return tokenMgr.issueTrustToken(ectx);
        } catch (Exception e) {
          throw e;
        }
      }
    });
    Object tokValue = ((TrustToken)ectx.getTrustToken()).getTokenValue();
    logger.finest("End::: getJWTFromOPSS");
    return (String)tokValue;
  }
  
  /**
   * USER_NAME must be present. EXPIRY may be missing, but when present it must be a String of
   * digits, so an Integer 3600 is rejected even though its text would match.
   */
  private void validateContext(TokenGenerationContext tokenGenerationContext) throws JwtTokenGenerationException {
    Object user = tokenGenerationContext.getValue(TokenGenerationContextKey.USER_NAME);
    Object expiry = tokenGenerationContext.getValue(TokenGenerationContextKey.EXPIRY);
    if (user == null) {
      throw new JwtTokenGenerationException("user can not be null");
    }
    if (expiry != null && (!(expiry instanceof String) || !isInteger(expiry))) {
      throw new JwtTokenGenerationException("Incorrect Expiry format. It should be string numerals.");
    }
  }
  
  private boolean isInteger(Object expiry) { 
    String expiryStr = expiry.toString();
    Matcher matcher = PATTERN.matcher(expiryStr);
    if (matcher.matches()) {
        return true;
    } else {
        return false;
    }
  } 
  
  private ExtendedTokenContext getExtendedTokenContext(String user, String expiry, TokenManager tokenMgr, TokenGenerationContext tokenGenerationContext)
      throws Exception {
    ExtendedTokenContext ectx =
      (ExtendedTokenContext)tokenMgr.createTokenContext("urn:oracle:security:jps:trustservice:embedded");

    ectx.setTokenType(JwtTokenGenerator.JWT);
    TrustToken tsToken = new TrustToken("USERID", user);
    ectx.setTrustToken(tsToken);

    ectx.setIssuer(JwtTokenGenerator.TOKEN_ISSUER);
    Calendar c = Calendar.getInstance();
    // parseInt accepts values only up to Integer.MAX_VALUE. A digit string such as "99999999999"
    // passes validation but throws NumberFormatException here, and getToken wraps it. For example,
    // "7200" sets the expiry two hours from now.
    c.add(Calendar.SECOND, Integer.parseInt(expiry));
    ectx.setExpirationTime(c.getTime());

    Map<String, Object> ctxProperties = ectx.getOtherProperties();
    // The expiry string is also used as the validity period, so both settings carry the same
    // number of seconds.
    ctxProperties.put(JwtTokenGenerator.TRUST_TOKEN_SIGNING_METHOD, JwtToken.SIGN_ALGORITHM.RS256.toString());
    // validity window of the token, in seconds
    ctxProperties.put("trust.token.validityPeriod", expiry);

    // set claims parameter

    setClaims(user, ectx, tokenGenerationContext);
    return ectx;
  }
  
  /**
   * The subject-only claim is used only when the feature flag is on and the call is marked local.
   * Otherwise the token carries an email claim built from the user name and an opportunity ID
   * claim with a fixed value.
   */
  private void setClaims(String user, ExtendedTokenContext ectx, TokenGenerationContext tokenGenerationContext) {
    if(CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.idcs.optimization") && isLocalInvoke(tokenGenerationContext)) {
      Claim subjectClaim = getSubjectClaim();
      List<Claim> list = new ArrayList<Claim>();
      list.add(subjectClaim);
      ectx.setClaims(list);
    } else {
      Claim emailClaim = getEmailClaim(user);
      Claim oppIDClaim = getOppIdClaim();
      List<Claim> list = new ArrayList<Claim>();
      list.add(emailClaim);
      list.add(oppIDClaim);
      ectx.setClaims(list);
    }
  }
  
  private boolean isLocalInvoke(TokenGenerationContext tokenGenerationContext) {
    Object isLocal = tokenGenerationContext.getValue(TokenGenerationContextKey.IS_LOCAL);
    // Only Boolean.TRUE counts as local; the string "true" or a missing key means not local.
    if(isLocal != null && isLocal.equals(Boolean.TRUE))
      return true;
    return false;
  }
  
  private Claim getOppIdClaim() {
    ArrayList<Object> oppIDValue = new ArrayList<Object>();
    oppIDValue.add("200");
    return new Claim("oracle:apps:attributes:opportunityID", oppIDValue);
  }
  
  private Claim getEmailClaim(String user) {    
    List<Object> emailValue = getEmail(user);
    return new Claim("oracle:apps:attributes:email", emailValue);
  }
  
  /**
   * The claim value is a one-element list holding the caller's authenticated subject,
   * Base64-encoded by CloudAdapterUtil.
   */
  private Claim getSubjectClaim() {
    List<Object> base64EncodedSubject = new ArrayList<Object>();
    base64EncodedSubject.add(CloudAdapterUtil.getAuthenticatedSubjectInBase64());
    return new Claim("encoded_subject", base64EncodedSubject);
  }
    
  private TokenManager getTokenManager() throws Exception {
    JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
    JpsContext jpsCtx = ctxFactory.getContext();
    TrustService trustService = (TrustService)jpsCtx.getServiceInstance(TrustService.class);
    return trustService.getTokenManager();
  }
  
  /**
   * Appends a fixed domain to the user name, so "user1" becomes "user1@" followed by that domain.
   * The result is wrapped in a one-element list, the form Claim takes.
   */
  private List<Object> getEmail(String user) {
    List<Object> emailValue = new ArrayList<Object>();
    String email = user + "@oracle.com";
    emailValue.add(email);
    return emailValue;
  }
}
