/*
 * Serves inbound OData HTTP requests for one endpoint. A path ending in /metadata returns an HTML
 * description built from the operation's configuration, and a path ending in /$metadata returns
 * the stored generated CSDL. Any other path is validated and its request and response media types
 * are recorded in the operation's shared property map. It is then turned into a RESTCloudMessage
 * carrying query, template and key parameters and a parsed body, dispatched, and the reply's
 * headers, status and body are written back. Exceptions become 404, 401 or 500 responses and are
 * rethrown as ServletException, and cleanup runs in the outer finally.
 */
package oracle.cloud.connector.impl.odata;

import com.sun.jersey.api.uri.UriTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.HTTPErrorResolver;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.cloud.connector.impl.soap.BaseTransportServlet;
import oracle.cloud.connector.impl.soap.HttpRequestException;
import oracle.cloud.connector.impl.soap.HttpWebAppGenerator;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import weblogic.servlet.FutureServletResponse;

public class ODataTransportServlet extends BaseTransportServlet {

  /**
   * The FutureServletResponse reaches the client only when send() is called, so the normal path
   * calls it at the end and the error path calls it in its inner finally.
   */
  public void service(HttpServletRequest request, FutureServletResponse response)
      throws IOException, ServletException {    
    // These three are declared outside the try so the catch and finally blocks can use them; any
    // of them may still be null if an early step throws, hence the null checks below.
    CloudAdapterLoggingService logger = null;
    HttpServletResponseWrapper responseWrapper = null;
    CloudAdapterEndpointContext endpointCtx = null;
    try {
      // Creates the wrapper for servlet response. This would be  used for setting the error in case any exception occurs prior to 
      // dispatching this call to Core CA engine.
      responseWrapper = new HttpServletResponseWrapper(response) {
        // This method is overridden because "sendError(int statusCode)" is not called directly on the HttpServletResponseWrapper object but rather sent to original FutureServletResponse coming to this Servlet.
        // Until FutureServletResponse is flushed by a send(), the wrapper request would not be be committed and response would not be flushed to the underlying protocol handler.
        // Doing this operation on FutureServletResponse instead of it's wrapper. 
        public void sendError(int statusCode) throws IOException {
          super.sendError(statusCode);
          ((FutureServletResponse)getResponse()).send();
        }

        public void sendError(int statusCode, String message) throws IOException {
          super.sendError(statusCode, message);
          ((FutureServletResponse)getResponse()).send();
        }
      };
      
      // If this throws, logger stays null and the catch block skips logging but still sends an
      // error response.
      logger = getMessageReceiver(request).getLogger();
      
      logger.logDebug("+ODataTransportServlet.service");
      
      printRequest(logger, request);
      
      establishInstanceId(logger);
      
      String ct = request.getContentType();
      logger.logDebug("ODataTransportServlet Request for " + request.getServletPath() + " content type is "
          + ct);
      // When the content type carries no charset, the request body is decoded as utf-8.
      String encoding = CloudAdapterUtil.getCharSetEncoding(ct);
      String reqMediaType = getMediaTypeFromContentType(ct);
      if (encoding == null) {
        encoding = "utf-8";
      }
      
      endpointCtx = HttpWebAppGenerator.getEndpointContext(request);
      // This map is shared with later steps: this method writes RequestMediaType and
      // ResponseMediaType into it, and setHttpResponseHeaders reads ResponseMediaType back as the
      // default Content-Type.
      Map cloudOperationProps = endpointCtx.getCloudInvocationContext().getCloudOperationProperties();
      
      String requestURI = request.getRequestURI();
      ODataConfiguration resourceConfig = new ODataConfiguration(cloudOperationProps);
      
      // "/$metadata" does not end with "/metadata" because of the '$', so the two metadata
      // branches never overlap; both skip validation and dispatch.
      if((requestURI.endsWith("/metadata")) || (requestURI.endsWith("/metadata/"))){
           ODataMetadataGenerator metadataGenerator = new ODataMetadataGenerator(resourceConfig);
           responseWrapper.getOutputStream().write(metadataGenerator.generateHtmlDescription().getBytes());
           responseWrapper.setContentType("text/html" );  
      }else if((requestURI.endsWith("/$metadata")) || (requestURI.endsWith("/$metadata/"))){
           // If no CSDL was stored under this key, csdl is null and the resulting exception is
           // answered with a 500 by the catch block.
           String csdl = (String)cloudOperationProps.get("odataGeneratedCSDL");
           responseWrapper.getOutputStream().write(csdl.getBytes());         
           responseWrapper.setContentType("text/xml" ); 
      }else{
          //Validate the request.
          HTTPErrorResolver.RESTError error = validateRequest(request, reqMediaType, cloudOperationProps);
          // After sending the validation error the method returns early; the outer finally still
          // runs the instance cleanup.
          if (error != null) {
            error.getResponse(request, responseWrapper, null).sendError(error.getStatusCode());
            return;
          }
                   
          endpointCtx.getCloudInvocationContext();
          
          // Only methods other than GET and DELETE record the request media type, since those two
          // are the ones handled here without a body.
          if(!request.getMethod().equals("GET") && !request.getMethod().equals("DELETE")){
            cloudOperationProps.put("RequestMediaType", reqMediaType);
          }
           
          String queryString = request.getQueryString();
          // Without a query string ResponseMediaType is not touched, so whatever value the map
          // already holds stays. With a query string, only the first $format value counts:
          // "?$format=JSON" gives application/json, a query without $format gives application/xml,
          // and "$format=atom" is answered with 406.
          if (queryString!=null) {
              Map<String, List<String>> queryMap = RESTUtil.parseFormData("UTF-8", queryString);
                
              List<String> list = queryMap.get("$format");
              if (list != null){
                try{
                  String mtype = getMediaTypeBasedonQueryFormat(list.get(0));
                  cloudOperationProps.put("ResponseMediaType", mtype);
                }catch(CloudInvocationException cle){
                  HTTPErrorResolver.RESTError error1 = HTTPErrorResolver.RESTError.newInstance(406, "Not Acceptable");
                  error1.getResponse(request, responseWrapper, null).sendError(error1.getStatusCode());
                  return;
                }
                
              }else{
                cloudOperationProps.put("ResponseMediaType", "application/xml");
              }
          }
           
          // A null reply writes nothing further; the response is still sent below with whatever
          // status it already has.
          RESTCloudMessage cloudResponseMessage = (RESTCloudMessage)processRequest(request, logger, reqMediaType, encoding);
                    
          if (cloudResponseMessage != null) {
            writeCloudMessageOverHttp(responseWrapper, cloudResponseMessage, cloudOperationProps);
          }
      }      
      
      response.send();
    } catch (Exception e) {
      if (logger != null) {
        logger.logError("Was unable to process SOAP Request for " + _serviceRef + " due to: "
            + e.getMessage(), e);
      }

      try {        
        // An error body can only be written while the response is uncommitted; once output has
        // been flushed, only the exception is rethrown.
        if (!response.isCommitted()) {
          _soaLogger.fine("calling sendError");
          
          // Only an HttpRequestException carrying 404 or 401 gets its own reply; every other
          // exception, including other HttpRequestException codes, becomes a 500.
          if(e instanceof HttpRequestException) {
            HttpRequestException hre = (HttpRequestException) e;
            if(hre.getErrorCode() == HttpServletResponse.SC_NOT_FOUND) {
              respondWithNotFound404(request, responseWrapper);
              response.setStatus(HttpServletResponse.SC_NOT_FOUND);                    
            } else if (hre.getErrorCode() == HttpServletResponse.SC_UNAUTHORIZED) {
              respondWithNotAutorized401(request, responseWrapper, hre);
              response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);                     
            } else {
              respondWithInternalServerError500(request, responseWrapper, e);
              response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);                    
            }
          } else {
            respondWithInternalServerError500(request, responseWrapper, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
        }

        // Every failure leaves this method as a ServletException, and the inner finally sends the
        // response before it propagates.
        if (e instanceof ServletException) {
          throw (ServletException) e;
        }

        throw new ServletException(e);
      } finally {
          // Flush the partial response.
          response.send();
      }
    } finally {
      try {
        // Cleanup is done only for synchronous operations and only when the endpoint context was
        // obtained. Its failures are logged rather than thrown, so they cannot replace an
        // exception already propagating, and the DMS context is cleared in every case.
        if (endpointCtx != null && CloudAdapterUtil.isOperationSync(endpointCtx)) {
          cleanupInstanceIdFolderFromVFS(logger);
        }
      } catch (Exception ex) {
        if (logger != null) {
          logger.logError("Encountered issues while cleaning up InstanceId folder from VFS." + ex.getMessage(), ex);
        }      
      } finally {
        unsetAllFromDMSContext(logger);
      }
      _soaLogger.fine("-HttpTransportServlet.service - done");
    }
  }
  
