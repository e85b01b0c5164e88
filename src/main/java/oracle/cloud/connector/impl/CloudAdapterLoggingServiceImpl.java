/*
 * Adapts the cloud connector logging interface onto an adapter LogManager, passing each message
 * straight to the matching delegate method. Levels are converted to the integers LogManager
 * expects: the service's own Level through value(), and java.util.logging.Level through
 * intValue().
 */
package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.tip.adapter.api.log.LogManager;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Cloud adapter api method {@code CloudAdapterLogService} wrapper.
 * <p/>
 * This implementation delegates all calls to the passed tip adapter api {@code LogManager}
 * instance.
 */
public class CloudAdapterLoggingServiceImpl implements CloudAdapterLoggingService {


    private LogManager delegate;

    public CloudAdapterLoggingServiceImpl(LogManager delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public void logDebug(String msg) {
        this.delegate.logDebug(msg);
    }

    @Override
    public void logDebug(String msg, Throwable th) {
        this.delegate.logDebug(msg, th);
    }

    @Override
    public void logInfo(String msg) {
        this.delegate.logInfo(msg);
    }

    @Override
    public void logInfo(String msg, Throwable th) {
        this.delegate.logInfo(msg, th);
    }

    @Override
    public void logWarning(String msg) {
        this.delegate.logWarning(msg);
    }

    @Override
    public void logWarning(String msg, Throwable th) {
        this.delegate.logWarning(msg, th);
    }

    @Override
    public void logError(String msg) {

        this.delegate.logError(msg);

    }

    @Override
    public void logError(String msg, Throwable th) {
        this.delegate.logError(msg, th);
    }

    @Override
    public void log(CloudAdapterLoggingService.Level level, String msg) {
        this.delegate.log(level.value(), msg);
    }

    /**
     * Answers whether the delegate would log at this level, using the same value() mapping as log.
     */
    @Override
    public boolean isLevel(CloudAdapterLoggingService.Level level) {
        return this.delegate.canLog(level.value());
    }

    /**
     * Logs the error code and message joined by a colon. For example, code "E1" with message
     * "timeout" at SEVERE (intValue 1000) is sent as level 1000 with the text "E1:timeout".
     */
    @Override
    public void log(java.util.logging.Level level, ErrorDetail errDetail) {
        this.delegate.log(level.intValue(), errDetail.getErrorCode() + ":" + errDetail.getErrorMessage());
    }
}
