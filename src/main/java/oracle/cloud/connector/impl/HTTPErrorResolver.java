/*
 * Maps failures from REST request handling to HTTP statuses and writes error replies. Client turns
 * a caught exception into a Jersey status. Reference turns a numeric status into a section string
 * and a full reference link. RESTError pairs a code with a message and hands off to the matching
 * HTTPErrorResponse handler, and Templates build fixed fault XML bodies. The nested classes share
 * no state; each is used on its own through static methods or a RESTError instance.
 */
package oracle.cloud.connector.impl;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URISyntaxException;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import oracle.cloud.connector.impl.rest.RESTConstants;
import oracle.cloud.connector.impl.rest.translator.RESTTranslationException;

public class HTTPErrorResolver {
	/**
	 * Status code for when nothing more specific applies; it equals the 500 that Client.getStatus
	 * returns for unmatched exceptions.
	 */
	public static final int DEFAULT_ERROR_STATUS = 500;

  public static class Client {
    /**
     * Checks run in order and the first match wins, so a subclass takes its parent's mapping: a
     * NumberFormatException is an IllegalArgumentException and yields NOT_ACCEPTABLE. A null
     * argument or any unlisted exception type falls through to INTERNAL_SERVER_ERROR.
     */
    public static ClientResponse.Status getStatus(Exception e) {
      if (e instanceof URISyntaxException) {
        return ClientResponse.Status.BAD_REQUEST;
      } else
        if (e instanceof NoSuchMethodException) {
        return ClientResponse.Status.METHOD_NOT_ALLOWED;
      } else if (e instanceof UnsupportedOperationException) {
        return ClientResponse.Status.UNSUPPORTED_MEDIA_TYPE;
      } else if (e instanceof IllegalArgumentException) {
          return ClientResponse.Status.NOT_ACCEPTABLE;
      } else if (e instanceof SSLHandshakeException) {
              return ClientResponse.Status.UNAUTHORIZED;
      } else if (e instanceof RESTTranslationException) {
        // The status depends on the translation direction. IN_NATIVE_XML or OUT_XML_NATIVE give
        // 400, and IN_XML_NATIVE or OUT_NATIVE_XML give 502. Any other type, including null, drops
        // through to the 500 below.
        RESTTranslationException rte = (RESTTranslationException)e;
        if(RESTConstants.TRANSLATION_TYPE.IN_NATIVE_XML == rte.getTranslationType() ||
           RESTConstants.TRANSLATION_TYPE.OUT_XML_NATIVE == rte.getTranslationType()) {
          return ClientResponse.Status.BAD_REQUEST; // 400
        } else if (RESTConstants.TRANSLATION_TYPE.IN_XML_NATIVE == rte.getTranslationType() ||
        RESTConstants.TRANSLATION_TYPE.OUT_NATIVE_XML == rte.getTranslationType()) {
          return ClientResponse.Status.BAD_GATEWAY; // 502
        }
      }
      return ClientResponse.Status.INTERNAL_SERVER_ERROR;
    }
  }

  public static class Reference {
    private static final String BASE =
        "http://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec";

    /**
     * Builds "10.<class>.<n>", where class is the hundreds digit and n is the last two digits plus
     * one. For 404 that is class 4 and 4+1=5, giving "10.4.5"; for 500 it gives "10.5.1".
     */
    public static String getSection(int statusCode) {
      StringBuilder rel = new StringBuilder("10.");
      int section = statusCode / 100;
      rel.append(Integer.valueOf(section).toString()).append(".");
      int subSection = (statusCode % 100) + 1; // start with 1
      rel.append(Integer.valueOf(subSection));
      return rel.toString();
    }

    /**
     * Appends the getSection result to the fixed base link, so a status of 401 ends in
     * "#sec10.4.2".
     */
    public static String getURI(int statusCode) {
      return BASE + getSection(statusCode);
    }
  }

  /**
   * Pairs a status code with a message and never changes after construction. Both constructors are
   * private, so instances come only from the newInstance factories.
   */
  public static class RESTError {
    private int code;
    private String msg;

    private RESTError(int code, String msg) {
      this.code = code;
      this.msg = msg;
    }

