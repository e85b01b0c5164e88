/* Stand-in for the host's per-thread execution (request tracing) context: a thread-bound id; it holds no values. */
package oracle.dms.context;

import java.util.UUID;

public class ExecutionContext {

    private static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal<ExecutionContext>();

    private final String ecid = UUID.randomUUID().toString();
    private volatile boolean active = true;

    /** Returns this thread's context, making a new active one when there is none. */
    public static ExecutionContext get() {
        ExecutionContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new ExecutionContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Deactivates and drops this thread's context. */
    public static void deactivateContext() {
        ExecutionContext ctx = CURRENT.get();
        if (ctx != null) {
            ctx.active = false;
            CURRENT.remove();
        }
    }

    public boolean isActive() {
        return active;
    }

    public String getECID() {
        return ecid;
    }

    /** No values are held: null. */
    public String getValue(String key) {
        return null;
    }
}
