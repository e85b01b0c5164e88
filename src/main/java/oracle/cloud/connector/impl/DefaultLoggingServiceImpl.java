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

    private final Logger logger;

    public DefaultLoggingServiceImpl() {
        this("oracle.soa.adapter.cloud");
    }

    /**
     * @param loggerName name of the java.util.logging logger to write to
     */
    public DefaultLoggingServiceImpl(String loggerName) {
        // Logger.getLogger returns one shared logger per name, so all instances with the same name
        // share its level and handlers.
        this.logger = Logger.getLogger(loggerName);
    }

    @Override
    public void logDebug(String msg) {
        // A null throwable is passed on; java.util.logging then logs the message without a stack
        // trace.
        logDebug(msg, null);
    }

    @Override
    public void logDebug(String msg, Throwable th) {
        logger.log(java.util.logging.Level.FINE, msg, th);
    }

    @Override
    public void logInfo(String msg) {
        logInfo(msg, null);
    }

    @Override
    public void logInfo(String msg, Throwable th) {
        logger.log(java.util.logging.Level.INFO, msg, th);
    }

    @Override
    public void logWarning(String msg) {
        logWarning(msg, null);
    }

    @Override
    public void logWarning(String msg, Throwable th) {
        logger.log(java.util.logging.Level.WARNING, msg, th);
    }

    @Override
    public void logError(String msg) {
        logError(msg, null);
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
     * The detail is written as "code:message".
     */
    @Override
    public void log(java.util.logging.Level level, ErrorDetail errDetail) {
        // A null code or message is written as "null".
        logger.log(level, errDetail.getErrorCode() + ":" + errDetail.getErrorMessage());
    }

    /**
     * The service levels carry the values of the matching java.util.logging levels.
     */
    private static java.util.logging.Level toJulLevel(CloudAdapterLoggingService.Level level) {
        // Level.parse accepts a number: "500" gives FINE, "1000" gives SEVERE, and a value with no
        // named level gets a new level named by that number.
        return java.util.logging.Level.parse(Integer.toString(level.value()));
    }
}