  /**
   * The match ignores case, so "Json" and "XML" are accepted; any other value throws, which
   * service answers with 406 Not Acceptable.
   */
  private String getMediaTypeBasedonQueryFormat(String format) throws CloudInvocationException {
    String mediaType = null;
    if(format.equalsIgnoreCase("json")){
      mediaType = "application/json";
    }else if(format.equalsIgnoreCase("xml")){
      mediaType = "application/xml";
    }else{
      throw new CloudInvocationException("Format Not Supported !!!");     
    }
    return mediaType;
  }
  
  /**
   * The validator gets the HTTP method, the request media type, the raw Accept header and the
   * request URI; service treats a null result as a valid request.
   */
  private HTTPErrorResolver.RESTError validateRequest(HttpServletRequest request, String reqMediaType, Map cloudOperationProps) {

    ODataRequestValidator validator = new ODataRequestValidator(cloudOperationProps);
    validator.setHttpMethod(request.getMethod());
    validator.setRequestMediaType(reqMediaType);
    validator.setAcceptMediaType(request.getHeader("Accept"));
    validator.setRequestURL(request.getRequestURI());
    
    request.getRequestURL();   
    return validator.validate();
  }
  
  /**
   * The payload is cast according to its declared message type: JSON is expected to already hold
   * bytes, as setHttpRequestPayload stores it, XML is serialized from its DOM node, and a MAP is
   * encoded as UTF-8 form data.
   */
  private void writeCloudMessageOverHttp(HttpServletResponseWrapper responseWrapper, RESTCloudMessage cloudResponseMessage, Map cloudOperationProps) throws IOException {
    Object restPayload = cloudResponseMessage.getMessagePayload();
    MessageType messageType = cloudResponseMessage.getPayloadMessageType();
    byte[] responsePayload = null;
    // A message type other than JSON, XML or MAP leaves the payload null, and no body is written.
    if (messageType == MessageType.JSON) {
      responsePayload = (byte[])restPayload;
    } else if (messageType == MessageType.XML) {
      responsePayload = CloudAdapterUtil.getDomAsBytes((Node)restPayload, null);
    } else if (messageType == MessageType.MAP) {
      String formData = RESTUtil.formDataToString((Map) restPayload, "UTF-8");
      responsePayload = formData.getBytes("UTF-8");
    }
    setHttpResponseHeaders(cloudResponseMessage, responseWrapper, cloudOperationProps); // first the REST response headers are set, then the status code and encoding, and then the actual response is written in the output stream.
    responseWrapper.setStatus(cloudResponseMessage.getStatus());
    // The reply is always declared as UTF-8, whatever encoding the request used.
    responseWrapper.setCharacterEncoding("UTF-8");
    if (responsePayload != null)
      responseWrapper.getOutputStream().write(responsePayload);
    
}
  
