/*
 * Holds a REST operation's design-time settings, read from its property map, together with
 * per-request endpoint, Swagger, OpenAPI and help URLs and the relative request path. The
 * constructor copies fixed-key properties and derives template and query parameter names.
 * getInstance builds one from the invocation context's properties, uses MetadataURIs to compute
 * the URLs from the request URI, and attaches a RESTRuntimeConfiguration carrying the path after
 * the flow prefix. The URL fields are filled only by setters, so they stay null unless getInstance
 * or a caller sets them.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.uri.UriTemplate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;

public class RESTConfiguration {
  /**
   * Holds the caller's map itself, and getOperationProperties hands that same reference back.
   */
  private Map operationProperties = null;
  private String operationName = null;
  private String operationDescription = null;
  private String endpointDescription;
  private String endpointUrl;
  private String swaggerUrl;
  private String openAPIUrl;
  private String howToUrl;

  private String resourceURI = null;
  private String requestMediaType = null;
  private String responseMediaType = null;
  private String requestElementName = null;
  private String requestElementNamespace = null;
  private String requestSample = null;
  private String responseSample = null;
  private String responseElementName = null;
  private String responseElementNamespace = null;
  private String httpMethod = null;
  /**
   * Always non-null after construction, and empty when there is no resource URI.
   */
  private List<String> templateParameters = null;
  /**
   * Starts empty and stays empty when no QueryParameters property is present.
   */
  private List<String> queryParameters = new LinkedList<String>();

  private RESTRuntimeConfiguration runtimeConfiguration;

  public RESTConfiguration(Map operationProperties) {
    this.operationProperties = operationProperties;
    resourceURI = (String)operationProperties.get("ResourceURI");
    requestMediaType = (String)operationProperties.get("RequestMediaType");
    responseMediaType = (String)operationProperties.get("ResponseMediaType");
    requestElementName = (String)operationProperties.get("RequestElementName");
    requestElementNamespace = (String)operationProperties.get("RequestElementNS");
    responseElementName =
        (String)operationProperties.get("ResponseElementName");
    responseElementNamespace =
        (String)operationProperties.get("ResponseElementNS");
    requestSample = (String)operationProperties.get("RequestSample");
    responseSample = (String)operationProperties.get("ResponseSample");
    httpMethod = (String)operationProperties.get("HttpVerb");
    
    // Jersey's UriTemplate lists the brace variables in order, so "/orders/{id}/items/{item}"
    // gives [id, item].
    if(!RESTUtil.isNull(resourceURI)) {
        UriTemplate uriTemplate = new UriTemplate(resourceURI);
        templateParameters = uriTemplate.getTemplateVariables();
    } else {
        templateParameters = new ArrayList<String>();
    }
    String queryParamsStr = (String)operationProperties.get("QueryParameters");
    if (queryParamsStr != null) {
        // StringTokenizer drops empty tokens, so "a,,b" adds two names. Each name is passed
        // through RESTTranslatorUtil.denormalizedName before it is stored.
        StringTokenizer st = new StringTokenizer(queryParamsStr, ",");
        while (st.hasMoreTokens()) {
            queryParameters.add(RESTTranslatorUtil.denormalizedName(st.nextToken()));
        }
    }
  }

  public Map getOperationProperties() {
      return operationProperties;
  }

  public String getResourceURI() {
      return resourceURI;
  }

  public String getRequestMediaType() {
      return requestMediaType;
  }

  /**
   * Returns the internal list, so changes made by callers are visible to every later reader.
   */
  public List<String> getTemplateParameters() {
      return templateParameters;
  }

  public List<String> getQueryParameters() {
      return queryParameters;
  }

  public String getResponseMediaType() {
      return responseMediaType;
  }

  public String getRequestElementName() {
      return requestElementName;
  }

  public String getResponseElementName() {
      return responseElementName;
  }

  public String getHttpMethod() {
      return httpMethod;
  }

  public String getRequestElementNamespace() {
      return requestElementNamespace;
  }

  public String getResponseElementNamespace() {
      return responseElementNamespace;
  }


  public void setEndpointDescription(String endpointDescription) {
    this.endpointDescription = endpointDescription;
  }

  public String getEndpointDescription() {
    return endpointDescription;
  }

  public void setEndpointUrl(String endpointUrl) {
    this.endpointUrl = endpointUrl;
  }

  public String getEndpointUrl() {
    return endpointUrl;
  }

  public String getSwaggerUrl() {
    return swaggerUrl;
  }

    public String getOpenAPIUrl() {
        return openAPIUrl;
    }

  public void setSwaggerUrl(String swaggerUrl) {
    this.swaggerUrl = swaggerUrl;
  }

    public void setOpenAPIUrl(String openAPIUrl) {
        this.openAPIUrl = openAPIUrl;
    }

    public void setHowToUrl(String howToUrl) {
    this.howToUrl = howToUrl;
  }

  public String getHowToUrl() {
    return howToUrl;
  }

  public void setOperationName(String operationName) {
    this.operationName = operationName;
  }

  public String getOperationName() {
    return operationName;
  }

  public void setOperationDescription(String operationDescription) {
    this.operationDescription = operationDescription;
  }

  public String getOperationDescription() {
    return operationDescription;
  }

    public void setRuntimeConfiguration(RESTRuntimeConfiguration runtimeConfiguration) {
        this.runtimeConfiguration = runtimeConfiguration;
    }

    public RESTRuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }
  /**
   * Shorthand that takes the operation properties from the invocation context itself.
   */
  public static RESTConfiguration getInstance(String requestURI, CloudInvocationContext cloudInvocationContext){
    Map cloudOperationProperties = cloudInvocationContext.getCloudOperationProperties();
    return getInstance(requestURI, cloudInvocationContext, cloudOperationProperties);
  }

  public static RESTConfiguration getInstance(String requestURI, CloudInvocationContext cloudInvocationContext,
                                             Map cloudOperationProperties){


      RESTConfiguration restConfiguration = new RESTConfiguration(cloudOperationProperties);
      String desc =
        (String)cloudOperationProperties.get("restEndpointDescription");

      if(!CommonUtils.isNull(desc)) {
        restConfiguration.setEndpointDescription(desc);
      }

      // When "name" is absent, the raw "operations" value is used as the name, which may be a
      // comma-separated list.
      String operationName = (String)(cloudOperationProperties.get("name") == null ? cloudOperationProperties.get("operations") : cloudOperationProperties.get("name"));

      restConfiguration.setOperationName(operationName);
      restConfiguration.setOperationDescription((String)cloudOperationProperties.get("description"));

      // Outside test mode the base address is null, so MetadataURIs falls back to the platform
      // base URL.
      MetadataURIs metadataURIs = new MetadataURIs(getBaseAddress(cloudInvocationContext));
      // This throws IllegalArgumentException when the request URI lacks the flow prefix, so
      // getInstance fails before any URL is set.
      String relativeRequestUri = metadataURIs.relativeRequestUri(requestURI);

      String resourceURI = (String)cloudOperationProperties.get("ResourceURI");
      // A null ResourceURI yields an endpoint URL that ends at the flow prefix.
      String operationEndpointUri = metadataURIs.endpointUri(requestURI, resourceURI);
      restConfiguration.setEndpointUrl(operationEndpointUri);

      String swaggerUri = metadataURIs.swaggerUri(requestURI);
      restConfiguration.setSwaggerUrl(swaggerUri);

        restConfiguration.setOpenAPIUrl(metadataURIs.openAPIUri(requestURI));

      String howToRunUri = metadataURIs.howToRunUri(requestURI);
      restConfiguration.setHowToUrl(howToRunUri);

      // Only the relative path is carried in the runtime part, so it reflects the request this
      // instance was built for.
      RESTRuntimeConfiguration restRuntimeConfiguration = new RESTRuntimeConfiguration();
      restRuntimeConfiguration.setRelativeURI(relativeRequestUri);
      restConfiguration.setRuntimeConfiguration(restRuntimeConfiguration);

      return restConfiguration;
    }

  /**
   * Per-request data kept apart from the design-time settings; it currently holds only the path
   * after the flow prefix.
   */
  public static class RESTRuntimeConfiguration {
    private String relativeURI;

    public RESTRuntimeConfiguration() {
    }

    public void setRelativeURI(String relativeURI) {
      this.relativeURI = relativeURI;
    }

    public String getRelativeURI() {
      return relativeURI;
    }
  }

    private static String getBaseAddress(CloudInvocationContext cloudInvocationContext){
        // Boolean.valueOf is true only for "true" in any letter case, so a missing or other
        // TEST_MODE value selects the normal base address.
        String test_mode = (String)cloudInvocationContext.getContextObject("TEST_MODE");
        boolean IS_TEST_MODE = Boolean.valueOf(test_mode);
        if(IS_TEST_MODE){
            return "http://testhost.example:7003";
        }
        return null;
    }
    public String getRequestSample(){
       return this.requestSample;
    }
    public String getResponseSample(){
        return this.responseSample;
    }

}
