/* Stand-in for the host's adapter log manager interface. Levels are numbers: 1 notice, 2-5 warning, 6 information, 7 and up debug. */
package oracle.tip.adapter.api.log;

public interface LogManager {

    void logDebug(String msg);

    void logDebug(String msg, Throwable th);

    void logInfo(String msg);

    void logInfo(String msg, Throwable th);

    void logWarning(String msg);

    void logWarning(String msg, Throwable th);

    void logError(String msg);

    void logError(String msg, Throwable th);

    void log(int level, String msg);

    boolean canLog(int level);
}