  /** Sets the http response headers so that we can give an appropriate web response. */
  private void setHttpResponseHeaders(RESTCloudMessage cloudResponseMessage, HttpServletResponseWrapper responseWrapper, Map cloudOperationProps) {
    String contentTypeHeader = null;
    Iterator<MessageHeader> messageHeaders = cloudResponseMessage.getHeaders().iterator();  
    // addHeader is used, so a header name that appears twice in the message is sent twice; headers
    // with a null value are skipped.
    while (messageHeaders.hasNext()) {
      MessageHeader currentHeader = messageHeaders.next();
      String headerName = currentHeader.getHeaderName();
      Object headerValue = currentHeader.getValue();
      if (headerValue != null) {
        String value = headerValue.toString();
        responseWrapper.addHeader(headerName, value);
        // The name comparison is case-sensitive, so a header named "content-type" does not stop
        // the default Content-Type from also being added.
        if (headerName.equals("Content-Type")) {
          contentTypeHeader = value;
        }
      }
    }
    if (contentTypeHeader == null) {
      // This value comes from service; if no query string was present it is whatever the map
      // already held, possibly null.
      String responseMediaType = (String)cloudOperationProps.get("ResponseMediaType");
      responseWrapper.addHeader("Content-Type", responseMediaType);
    }
  }

