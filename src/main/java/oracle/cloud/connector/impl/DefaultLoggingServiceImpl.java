package oracle.cloud.connector.impl;

import java.util.logging.Logger;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * {@code CloudAdapterLoggingService} on top of java.util.logging.
 * <p/>
 * Used wherever no framework logging service is available. DEBUG maps to FINE, INFO to INFO,
 * WARNING to WARNING and ERROR to SEVERE.
 */
public class DefaultLoggingServiceImpl implements CloudAdapterLoggingService {

    /**
     * Logger name used by the no-argument constructor.
     */
    public static final String DEFAULT_LOGGER_NAME = "oracle.soa.adapter.cloud";

    private final Logger logger;

    public DefaultLoggingServiceImpl() {
        this(DEFAULT_LOGGER_NAME);
    }

    /**
     * @param loggerName name of the java.util.logging logger to write to; null means the default
     *                   logger name.
     */
    public DefaultLoggingServiceImpl(String loggerName) {
        this.logger = Logger.getLogger(loggerName == null ? DEFAULT_LOGGER_NAME : loggerName);
    }

    /**
     * Returns the underlying java.util.logging logger.
     */
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void logDebug(String msg) {
        logger.log(java.util.logging.Level.FINE, msg);
    }

    @Override
    public void logDebug(String msg, Throwable th) {
        logger.log(java.util.logging.Level.FINE, msg, th);
    }

    @Override
    public void logInfo(String msg) {
        logger.log(java.util.logging.Level.INFO, msg);
    }

    @Override
    public void logInfo(String msg, Throwable th) {
        logger.log(java.util.logging.Level.INFO, msg, th);
    }

    @Override
    public void logWarning(String msg) {
        logger.log(java.util.logging.Level.WARNING, msg);
    }

    @Override
    public void logWarning(String msg, Throwable th) {
        logger.log(java.util.logging.Level.WARNING, msg, th);
    }

    @Override
    public void logError(String msg) {
        logger.log(java.util.logging.Level.SEVERE, msg);
    }

    @Override
    public void logError(String msg, Throwable th) {
        logger.log(java.util.logging.Level.SEVERE, msg, th);
    }

    @Override
    public void log(CloudAdapterLoggingService.Level level, String msg) {
        logger.log(toJulLevel(level), msg);
    }

    @Override
    public boolean isLevel(CloudAdapterLoggingService.Level level) {
        return logger.isLoggable(toJulLevel(level));
    }

    /**
     * The detail is written as "code:message"; a null detail logs nothing.
     */
    @Override
    public void log(java.util.logging.Level level, ErrorDetail errDetail) {
        if (errDetail == null) {
            return;
        }
        logger.log(level == null ? java.util.logging.Level.SEVERE : level,
                   errDetail.getErrorCode() + ":" + errDetail.getErrorMessage());
    }

    /**
     * Maps a service level to the java.util.logging level; null is treated as DEBUG.
     */
    protected static java.util.logging.Level toJulLevel(CloudAdapterLoggingService.Level level) {
        if (level == null) {
            return java.util.logging.Level.FINE;
        }
        switch (level) {
            case INFO:
                return java.util.logging.Level.INFO;
            case WARNING:
                return java.util.logging.Level.WARNING;
            case ERROR:
                return java.util.logging.Level.SEVERE;
            case DEBUG:
            default:
                return java.util.logging.Level.FINE;
        }
    }
}
