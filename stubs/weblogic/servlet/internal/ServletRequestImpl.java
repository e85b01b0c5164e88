/* Stand-in for the application server's own request object: the container request behind any wrappers. */
package weblogic.servlet.internal;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import weblogic.protocol.ServerChannel;

/**
 * The request as the container received it, with the channel it came in on.
 */
public class ServletRequestImpl extends HttpServletRequestWrapper {

    public ServletRequestImpl(HttpServletRequest request) {
        super(request);
    }

    /**
     * The container's request behind request and its wrappers, or null if there is none.
     */
    public static ServletRequestImpl getOriginalRequest(ServletRequest request) {
        ServletRequest r = request;
        while (r instanceof ServletRequestWrapper && !(r instanceof ServletRequestImpl)) {
            r = ((ServletRequestWrapper) r).getRequest();
        }
        if (r instanceof ServletRequestImpl) {
            return (ServletRequestImpl) r;
        }
        if (r instanceof HttpServletRequest) {
            return new ServletRequestImpl((HttpServletRequest) r);
        }
        return null;
    }

    /**
     * The channel of this request; it supports TLS when the request came over a secure
     * connection.
     */
    public ServerChannel getServerChannel() {
        return new ServerChannel() {
            public boolean supportsTLS() {
                return isSecure();
            }
        };
    }
}