  /** Creates the request message to be dispatched. */
  private CloudMessage createRequestMessage(HttpServletRequest httpServletRequest, String reqMediaType, String encoding, CloudAdapterLoggingService logger) throws CloudInvocationException, IOException {
    // The message starts out typed as JSON; setHttpRequestPayload changes the type only when the
    // request has a body.
    CloudMessage cloudMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.JSON);
    RESTCloudMessage restCloudMessage = new RESTCloudMessage(cloudMessage);

    // Set Query Parameters on Cloud Message.
    String queryString = httpServletRequest.getQueryString();
    logger.logDebug("ODataTransportServlet for " + httpServletRequest.getRequestURL() + " query params are " + queryString);
    if (queryString!=null) {
      // Query parameters are always decoded as UTF-8, regardless of the body's charset.
      Map<String, List<String>> queryMap = RESTUtil.parseFormData("UTF-8", queryString);
      restCloudMessage.setQueryParams(queryMap);
    }

    // The endpoint servlet is mapped to "/", where the container gives the path as servlet path
    // and no path info.
    String relativeURI = httpServletRequest.getServletPath() + (httpServletRequest.getPathInfo() == null ? "" : httpServletRequest.getPathInfo());
    logger.logDebug("RestTransportServlet for " + httpServletRequest.getRequestURL() + " relative URI is "
        + relativeURI);    
    
    // Set the Template Parameters on Cloud Message.
    setTemplateParamsOnCloudMessage(httpServletRequest, restCloudMessage, relativeURI);
    
    // Set request payload if there is any so that custom code can apply any transformation on it.
    setHttpRequestPayload(httpServletRequest, logger, restCloudMessage, reqMediaType, encoding);

