/*
 * A checked exception for failed HTTP requests that carries an int error code and an optional
 * ErrorDetail, both of which can be set after construction.
 */
package oracle.cloud.connector.impl.soap;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

public class HttpRequestException extends Exception {
    public HttpRequestException() {
    }

    public HttpRequestException(String msg) {
        super(msg);
    }

    public HttpRequestException(String msg, int errorCode) {
        super(msg);
        this.m_errorCode = errorCode;
    }

    public HttpRequestException(String msg, Exception e, int errorCode) {
        // The cause's localized message is appended to the text, so "Read failed" with a cause of
        // "timed out" gives "Read failed: timed out". The cause is also recorded through
        // initCause.
        super(msg + ": " + e.getLocalizedMessage());
        initCause(e);
        this.m_errorCode = errorCode;
    }
   
    public int getErrorCode(){
        return m_errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.m_errorCode = errorCode;
    }
    
    /**
     * Stays 0 unless a constructor or setErrorCode supplies a code.
     */
    int m_errorCode = 0;
    private ErrorDetail errorDetail = null;

    public ErrorDetail getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(ErrorDetail errorDetail) {
        this.errorDetail = errorDetail;
    }
}
