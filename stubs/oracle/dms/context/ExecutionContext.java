/* Stand-in for the host's per-thread execution (request tracing) context: a thread-bound holder of an id and values. */
package oracle.dms.context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionContext {

    private static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal<ExecutionContext>();

    private final String ecid = UUID.randomUUID().toString();
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();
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

    public String getValue(String key) {
        return key == null ? null : values.get(key);
    }

    public void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
