/*
 * Records, for each REST configuration, whether its operation is supported for OpenAPI
 * consumption, and reports the results as three header values. addSupportLevel reads the media
 * types, verb and resource from the operation properties. It marks the operation unsupported when
 * it is multipart with a payload type set or when it involves XML. The result is stored in report
 * under the key "VERB resource". setErrors adds error codes and localized vendor extensions.
 * getSupportedHeaders joins all stored entries with "|" so that position n in each header refers
 * to the same operation.
 */
package oracle.cloud.connector.impl.rest.openapi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.cloud.connector.impl.rest.RESTConfiguration;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;

public class SwaggerAnalysis {
  /**
   * Keyed by "VERB resource"; a later configuration with the same verb and resource replaces the
   * earlier entry.
   */
  Map<String,SupportLevel> report = new HashMap<>();
  Map<String,SupportLevel> report_30 = new HashMap<>();
  
  private static final String REQ_TOP_LEVEL = "requestJsonTopLevelArray";
  private static final String RES_TOP_LEVEL = "responseJsonTopLevelArray";
  
  /**
   * Keys looked up in the operation properties map rather than through RESTConfiguration getters.
   */
  private static final String RESOURCE_URI = "ResourceURI";
  private static final String REQUEST_TYPE = "RequestMediaType";
  private static final String RESPONSE_TYPE = "ResponseMediaType";
  private static final String HTTP_VERB = "HttpVerb";
  
  /**
   * Header names returned by getSupportedHeaders.
   */
  public static final String STATUS = "X-OIC-OAS-STATUS";
  public static final String OPERATION = "X-OIS-OAS-PATH";
  public static final String ERROR = "X-OIC-OAS-ERROR";
  public static final String SWAG_EXT_PFX = "X-OIC-CONSUMPTION-WARNING-";
  
  //Property associated with multipart request
  private static final String MULTIPART_REQUEST_TYPE="multipartRequestPayloadType";
  	
  	//Property associated with multipart response
  private static final String MULTIPART_RESPONSE_TYPE="multipartResponsePayloadType";
  
  /**
   * Starts as unsupported, with a null path and error, until addSupportLevel fills it in; each
   * instance has its own extension map.
   */
  public static class SupportLevel {
    private boolean isSupported;
    private String operationPath;
    private String error;
    private VendorExtension vendorExtension = new VendorExtension(); 
    
    public VendorExtension getVendorExtension() {
      return vendorExtension;
    }
    
    public void setVendorExtension(VendorExtension vendorExtension) {
      this.vendorExtension = vendorExtension;
    }
    
    public boolean isSupported() {
      return isSupported;
    }

    public void setSupported(boolean supported) {
      isSupported = supported;
    }

    public String getOperationPath() {
      return operationPath;
    }

    public void setOperationPath(String operationPath) {
      this.operationPath = operationPath;
    }

    public String getError() {
      return error;
    }

    public void setError(String reason) {
      this.error = reason;
    }
  }
  
  public SupportLevel addSupportLevel(RESTConfiguration restConfiguration) {
    Map cloudOperationProperties = restConfiguration.getOperationProperties();
    SupportLevel level = new SupportLevel();
    String requestType = (String)cloudOperationProperties.get(REQUEST_TYPE);
    String responseType = (String)cloudOperationProperties.get(RESPONSE_TYPE);
    
    // Any media type containing "multipart", such as multipart/form-data, counts.
    boolean isMultipart = isMultipart(requestType) || isMultipart(responseType);
    if(isMultipart) {
    	//Check if payload type property set
    	String mltRqstTyp=(String)cloudOperationProperties.get(MULTIPART_REQUEST_TYPE);
    	String mltRspTyp=(String)cloudOperationProperties.get(MULTIPART_RESPONSE_TYPE);
    	// A multipart operation stays supported only when neither payload type property is
    	// present.
    	if(mltRqstTyp==null && mltRspTyp==null) {
    		isMultipart=false;
    	}
    	
    }
    // Any media type containing "xml", such as application/xml, makes the operation unsupported.
    boolean isXML = isXML(requestType) || isXML(responseType);
	boolean isPatch = false;
    //If none of the conditions hit then support

    String verb = (String)cloudOperationProperties.get(HTTP_VERB);
    String resource = (String)cloudOperationProperties.get(RESOURCE_URI);
    // For verb POST and resource /orders the key is "POST /orders"; a missing property appears as
    // "null".
    String key = verb + " " + resource;
    
    // Supported only when no flag is set, for example a JSON-only GET.
    level.setSupported(!isPatch && !isMultipart && !isXML); 
    level.setOperationPath(key);
    setErrors(false, isMultipart, isXML, isPatch, level);
    
    report.put(key,level);
    return level;  
  }

