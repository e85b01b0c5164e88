/*
 * Servlet filter that caps request body sizes for methods that can carry a body, with separate
 * limits for structured content (text types such as JSON or XML) and for everything else. Limits
 * and the chunked-transfer switch come from init parameters; a negative limit means unlimited, and
 * a feature flag can replace the structured limit with a fixed value. Requests with a
 * Content-Length are judged on that header before the chain runs, while chunked requests and some
 * requests without a length go down the chain wrapped in a counting request, so an oversize body
 * is detected while it is read. Each rejection resets the response if it is not yet committed,
 * sets 411 or 413, and records an error instance and a fault metric.
 */
package oracle.cloud.connector.impl.filter.bodylength;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

public class RequestBodyLengthLimitFilter implements Filter {
  private static Logger LOG = Logger.getLogger("oracle.soa.adapter");
  private static Logger PAYLOAD_THRESHOLD_LOGGER = Logger.getLogger("oracle.soa.adapter.payload.threshold");
  private static final long CLIENT_MAX_BODY_SIZE_20MB = 20971520L; //Number of bytes in 20MB
  /**
   * Names of the filter init parameters read by init.
   */
  static final String ALLOW_CHUNKED_TRANSFER_PARAM = "allowChunkedTransfer";
  static final String MAX_STRUCTURED_MESSAGE_BODY_LENGTH_PARAM = "maxStructuredMessageBodyLength";
  static final String MAX_UNSTRUCTURED_MESSAGE_BODY_LENGTH_PARAM = "maxUnstructuredMessageBodyLength";
  private static final int CONTENT_LENGTH_REQUIRED_STATUS = 411;
  private static final int TOO_LARGE_STATUS = 413;
  private static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
  private static final String CONTENT_LENGTH_HEADER = "Content-Length";
  private static final String CONTENT_TYPE_HEADER = "Content-Type";
  private static final String CHUNKED_ENCODING = "chunked";
  /**
   * Only these method names are checked; any other method, e.g. GET, passes down the chain
   * untouched.
   */
  private static final List<String> METHODS_POSSIBLE_WITH_BODY = Collections.unmodifiableList(Arrays.asList("POST", "PUT", "OPTIONS", "DELETE", "PATCH"));

  /**
   * Configured limits in bytes, where any value below zero means unlimited; the structured one is
   * bypassed when the boost feature flag is on.
   */
  private long maxStructuredContentLength;
  private long maxUnstructuredContentLength;
  private boolean allowChunkedTransfer;

  @Override
  public void init(FilterConfig filterConfig) {
    // A missing or non-numeric limit parameter makes Long.parseLong throw NumberFormatException,
    // so init fails; a missing allowChunkedTransfer parses as false.
    this.maxStructuredContentLength = Long.parseLong((filterConfig.getInitParameter(MAX_STRUCTURED_MESSAGE_BODY_LENGTH_PARAM)));
    this.maxUnstructuredContentLength = Long.parseLong((filterConfig.getInitParameter(MAX_UNSTRUCTURED_MESSAGE_BODY_LENGTH_PARAM)));
    this.allowChunkedTransfer = Boolean.parseBoolean(filterConfig.getInitParameter(ALLOW_CHUNKED_TRANSFER_PARAM));
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
          FilterChain chain) throws IOException, ServletException {

    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    if (!METHODS_POSSIBLE_WITH_BODY.contains(httpRequest.getMethod())) {
      chain.doFilter(httpRequest, httpResponse);
      return;
    }
    // A Transfer-Encoding of exactly chunked takes precedence over any Content-Length header.
    if (isChunkedTransfer(httpRequest)) {
      handleChunkedTransfer(httpRequest, httpResponse, chain);
    } else {
      handleNonChunkedTransfer(httpRequest, httpResponse, chain);
    }

  }