    /**
     * The message is the reason phrase that ClientResponse.Status holds for the code, so 404 gives
     * "Not Found". The code must be one that Status defines: fromStatusCode returns null
     * otherwise, and the next line then throws NullPointerException.
     */
    private RESTError(int code) {
      this.code = code;
      ClientResponse.Status status =  ClientResponse.Status.fromStatusCode(code);
      this.msg = status.getReasonPhrase();
    }

    public static RESTError newInstance(int code, String msg){
      return new RESTError(code, msg);
    }

    public static RESTError newInstance(int code){
      return new RESTError(code);
    }

    public int getStatusCode(){
      return code;
    }

    public String getMessage(){
      return msg;
    }

    /**
     * Picks the handler from the stored code. 400, 401, 404, 405 and 500 each have their own
     * method, and every other code, for example 502, goes to respondWithDefaultReason. The handler
     * writes into the wrapper passed in, and that same wrapper is returned. Exceptions thrown by
     * the handler pass on to the caller.
     */
    public HttpServletResponseWrapper getResponse(HttpServletRequest request,
                                                  HttpServletResponseWrapper responseWrapper,
                                                  Exception reason) throws Exception {
      // Built from this error's code and message, so the handler sees the same values that
      // getStatusCode and getMessage return.
      HTTPErrorResponse errorResponse =  new TextErrorResponse(code, msg);
      switch(this.code) {

        case 400:
          errorResponse.respondWithBadData400(request, responseWrapper, reason);
          break;

        case 401:
          errorResponse.respondWithNotAutorized401(request, responseWrapper, reason);
          break;

        case 404:
          errorResponse.respondWithNotFound404(request, responseWrapper, reason);
          break;

        case 405:
          errorResponse.respondWithNotFound405(request, responseWrapper, reason);
          break;

        case 500:
          errorResponse.respondWithInternalServerError500(request, responseWrapper, reason);
          break;

        default:
          errorResponse.respondWithDefaultReason(request, responseWrapper, reason);
          break;
      }
      return responseWrapper;
    }

    private HTTPErrorResponse getHTTPErrorResponse (HttpServletRequest request){
      if (MediaType.APPLICATION_XML.equals(request.getHeader(HttpHeaders.ACCEPT)) ||
          MediaType.TEXT_XML.equals(request.getHeader(HttpHeaders.ACCEPT))) {
        return new XMLErrorResponse(this.code, this.msg);
      } else if (MediaType.APPLICATION_JSON.equals(request.getHeader(HttpHeaders.ACCEPT))) {
        return new JSONErrorResponse(this.code, this.msg);
      } else {
        return new TextErrorResponse(this.code, this.msg);
      }
    }
  }

  /**
   * Each method returns a new APIInvocationError XML string, appended line by line. The
   * no-argument overloads pass null, which selects the default fault namespace.
   */
  public static class Templates {

    public static String restTranslationFault(){
      return restTranslationFault(null);
    }

    /**
     * A null namespace is replaced by the default. A namespace that is supplied goes unchanged
     * into the xmlns attribute, so it must already be valid attribute text. The body carries a
     * 400-class type link and the errorCode TRANSLATION-0X, and every errorDetails child is set to
     * NA.
     */
    public static String restTranslationFault(String faultNS){
      if(faultNS == null){
        faultNS = "http://xmlns.oracle.com/cloud/generic/rest/fault";
      }
      StringBuffer sb = new StringBuffer();
      sb.append("<faul:APIInvocationError xmlns:faul=\""+faultNS+"\">\n");
      sb.append("<faul:type>http://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.1</faul:type>\n");
      sb.append("<faul:title>Error while translating the user request.</faul:title>\n");
      sb.append("<faul:detail>There are validation errors in the request to the operation.</faul:detail>\n");
      sb.append("<faul:errorCode>TRANSLATION-0X</faul:errorCode>\n");
      sb.append(" <faul:errorDetails>\n");
      sb.append("<faul:type>NA</faul:type>\n");
      sb.append("<faul:instance>NA</faul:instance>\n");
      sb.append("<faul:title>NA</faul:title>\n");
      sb.append("<faul:errorPath>NA</faul:errorPath>\n");
      sb.append("<faul:errorCode>NA</faul:errorCode>\n");
      sb.append("</faul:errorDetails>\n");
      sb.append("</faul:APIInvocationError>");
      return sb.toString();
    }