  /**
   * Appends "code+messageId;" for each set flag, in the fixed order top-level, multipart, XML,
   * patch. It also stores the localized message, without arguments, under the prefix plus the
   * code. With no flags set, the error is an empty string and no extension is added.
   */
  private void setErrors(boolean isTopLevel, boolean isMultipart, boolean isXML, boolean isPatch, SupportLevel level) {
    StringBuilder errBldr = new StringBuilder();
    VendorExtension ve = level.getVendorExtension();
    ErrorCode err = null;
    
    if(isTopLevel) {
      err = CloudAdapterErrorCode.ERR_SWAGGER_TOPLEVEL_MSG;
      errBldr.append(err.getErrorCode())
             .append("+")
             .append(err.getMessageId())
             .append(";");
      ve.addExtension(SWAG_EXT_PFX + err.getErrorCode(), 
                      CloudAdapterErrorCode.getLocalizedMessage(err.getResourceBundle(), err.getMessageId(), new String[0]));
    }

    if(isMultipart) {
      err = CloudAdapterErrorCode.ERR_SWAGGER_MULTIPART_MSG;
      errBldr.append(err.getErrorCode())
             .append("+")
             .append(err.getMessageId())
             .append(";");
      ve.addExtension(SWAG_EXT_PFX + err.getErrorCode(), 
                      CloudAdapterErrorCode.getLocalizedMessage(err.getResourceBundle(), err.getMessageId(), new String[0]));
    }
    
    if(isXML) {
      err = CloudAdapterErrorCode.ERR_SWAGGER_XML_MSG;
      errBldr.append(err.getErrorCode())
             .append("+")
             .append(err.getMessageId())
             .append(";");
      ve.addExtension(SWAG_EXT_PFX + err.getErrorCode(), 
                      CloudAdapterErrorCode.getLocalizedMessage(err.getResourceBundle(), err.getMessageId(), new String[0]));
    }
    
    if(isPatch) {
      err = CloudAdapterErrorCode.ERR_SWAGGER_PATCH_MSG;
      errBldr.append(err.getErrorCode())
             .append("+")
             .append(err.getMessageId())
             .append(";");
      ve.addExtension(SWAG_EXT_PFX + err.getErrorCode(), 
                      CloudAdapterErrorCode.getLocalizedMessage(err.getResourceBundle(), err.getMessageId(), new String[0]));
    }
    
    level.setError(errBldr.toString());
  }
  
  private boolean isXML(String type) {
    return (type != null) && type.contains("xml");
  }
  
  private boolean isMultipart(String type) {
    return (type != null) && type.contains("multipart");
  }
  
  public Map<String, String> getSupportedHeaders() {
    Map<String, String> headers = new HashMap<>();
    
    SupportLevel level = null;
    StringBuilder pathBldr = new StringBuilder();
    StringBuilder errBldr = new StringBuilder();
    StringBuilder supBldr = new StringBuilder();
    
    // The three builders are filled in the same pass over report, so their segments line up even
    // though HashMap iteration order is unspecified.
    if(!report.isEmpty()) {
      
      Iterator<String> iterator = report.keySet().iterator();
      
      while(iterator.hasNext()) {
        String key = iterator.next(); 
        level = report.get(key);
        supBldr.append(Boolean.toString(level.isSupported()));
        pathBldr.append(level.getOperationPath());
        errBldr.append(level.getError());
        
        // A separator is added only between entries. Two entries give a status such as
        // "true|false"; a supported entry contributes an empty error segment.
        if(iterator.hasNext()) {
          supBldr.append("|");
          pathBldr.append("|");
          errBldr.append("|");
        }
      }    
    }
   
    // With an empty report, all three headers are empty strings.
    headers.put(STATUS, supBldr.toString());
    headers.put(OPERATION, pathBldr.toString());
    headers.put(ERROR, errBldr.toString());
    
    return headers;
  }
  
  public static class VendorExtension {
    /**
     * Returns the map the extensions are stored in, not a copy, so changes made by callers show up
     * here.
     */
    public Map<String, String> getExtensions() {
      return extensions;
    }

    public void addExtension(String key, String val){
      extensions.put(key, val);
    }
    
    private Map<String, String> extensions = new HashMap<>();
  }
}
