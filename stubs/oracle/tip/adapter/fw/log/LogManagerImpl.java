/* Stand-in for the host's adapter log manager: writes to java.util.logging. */
package oracle.tip.adapter.fw.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.tip.adapter.api.log.LogManager;

public class LogManagerImpl implements LogManager {

    private final Logger logger;
    private final String prefix;

    /**
     * @param adapterName names the logger ("oracle.tip.adapter." + adapterName)
     * @param prefix text put before every message; may be empty
     */
    public LogManagerImpl(String adapterName, String prefix) {
        this.logger = Logger.getLogger("oracle.tip.adapter." + (adapterName == null ? "" : adapterName));
        this.prefix = prefix == null ? "" : prefix;
    }

    /** Maps a numeric level (1 notice, 2-5 warning, 6 information, 7+ debug) to a java.util.logging level. */
    private static Level toLevel(int level) {
        if (level <= 1) {
            return Level.INFO;
        }
        if (level <= 5) {
            return Level.WARNING;
        }
        if (level == 6) {
            return Level.INFO;
        }
        return Level.FINE;
    }

    private void write(Level level, String msg, Throwable th) {
        if (logger.isLoggable(level)) {
            logger.log(level, prefix + msg, th);
        }
    }

    public void logDebug(String msg, Throwable th) {
        write(Level.FINE, msg, th);
    }

    public void logInfo(String msg, Throwable th) {
        write(Level.INFO, msg, th);
    }

    public void logWarning(String msg, Throwable th) {
        write(Level.WARNING, msg, th);
    }

    public void logError(String msg, Throwable th) {
        write(Level.SEVERE, msg, th);
    }

    public void log(int level, String msg) {
        write(toLevel(level), msg, null);
    }

    public boolean canLog(int level) {
        return logger.isLoggable(toLevel(level));
    }
}
