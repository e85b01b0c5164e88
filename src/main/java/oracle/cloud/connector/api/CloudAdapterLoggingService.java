package oracle.cloud.connector.api;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Logging service used by the connector framework components.
 */
public interface CloudAdapterLoggingService {

    /**
     * Log levels. {@link #value()} gives the numeric level, using the values of the matching
     * java.util.logging levels (FINE, INFO, WARNING and SEVERE).
     */
    enum Level {
        /**
         * The values are FINE 500, INFO 800, WARNING 900 and SEVERE 1000, so DEBUG < INFO <
         * WARNING < ERROR can be compared by number.
         */
        DEBUG(java.util.logging.Level.FINE.intValue()),
        INFO(java.util.logging.Level.INFO.intValue()),
        WARNING(java.util.logging.Level.WARNING.intValue()),
        ERROR(java.util.logging.Level.SEVERE.intValue());

        private final int value;

        Level(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    void logDebug(String msg);

    void logDebug(String msg, Throwable th);

    void logInfo(String msg);

    void logInfo(String msg, Throwable th);

    void logWarning(String msg);

    void logWarning(String msg, Throwable th);

    void logError(String msg);

    void logError(String msg, Throwable th);

    void log(Level level, String msg);

    /**
     * Returns true if messages of the given level are logged.
     */
    boolean isLevel(Level level);

    /**
     * This overload takes a java.util.logging level and an ErrorDetail instead of the Level enum
     * and a string.
     */
    void log(java.util.logging.Level level, ErrorDetail errDetail);
}
