package oracle.cloud.connector.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Writes an error reply as plain text: the status code of this response and its message as the
 * body. The cause passed to each method is not written, so no internal detail reaches the caller.
 */
public class TextErrorResponse implements HTTPErrorResponse {

    /**
     * Set without a charset; respond() adds UTF-8 separately, giving text/plain;charset=UTF-8.
     */
    private static final String TEXT_PLAIN = "text/plain";
    private static final String UTF_8 = "UTF-8";

    /**
     * Only respondWithDefaultReason sends this code; the other methods send their own fixed status
     * with the same message.
     */
    private int code;
    private String msg;

    public TextErrorResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void respondWithNotAutorized401(HttpServletRequest request,
                                           HttpServletResponseWrapper responseWrapper,
                                           Exception reason) throws IOException {
        respond(responseWrapper, 401);
    }

    @Override
    public void respondWithNotFound404(HttpServletRequest request,
                                       HttpServletResponseWrapper responseWrapper,
                                       Exception reason) throws IOException {
        respond(responseWrapper, 404);
    }

    @Override
    public void respondWithNotFound405(HttpServletRequest request,
                                       HttpServletResponseWrapper responseWrapper,
                                       Exception reason) throws IOException {
        respond(responseWrapper, 405);
    }

    @Override
    public void respondWithInternalServerError500(HttpServletRequest request,
                                                  HttpServletResponseWrapper responseWrapper,
                                                  Exception reason) throws IOException {
        respond(responseWrapper, 500);
    }

    @Override
    public void respondWithBadData400(HttpServletRequest request,
                                      HttpServletResponseWrapper responseWrapper,
                                      Exception reason) throws IOException {
        respond(responseWrapper, 400);
    }

    /**
     * Uses the status code this response was built with.
     */
    @Override
    public void respondWithDefaultReason(HttpServletRequest request,
                                         HttpServletResponseWrapper responseWrapper,
                                         Exception reason) throws Exception {
        respond(responseWrapper, code);
    }

    /**
     * Sets status and content type and writes the message; a null message gives an empty body.
     */
    private void respond(HttpServletResponseWrapper responseWrapper, int status) throws IOException {
        // Order matters: setCharacterEncoding only takes effect before getWriter() is called, and
        // these setters are ignored once the response is committed.
        responseWrapper.setStatus(status);
        responseWrapper.setContentType(TEXT_PLAIN);
        responseWrapper.setCharacterEncoding(UTF_8);
        // The same message is written whatever the status, and the writer is left open for the
        // container.
        responseWrapper.getWriter().write(msg == null ? "" : msg);
    }
}
