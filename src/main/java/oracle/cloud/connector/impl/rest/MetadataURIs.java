/*
 * Builds absolute endpoint, Swagger and OpenAPI URLs for an integration REST request path.
 * relativeRequestUri strips the flow prefix matched by BASE_CTX_PATTERN. The other methods use the
 * stripped length to recover that prefix and put the base address chosen at construction in front
 * of it.
 */
package oracle.cloud.connector.impl.rest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.adapter.common.api.util.CommonUtils;

public class MetadataURIs {
  /**
   * The pattern is anchored and needs exactly three segments after /flows/. For
   * "/ic/api/integration/v1/flows/rest/ORDERS/01.00.0000/orders/7" it matches through
   * "01.00.0000", leaving "/orders/7".
   */
  private final Pattern BASE_CTX_PATTERN =
    Pattern.compile("^/ic/api/integration/v1/flows/[^/]+/[^/]+/[^/]+");
  private String baseAddress;


  /**
   * When CommonUtils.isNull reports the argument, the platform base URL is used with its last
   * character cut, so prefixes that start with "/" join without a double slash.
   */
  public MetadataURIs(String bAdd){
    if(CommonUtils.isNull(bAdd)){
      baseAddress = CommonUtils.getBaseURLs(true);
      // remove trailing /
      baseAddress = baseAddress.substring(0, baseAddress.length()-1);
    } else {
      baseAddress = bAdd;
    }

  }
  /**
   *
   * @param requestUri - Request Uri received by servlet
   * @param resourceURI - the resource URI is a relative resource URI
   * @return the absolute endpoint URI of the operation
   */
  public String endpointUri(String requestUri, String resourceURI) {
    String rel = relativeRequestUri(requestUri);
    // i is the prefix length. A null requestUri makes rel null, and this line then throws
    // NullPointerException.
    int i = requestUri.length() - rel.length();

    StringBuilder endpointUriBldr =
      new StringBuilder(baseAddress).append(requestUri.substring(0, i));
    // With no resource URI, the endpoint ends at the flow prefix.
    if (!CommonUtils.isNull(resourceURI)) {
      endpointUriBldr.append(resourceURI);
    }
    return endpointUriBldr.toString();
  }

  public String swaggerUri(String requestUri) {
    String rel = relativeRequestUri(requestUri);
    int i = requestUri.length() - rel.length();

    StringBuilder swaggerUriBldr =
      new StringBuilder(baseAddress).append(requestUri.substring(0, i)).append("/metadata/swagger");

    return swaggerUriBldr.toString();
  }

  /**
   * The argument is ignored, and the same fixed help link is always returned.
   */
  public String howToRunUri(String metadataUri) {
    return "http://www.oracle.com/pls/topic/lookup?ctx=oic_en&amp;id=ICSUG-GUID-205B916C-1075-4603-A9E2-72A6C8C4AB3C";
  }

  public String relativeRequestUri(String requestUri) {

    if (!CommonUtils.isNull(requestUri)) {
      Matcher matcher = BASE_CTX_PATTERN.matcher(requestUri);
      if (matcher.find()) {
        String base = matcher.group(0);
        return requestUri.substring(base.length());
      } else {
        // A path without the flow prefix is rejected, so every URL builder here fails on it too.
        throw new IllegalArgumentException("request URI : " + requestUri + " - is not a valid ics rest endpoint.");
      }
    }

    return null;
  }

    public String openAPIUri(String requestUri) {
      String rel = relativeRequestUri(requestUri);
      int i = requestUri.length() - rel.length();

        StringBuilder openapi =
        new StringBuilder(baseAddress).append(requestUri.substring(0, i)).append("/metadata/openapi");

        return openapi.toString();
    }
}
