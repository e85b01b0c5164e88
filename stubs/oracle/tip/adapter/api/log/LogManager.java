/* Stand-in for the host's adapter log manager interface. Levels are numbers: 1 notice, 2-5 warning, 6 information, 7 and up debug. */
package oracle.tip.adapter.api.log;

public interface LogManager {

    default void logDebug(String msg) {
        logDebug(msg, null);
    }

    void logDebug(String msg, Throwable th);

    default void logInfo(String msg) {
        logInfo(msg, null);
    }

    void logInfo(String msg, Throwable th);

    default void logWarning(String msg) {
        logWarning(msg, null);
    }

    void logWarning(String msg, Throwable th);

    default void logError(String msg) {
        logError(msg, null);
    }

    void logError(String msg, Throwable th);

    void log(int level, String msg);

    boolean canLog(int level);
}
