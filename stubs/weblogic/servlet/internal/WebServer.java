/* Stand-in for the application server's HTTP listener: one shared embedded Jetty server on the local host. */
package weblogic.servlet.internal;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * The HTTP server that web application modules are deployed into. It starts on first use and
 * listens on the host in the system property {@value #HOST_PROPERTY} (default "localhost") and
 * the port in {@value #PORT_PROPERTY} (default 0: any free port; {@link #getPort()} tells which).
 */
public final class WebServer {

    private static final String PORT_PROPERTY = "weblogic.stub.port";
    private static final String HOST_PROPERTY = "weblogic.stub.host";

    private static Server server;
    private static ServerConnector connector;
    private static ContextHandlerCollection contexts;

    private WebServer() {
    }

    /** Starts the server if it is not running yet. */
    private static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName("stand-in-http");
        pool.setDaemon(true);
        Server s = new Server(pool);
        ServerConnector c = new ServerConnector(s);
        c.setHost(System.getProperty(HOST_PROPERTY, "localhost"));
        c.setPort(Integer.getInteger(PORT_PROPERTY, 0));
        s.addConnector(c);
        ContextHandlerCollection hc = new ContextHandlerCollection();
        s.setHandler(hc);
        try {
            s.start();
        } catch (Exception e) {
            try {
                s.stop();
            } catch (Exception ignore) {
            }
            throw e;
        }
        server = s;
        connector = c;
        contexts = hc;
    }

    /** Stops the server and everything deployed in it; the next use starts a new one. */
    public static synchronized void stop() throws Exception {
        Server s = server;
        server = null;
        connector = null;
        contexts = null;
        if (s != null) {
            s.stop();
        }
    }

    /** The port the server listens on, starting it if needed. */
    public static synchronized int getPort() throws Exception {
        start();
        return connector.getLocalPort();
    }

    /** The host name the server listens on. */
    public static String getHost() {
        return System.getProperty(HOST_PROPERTY, "localhost");
    }

    /** Starts the context and makes it reachable. */
    static synchronized void deploy(ContextHandler context) throws Exception {
        start();
        context.setServer(server);
        try {
            context.start();
        } catch (Exception e) {
            try {
                context.stop();
            } catch (Exception ignore) {
            }
            throw e;
        }
        contexts.addHandler(context);
    }

    /** Makes the context unreachable and stops it. */
    static synchronized void undeploy(ContextHandler context) throws Exception {
        if (contexts != null) {
            contexts.removeHandler(context);
        }
        context.stop();
    }
}
