/*
 * Implements HTTPErrorResponse for JSON replies and stores a status code and message at
 * construction. Every handler method has an empty body. A call therefore writes nothing, and the
 * response wrapper and its status stay as they were.
 */
package oracle.cloud.connector.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;

public class JSONErrorResponse implements HTTPErrorResponse {

  private String msg;
  private int code;

  /**
   * failureReason is stored as the message. Both values are fixed once the object is built, since
   * the class has no setters.
   */
  public JSONErrorResponse(int code, String failureReason) {
    this.code = code;
    this.msg = failureReason;
  }

  @Override
  public void respondWithNotAutorized401(HttpServletRequest request,
                                         HttpServletResponseWrapper responseWrapper,
                                         Exception reason) throws IOException {

  }

  @Override
  public void respondWithNotFound404(HttpServletRequest request,
                                     HttpServletResponseWrapper responseWrapper,
                                     Exception reason) throws IOException {

  }

  @Override
  public void respondWithNotFound405(HttpServletRequest request,
                                     HttpServletResponseWrapper responseWrapper,
                                     Exception reason) throws IOException {

  }

  @Override
  public void respondWithInternalServerError500(HttpServletRequest request,
                                                HttpServletResponseWrapper responseWrapper,
                                                Exception reason) throws IOException {

  }

  @Override
  public void respondWithBadData400(HttpServletRequest request,
                                    HttpServletResponseWrapper responseWrapper,
                                    Exception reason) throws IOException {

  }

  @Override
  public void respondWithDefaultReason(HttpServletRequest request,
                                       HttpServletResponseWrapper responseWrapper,
                                       Exception reason) throws Exception {

  }
}
