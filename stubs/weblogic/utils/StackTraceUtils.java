/* Stand-in for the application server's stack trace helper. */
package weblogic.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack trace formatting.
 */
public final class StackTraceUtils {

    private StackTraceUtils() {
    }

    /**
     * The printed stack trace of t.
     */
    public static String throwable2StackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
