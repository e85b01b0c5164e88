/*
 * Supplies OAuth2 authorization-code flow details: the authorize and token endpoints and a single
 * scope, all derived from two properties found through CommonUtils.discoverProperty. Each getter
 * looks the properties up again on every call. When a property is missing, a placeholder host is
 * used instead.
 */
package oracle.cloud.connector.impl.rest.openapi;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.adapter.common.api.util.CommonUtils;

public class SecurityAssistant {

  public static final String IDCS_URL = "oic.idcs.url";
  public static final String ISTANCE_PERM_URL = "instanceFriendlyPublicUrl";
  public interface Flow {
    String getAuthorizationUrl();
    String getTokenUrl();
    String getFlow();
    Map<String, String> getScopes();
    String getType();
  }
  public static class AuthorizationFlow implements Flow {
    @Override
    public String getAuthorizationUrl() {
      // With an identity URL u, this yields u + "/oauth2/v1/authorize"; the token URL below
      // follows the same pattern.
      return getIdcsUrl() + "/oauth2/v1/authorize";
    }
    @Override
    public String getTokenUrl() {
      return getIdcsUrl() + "/oauth2/v1/token";
    }
    @Override
    public String getFlow() {
      // "accessCode" is the Swagger 2 name for the authorization code flow.
      return "accessCode";
    }
    @Override
    public Map<String, String> getScopes() {
      Map<String, String> scopes = new HashMap<>();
      // The instance URL is joined directly to the URN with no separator, and the scope's
      // description is "all".
      scopes.put(getInstancePermanentUrl() + "urn:opc:resource:consumer::all", "all");
      return scopes;
    }
    @Override
    public String getType() {
      return "oauth2";
    }
  }
  private static final String getIdcsUrl() {
    String idcsUrl = CommonUtils.discoverProperty(IDCS_URL);
    return CommonUtils.isNull(idcsUrl) ? "https://<idcs_host>" : idcsUrl;
  }
  private static final String getInstancePermanentUrl() {
    String instancePermHost = CommonUtils.discoverProperty(ISTANCE_PERM_URL);
    return CommonUtils.isNull(instancePermHost) ? "https://<instance_perm_host>" : instancePermHost;
  }
 
}
