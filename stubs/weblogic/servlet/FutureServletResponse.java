/* Stand-in for the application server's future response: a response that is finished by send(), possibly after service() returned. */
package weblogic.servlet;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Request;

/**
 * The response handed to {@link FutureResponseServlet#service(HttpServletRequest,
 * FutureServletResponse)}. It is complete only once {@link #send()} is called, from the
 * servlet's thread during service() or from any thread later; until then the request is kept open
 * with the servlet container's asynchronous support.
 */
public class FutureServletResponse extends HttpServletResponseWrapper {

    private final HttpServletRequest request;
    private AsyncContext asyncContext;
    private boolean sent;
    private boolean errorSent;

    public FutureServletResponse(HttpServletRequest request, HttpServletResponse response) {
        super(response);
        this.request = request;
    }

    /**
     * Completes the response: what was written is flushed and the body is closed, so the client
     * gets the whole response now. Only the first call has an effect. After sendError the
     * container writes the error page itself once it gets control back.
     */
    public void send() throws IOException {
        AsyncContext ac;
        boolean error;
        synchronized (this) {
            if (sent) {
                return;
            }
            sent = true;
            ac = asyncContext;
            error = errorSent;
        }
        try {
            if (!error) {
                super.flushBuffer();
                if (ac == null) {
                    closeOutput();
                }
            }
        } finally {
            if (ac != null) {
                ac.complete();
            }
        }
    }

    private synchronized boolean isSent() {
        return sent;
    }

    /** A sent response counts as committed: nothing more can be changed on it. */
    @Override
    public boolean isCommitted() {
        return isSent() || super.isCommitted();
    }

    @Override
    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        synchronized (this) {
            errorSent = true;
        }
    }

    /**
     * Called when service() returned normally. If send() has not been called yet, the request is
     * put in asynchronous mode so that a later send() completes it; timeoutMillis (0 = none)
     * bounds the wait, after which an unsent response is completed with status 500. Without
     * asynchronous support the container completes the response on return.
     */
    synchronized void serviceReturned(long timeoutMillis) {
        if (sent || !request.isAsyncSupported()) {
            sent = true;
            return;
        }
        AsyncContext ac;
        try {
            ac = request.startAsync();
        } catch (IllegalStateException e) {
            // the container cannot keep this request open: it completes it on return
            sent = true;
            return;
        }
        ac.setTimeout(timeoutMillis);
        ac.addListener(new AsyncListener() {
            public void onComplete(AsyncEvent event) {
                synchronized (FutureServletResponse.this) {
                    sent = true;
                }
            }

            public void onTimeout(AsyncEvent event) throws IOException {
                synchronized (FutureServletResponse.this) {
                    if (sent) {
                        return;
                    }
                    if (!FutureServletResponse.super.isCommitted() && !errorSent) {
                        setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }
                send();
            }

            public void onError(AsyncEvent event) throws IOException {
                send();
            }

            public void onStartAsync(AsyncEvent event) {
            }
        });
        asyncContext = ac;
    }

    /**
     * Called when service() failed: the container answers with its error response, and a later
     * send() does nothing.
     */
    synchronized void serviceFailed() {
        sent = true;
    }

    /** Ends the body in the embedded container, which every web module is deployed into. */
    private void closeOutput() throws IOException {
        Request.getBaseRequest(request).getResponse().closeOutput();
    }
}
