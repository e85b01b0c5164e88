/* Stand-in for the application server's future-response servlet: service() gets a response that is finished by send(). */
package weblogic.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet whose response is completed by {@link FutureServletResponse#send()} rather than by
 * returning from service(). A response not sent when service() returns stays open (asynchronous
 * mode) until send() is called, for at most the number of milliseconds in the system property
 * {@value #TIMEOUT_PROPERTY} (default 300000; 0 = no limit).
 */
public abstract class FutureResponseServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String TIMEOUT_PROPERTY = "weblogic.stub.futureResponseTimeout";

    private static final long DEFAULT_TIMEOUT = 300000L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        FutureServletResponse future = (response instanceof FutureServletResponse)
            ? (FutureServletResponse) response
            : new FutureServletResponse(request, response);
        boolean returned = false;
        try {
            service(request, future);
            returned = true;
        } finally {
            if (returned) {
                future.serviceReturned(Long.getLong(TIMEOUT_PROPERTY, DEFAULT_TIMEOUT));
            } else {
                future.serviceFailed();
            }
        }
    }

    /**
     * Handles a request; the response is complete once {@code response.send()} has been called.
     */
    public abstract void service(HttpServletRequest request, FutureServletResponse response)
        throws IOException, ServletException;
}