  private void handleNonChunkedTransfer(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws IOException, ServletException {
    // Start time for the duration reported with a fault metric.
    long t=System.currentTimeMillis();
    Long contentLength = getContentLength(httpRequest);
    String method = httpRequest.getMethod();
    // POST/PATCH/PUT without Content-Length are accepted only when invoked from an OIC flow,
    // with the body length counted while it is read; otherwise the request is rejected with 411.
    // DELETE/OPTIONS may have no payload at all.
    if (contentLength == null &&
        (method.equals("DELETE") || method.equals("OPTIONS") || (isInvokedByOICFlow(httpRequest) &&
        (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))))){
      // These requests are counted while read, like chunked ones, but the allowChunkedTransfer
      // switch does not apply to them.
      doBodyLengthValidationInForChunkedRequest(httpRequest, httpResponse, chain);
      return;
    }
    // Remaining requests without a length, e.g. a POST without the flow header, are rejected with
    // 411 and never reach the chain.
    if (contentLength == null) {
      LOG.fine("No Content-Length header in request. Rejecting request on : "+httpRequest.getRequestURL());
      this.resetRespAndSetStatus(httpResponse, CONTENT_LENGTH_REQUIRED_STATUS);
      CloudAdapterUtil.createErrorInstance(httpRequest, new CloudInvocationException(new ErrorDetail(
          CloudAdapterErrorCode.getLocalizedMessage(CloudAdapterErrorCode.ERR_NO_CONTENT_LENGTH_HEADER.getResourceBundle(),
              CloudAdapterErrorCode.ERR_NO_CONTENT_LENGTH_HEADER.getMessageId(),
              new String[]{httpRequest.getRequestURL().toString()}),
          CloudAdapterErrorCode.ERR_NO_CONTENT_LENGTH_HEADER.getErrorCode())), "oic.trigger.error.instance");
      CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis()-t, CloudAdapterErrorCode.ERR_NO_CONTENT_LENGTH_HEADER.getMessageId(), CONTENT_LENGTH_REQUIRED_STATUS, true);
      return;
    }
    boolean isStructured = isStructuredBody(httpRequest);
    // The comparison is strict: with a limit of 1000, a Content-Length of 1000 passes and one of
    // 1001 gets 413.
    if (isStructured && this.isMaxStructuredLengthSet() &&
            this.getMaxStructuredContentLength() < contentLength) {
      if (LOG.isLoggable(Level.INFO)) {
        LOG.info("Content too Large : " + contentLength + ", Max : " + this.getMaxStructuredContentLength() +
                ",  Rejecting request on : " + httpRequest.getRequestURL());
      }
      this.resetRespAndSetStatus(httpResponse, TOO_LARGE_STATUS);
      String errMessage;
      ErrorCode errorCode = null;
      // The same flag decides which limit getMaxStructuredContentLength returned, so the error
      // code matches the limit actually applied.
      boolean payloadThreshold20MB = CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.boost-structured-payload-threshold");
      if(!payloadThreshold20MB) {
        errorCode = CloudAdapterErrorCode.ERR_INCOMING_PAYLOAD_SIZE_EXCEEDS_MSG;

      } else {
        errorCode = CloudAdapterErrorCode.ERR_INCOMING_PAYLOAD_SIZE_EXCEEDS_MSG_20MB;

      }
      errMessage = CloudAdapterErrorCode.getLocalizedMessage(errorCode.getResourceBundle(), errorCode.getMessageId(), new String[]{httpRequest.getRequestURL().toString()});

      CloudAdapterUtil.createErrorInstance(httpRequest, new CloudInvocationException(new ErrorDetail(
          errMessage + " \nRejecting Request on Endpoint "+ httpRequest.getRequestURL(),
          errorCode.getErrorCode())), "oic.trigger.error.instance");
      CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis()-t, errorCode.getErrorCode(), TOO_LARGE_STATUS, true);
      return;
    }

    // Unstructured bodies are checked against their own limit, which no feature flag changes.
    if (!isStructured && this.isMaxUnstructuredLengthSet() &&
            this.maxUnstructuredContentLength < contentLength) {
      LOG.info("Content too Large : " + contentLength + ", Max : " + this.maxUnstructuredContentLength +
              ",  Rejecting request on : " + httpRequest.getRequestURL());
      this.resetRespAndSetStatus(httpResponse, TOO_LARGE_STATUS);
      String errMessage = CloudAdapterErrorCode.getLocalizedMessage(CloudAdapterErrorCode.ERR_INCOMING_PAYLOAD_ATTACHMENT_SIZE_EXCEEDS_MSG.getResourceBundle(), CloudAdapterErrorCode.ERR_INCOMING_PAYLOAD_ATTACHMENT_SIZE_EXCEEDS_MSG.getMessageId(), new String[]{ httpRequest.getRequestURL().toString() });
      CloudAdapterUtil.createErrorInstance(httpRequest, new CloudInvocationException(new ErrorDetail(
          errMessage + " \nRejecting Request on Endpoint "+ httpRequest.getRequestURL(),
          CloudAdapterErrorCode.ERR_INCOMING_PAYLOAD_ATTACHMENT_SIZE_EXCEEDS_MSG.getErrorCode())), "oic.trigger.error.instance");
      CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis()-t, CloudAdapterErrorCode.ERR_INCOMING_PAYLOAD_ATTACHMENT_SIZE_EXCEEDS_MSG.getErrorCode(), TOO_LARGE_STATUS, true);
      return;
    }
    // On this path the body is not wrapped, so only the declared length is checked.
    chain.doFilter(httpRequest, httpResponse);
  }

  /**
   * With the boost flag on, the fixed constant is returned even when the configured value is
   * negative, so an unlimited setting becomes limited. Every call logs, and each of
   * isMaxStructuredLengthSet and the rejection path calls it.
   */
  private long getMaxStructuredContentLength() {
    boolean increasePayloadThreadhold = CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.boost-structured-payload-threshold");
    if(increasePayloadThreadhold) {
      PAYLOAD_THRESHOLD_LOGGER.log(Level.INFO, "[Payload Threshold] Customer POD is configured with increased value " + CLIENT_MAX_BODY_SIZE_20MB + " bytes");
      return CLIENT_MAX_BODY_SIZE_20MB;
    }
    PAYLOAD_THRESHOLD_LOGGER.log(Level.FINEST, "[Payload Threshold] Customer POD is configured with default value " + maxStructuredContentLength + " bytes");
    return this.maxStructuredContentLength;
  }

  /**
   * True only when the flow header value is exactly "1"; a null request gives false.
   */
  private boolean isInvokedByOICFlow(HttpServletRequest request) {
    if (request != null) {
      String oicFlowHeader = request.getHeader("X-Oracle-OIC-Flow");
      return "1".equals(oicFlowHeader);
    }
    return false;
  }

  /**
   * When chunked transfer is disabled the request gets 411, meaning a length is required, and the
   * metric carries no error code.
   */
  private void handleChunkedTransfer(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws ServletException {
    long t=System.currentTimeMillis();
    if (!this.allowChunkedTransfer) {
      LOG.severe("Chunked Transfer not allowed. Rejecting request on : " + httpRequest.getRequestURL());
      this.resetRespAndSetStatus(httpResponse, CONTENT_LENGTH_REQUIRED_STATUS);
      CloudAdapterUtil.createErrorInstance(httpRequest, new Exception("Chunked Transfer not allowed. Rejecting request on : " + httpRequest.getRequestURL()), "oic.trigger.error.instance");
      CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis()-t, null, CONTENT_LENGTH_REQUIRED_STATUS, true);
      return;
    }
    doBodyLengthValidationInForChunkedRequest(httpRequest, httpResponse, chain);
  }

  /**
   * A negative limit is passed on unchanged; with maxUnstructuredContentLength of -1 the counter
   * never throws but the body is still counted.
   */
  private void doBodyLengthValidationInForChunkedRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws ServletException {
    long t=System.currentTimeMillis();
    try {
      boolean isStructured = this.isStructuredBody(httpRequest);
      // note we don't check if max length is set or not as use it for counting purpose anyway
      // and this lead to code duplication otherwise
      long maxContentLength = isStructured ? this.getMaxStructuredContentLength() :
              this.maxUnstructuredContentLength;
      // The limit is enforced only as downstream code reads the body through this wrapper.
      CountingRequestWrapper countingRequestWrapper = new CountingRequestWrapper(httpRequest, maxContentLength);
      chain.doFilter(countingRequestWrapper, httpResponse);
    } catch (Exception e) {
      // an exceeded threshold is found anywhere in the cause chain
      if (!exceptionCausedByPayloadThresholdExeeded(e)) {
        CloudAdapterUtil.createErrorInstance(httpRequest, new Exception("There is some exception during validation of chunked request on url : " +httpRequest.getRequestURL()), "oic.trigger.error.instance");
        CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis()-t, null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, true);
        // The 500 is only recorded in the metric; the response is left as the chain left it and
        // the failure is rethrown.
        throw new ServletException(e);
        }
      // An exceeded threshold is swallowed here and answered with 413, unless downstream already
      // committed the response.
      LOG.log(Level.SEVERE, "Invalid content length on request on url : " + httpRequest.getRequestURL(), e);
      this.resetRespAndSetStatus(httpResponse, TOO_LARGE_STATUS);
      CloudAdapterUtil.createErrorInstance(httpRequest, new Exception("Invalid content length on request on url : " + httpRequest.getRequestURL()), "oic.trigger.error.instance");
      CloudAdapterUtil.generateFaultMetric(httpRequest, System.currentTimeMillis()-t, null, TOO_LARGE_STATUS, true);
    }
  }

  /**
   * Searches the whole cause chain, so a limit breach wrapped by downstream code is still
   * recognised.
   */
  private boolean exceptionCausedByPayloadThresholdExeeded(Throwable throwable) {
    return CloudAdapterUtil.findExceptionInHierarchyOrNull(throwable, InvalidContentLengthException.class) != null;
  }

  private boolean isChunkedTransfer(HttpServletRequest request) {
    String transferEncoding = request.getHeader(TRANSFER_ENCODING_HEADER);
    return CHUNKED_ENCODING.equals(transferEncoding);
  }

  /**
   * A non-numeric Content-Length makes Long.parseLong throw NumberFormatException, which
   * propagates out of doFilter.
   */
  private Long getContentLength(HttpServletRequest httpRequest) {
    String contentLength = httpRequest.getHeader(CONTENT_LENGTH_HEADER);
    if (contentLength == null) {
      return null;
    }
    return Long.parseLong(contentLength);
  }

  /*
    Return true if the content type is structured.

    @param httpRequest the HttpServletRequest object
    @return true only when the content type of the request is structured
   */
  private boolean isStructuredBody(HttpServletRequest httpRequest) {
    // A missing Content-Type counts as unstructured, so the unstructured limit applies.
    String contentType = httpRequest.getHeader(CONTENT_TYPE_HEADER);
    if (contentType == null) {
      LOG.log(Level.SEVERE, "Content type not found : " + httpRequest.getRequestURL());
      return false;
    }
    // Note: use of contains as there might be other characters around the mime type
    contentType = contentType.toLowerCase();
    // E.g. application/json; charset=UTF-8 matches json and application/octet-stream matches none;
    // a plain substring test also matches application/xhtml+xml.
    List<String> structuredTypes = Arrays.asList("json", "xml", "html", "yaml", "yml");
    for (String type: structuredTypes) {
      if (contentType.contains(type)) {
        return true;
      }
    }

    return false;
  }

  /**
   * With the boost flag on this is always true, because the fixed limit is positive.
   */
  private boolean isMaxStructuredLengthSet() {
    // < 0 mean that its set "unlimited"
    return this.getMaxStructuredContentLength() > -1;
  }

  private boolean isMaxUnstructuredLengthSet() {
    return this.maxUnstructuredContentLength > -1;
  }

  /**
   * Resetting clears headers and buffered content before the status is set; once committed,
   * nothing is changed and the client keeps whatever status was already sent.
   */
  private void resetRespAndSetStatus(HttpServletResponse response, int status) {
    if(!response.isCommitted()) {
      response.reset();
      response.setStatus(status);
    }
  }

  /**
   * The filter holds no resources, so there is nothing to release.
   */
  @Override
  public void destroy() {

  }

}