    public static String unknownFault() {
      return unknownFault(null);
    }

    /**
     * Produces a 500 fault with a fixed title and detail, using the same null-to-default namespace
     * rule as the other templates.
     */
    public static String unknownFault(String faultNS){
      if(faultNS == null){
        faultNS = "http://xmlns.oracle.com/cloud/generic/rest/fault";
      }
      StringBuffer sb = new StringBuffer();
      sb.append("<faul:APIInvocationError xmlns:faul=\""+faultNS+"\">\n");
      sb.append("<faul:type>http://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.5.1</faul:type>\n");
      sb.append("<faul:title>Internal Server Error</faul:title>\n");
      sb.append("<faul:detail>Internal server error. Please contact oracle support for details.</faul:detail>\n");
      sb.append("<faul:errorCode>500</faul:errorCode>\n");
      sb.append(" <faul:errorDetails>\n");
      sb.append("<faul:type>NA</faul:type>\n");
      sb.append("<faul:instance>NA</faul:instance>\n");
      sb.append("<faul:title>NA</faul:title>\n");
      sb.append("<faul:errorPath>NA</faul:errorPath>\n");
      sb.append("<faul:errorCode>NA</faul:errorCode>\n");
      sb.append("</faul:errorDetails>\n");
      sb.append("</faul:APIInvocationError>");
      return sb.toString();
    }

    public static String unmappedFault() {
      return unmappedFault(null);
    }

    /**
     * Apart from the namespace choice, the output is the same as unknownFault's, character for
     * character, so a receiver cannot tell the two cases apart from the body.
     */
    public static String unmappedFault(String faultNS){
      if(faultNS == null){
        faultNS = "http://xmlns.oracle.com/cloud/generic/rest/fault";
      }
      StringBuffer sb = new StringBuffer();
      sb.append("<faul:APIInvocationError xmlns:faul=\""+faultNS+"\">\n");
      sb.append("<faul:type>http://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.5.1</faul:type>\n");
      sb.append("<faul:title>Internal Server Error</faul:title>\n");
      sb.append("<faul:detail>Internal server error. Please contact oracle support for details.</faul:detail>\n");
      sb.append("<faul:errorCode>500</faul:errorCode>\n");
      sb.append(" <faul:errorDetails>\n");
      sb.append("<faul:type>NA</faul:type>\n");
      sb.append("<faul:instance>NA</faul:instance>\n");
      sb.append("<faul:title>NA</faul:title>\n");
      sb.append("<faul:errorPath>NA</faul:errorPath>\n");
      sb.append("<faul:errorCode>NA</faul:errorCode>\n");
      sb.append("</faul:errorDetails>\n");
      sb.append("</faul:APIInvocationError>");
      return sb.toString();
    }

    /**
     * Takes no namespace parameter: the default namespace is written into the string. The body
     * reports 400 Bad Request and asks for proper values for the tracking business identifiers.
     */
    public static String trackingInitializationFault() {

      StringBuffer sb = new StringBuffer();
      sb.append("<faul:APIInvocationError xmlns:faul=\"http://xmlns.oracle.com/cloud/generic/rest/fault\">\n");
      sb.append("<faul:type>https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.1</faul:type>\n");
      sb.append("<faul:title>Bad Request</faul:title>\n");
      sb.append("<faul:detail>Bad Request.The request could not be understood by the server due to malformed syntax. Please ensure request payload have proper values for all Business Identifiers for Tracking.</faul:detail>\n");
      sb.append("<faul:errorCode>400</faul:errorCode>\n");
      sb.append(" <faul:errorDetails>\n");
      sb.append("<faul:type>NA</faul:type>\n");
      sb.append("<faul:instance>NA</faul:instance>\n");
      sb.append("<faul:title>NA</faul:title>\n");
      sb.append("<faul:errorPath>NA</faul:errorPath>\n");
      sb.append("<faul:errorCode>NA</faul:errorCode>\n");
      sb.append("</faul:errorDetails>\n");
      sb.append("</faul:APIInvocationError>");
      return sb.toString();
    }
  }

}