    return restCloudMessage;
  }
  
  /**
   * Wraps every path segment that contains both '(' and ')' in braces, unless it already starts
   * with '{', and rebuilds the path with a leading and a trailing slash. For example
   * "/airports('KNJIJ')/CABIN" becomes "/{airports('KNJIJ')}/CABIN/". Empty segments are dropped
   * by the tokenizer, and a path lacking either parenthesis is returned unchanged.
   */
  private String updateTemplatedPath(String path){
    if((path != null) && (path.indexOf("(") >= 0) && (path.indexOf(")") >= 0)){
        StringTokenizer stringTokenizer = new StringTokenizer(path,"/");
        StringBuilder strBuilder = new StringBuilder();
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextElement().toString();
            if((!token.startsWith("{")) && (token.indexOf("(") >= 0) && (token.indexOf(")") >= 0)){
                token = "{"+token+"}";
            }
            strBuilder.append(token+"/");
        }
        return "/"+strBuilder.toString();
    }
    return path;    
  }
  
  private void setTemplateParamsOnCloudMessage(HttpServletRequest httpServletRequest, RESTCloudMessage restCloudMessage, String relativeURI) throws CloudInvocationException {
    // An empty relative URI leaves the message without template parameters.
    if (relativeURI==null || relativeURI.equals("")) {
      return;
    }
    
    CloudAdapterEndpointContext endpointCtx = HttpWebAppGenerator.getEndpointContext(httpServletRequest);
    Map cloudOperationProps = endpointCtx.getCloudInvocationContext().getCloudOperationProperties();
    String resourceURI = (String)cloudOperationProps.get("ResourceURI");
    
    // Parentheses are replaced by the same placeholder sequences in both the template and the
    // actual path before matching, so "/airports({code})" is matched as "/airports__{code}___".
    String resourceURI_Upd = resourceURI.replaceAll("\\(", "__").replaceAll("\\)", "___");
    String relativeURI_Upd = relativeURI.replaceAll("\\(", "__").replaceAll("\\)", "___");
 
    UriTemplate uriTemplate = new UriTemplate(resourceURI_Upd);
    Map<String, String> templateParams = new HashMap<>();
    // The boolean result of match is ignored; if the path does not fit the template,
    // templateParams stays empty and only the key parameters below are set.
    uriTemplate.match(relativeURI_Upd, templateParams);
    
    // For URL Patter like --->  http://server:port/airports('KNJIJ')/CABIN  Upfront jersey is not giving keyParams.
    // For above url format Matching is implemented Here.
    Map<String, String> keyParams = matchKeyParam(resourceURI, relativeURI);
    // Key parameters are added after Jersey's matches, so they win when both produce the same
    // name.
    templateParams.putAll(keyParams);
    restCloudMessage.setTemplateParams(templateParams);
  }

  /**
   * Pairs the parenthesized segments of the configured URI with those of the actual URI by
   * position. For "/airports({code})/CABIN" the braces are stripped to "/airports(code)/CABIN",
   * and updateTemplatedPath turns that into "/{airports(code)}/CABIN/". The request
   * "/airports('KNJIJ')/CABIN" becomes "/{airports('KNJIJ')}/CABIN/", so the map gets
   * "airports(code)" mapped to "airports('KNJIJ')".
   */
  private Map<String, String> matchKeyParam(String resourceUri, String relativeUri) throws CloudInvocationException {
    Map<String, String> map = new HashMap<>();
    resourceUri = resourceUri.replaceAll("\\{", "").replaceAll("\\}", "");
    
    resourceUri = updateTemplatedPath(resourceUri);
    relativeUri = updateTemplatedPath(relativeUri);
    
    // The class excludes '}' and '.', so a braced segment containing a dot is not captured at all.
    Pattern p = Pattern.compile("\\{([^}.]+)\\}");
    Matcher m = p.matcher(resourceUri);
    List<String> keys = new ArrayList<>();
    List<String> values = new ArrayList<>();
    while (m.find()) {
        String match = m.group(1);
        keys.add(match);
    }
    
    Matcher m2 = p.matcher(relativeUri);
    while (m2.find()) {
        String match = m2.group(1);
        values.add(match);
    }
    
    // Only as many pairs as the shorter list holds are used; extra segments on either side are
    // ignored.
    int size = (keys.size() < values.size()) ? keys.size() : values.size();

    for (int i = 0; i < size; i++) {
        String keyString = keys.get(i);
        String valueString = values.get(i); // key("value1","value2")
        // Composite keys are split on commas and paired element by element. A comma on only one
        // side, or different element counts, throws, and service answers that with a 500.
        if ((keyString.indexOf(",") > 0) && (valueString.indexOf(",") > 0)) {
            String[] splittedKeys = keyString.split(",");
            String[] splittedValues = valueString.split(",");
            if (splittedKeys.length != splittedValues.length) {
                throw new CloudInvocationException("Count of Keys configured - Doesn't Matched with key passed"); 
            }
            for (int splitCount = 0; splitCount < splittedKeys.length; splitCount++) {
                map.put(splittedKeys[splitCount], splittedValues[splitCount]);
            }

        } else if (((keyString.indexOf(",") > 0) && (valueString.indexOf(",") < 0)) ||
                   ((keyString.indexOf(",") < 0) && (valueString.indexOf(",") > 0))) {
            throw new CloudInvocationException("Count of Keys configured - Doesn't Matched with key passed");
        } else {
            map.put(keys.get(i), values.get(i));
        }
    }
    return map;
  }
  
  private void setHttpRequestPayload(HttpServletRequest httpServletRequest, CloudAdapterLoggingService logger, RESTCloudMessage requestCloudMessage, String reqMediaType, String encoding)
      throws CloudInvocationException, IOException {

    // A missing or unknown length, which getContentLength reports as -1, counts as no body, so the
    // payload set by createRequestMessage is left as is.
    int contentLength = httpServletRequest.getContentLength();
    if (contentLength <= 0) {
      return;
    }
    
    // Any media type containing "json" is treated as JSON, and JSON is tested before XML, so a
    // type containing both words is read as JSON. An empty media type with a body falls through to
    // the final exception.
    if (reqMediaType.equals("application/json") || reqMediaType.indexOf("json") != -1) { 
      byte[] value = RESTUtil.getBodyAsBytes(httpServletRequest);
      requestCloudMessage.setMessagePayload(value);
      requestCloudMessage.setPayloadMessageType(MessageType.JSON);
    } else if (reqMediaType.equals("application/xml") || reqMediaType.indexOf("xml") != -1) {
      
      // Mime Type: xml (Some Operations <POST,PUT> requires payload and some operations <DELETE,GET> don't)
      
      InputStream is = httpServletRequest.getInputStream();      
      Element e = null;
      Reader reader = null;
      try {
        // The XML body is decoded with the charset taken from the request's content type, or utf-8
        // by default. Any parse failure is wrapped in a CloudInvocationException, and the reader
        // is always closed, with close errors ignored.
        reader = new InputStreamReader(is, encoding);
        InputSource xml = new InputSource(reader);
        e = CloudAdapterUtil.parseDocument(xml).getDocumentElement();
      } catch (Exception e1) {
        throw new CloudInvocationException(e1);
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e1) {
            // failure to close the reader is ignored
          }
        }
      }
      requestCloudMessage.setMessagePayload(e);
      requestCloudMessage.setPayloadMessageType(MessageType.XML);
    } else if (reqMediaType.equals("application/x-www-form-urlencoded")) {
      String httpRequestBody = getBody(httpServletRequest);
      // The form body is decoded with the request's charset, whereas query strings always use
      // UTF-8.
      MultivaluedMap<String, String> formData = RESTUtil.parseURLEncodedData(encoding, httpRequestBody);
      requestCloudMessage.setMessagePayload(formData);
      requestCloudMessage.setPayloadMessageType(MessageType.MAP);
    } else {
      throw new CloudInvocationException("Unsupported media type in the request " + reqMediaType);
    }

  }
  
  /**
   * Drops the parameters and trims the media type, so "application/json ; charset=UTF-8" gives
   * "application/json"; a null content type gives an empty string.
   */
  private String getMediaTypeFromContentType(String ct) {    
    if(ct == null) {
      return "";
    }   
    int separatorIndex = ct.indexOf(';');   
    if(separatorIndex == -1) {
      // no parameter
      return ct;
    }
    String mediaType = ct.substring(0, separatorIndex);   
    // trim any whitespace in the media type
    return mediaType.trim();
  }
  
  /** Does the actual request processing. */
  private CloudMessage processRequest(HttpServletRequest httpServletRequest, CloudAdapterLoggingService logger, String reqMediaType, String encoding)
      throws Exception {
    // The dispatched reply is returned as-is; service casts it to RESTCloudMessage before writing
    // it out.
    CloudMessage cloudRequestMessage = createRequestMessage(httpServletRequest, reqMediaType,  encoding, logger);
    return dispatchInboundMessage(httpServletRequest, cloudRequestMessage);
  }

}
