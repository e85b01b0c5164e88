package oracle.cloud.connector.impl;

/**
 * Logging service on a dedicated logger for execution context (ECID) propagation.
 * <p/>
 * Turning this logger to FINE (DEBUG) both logs the propagation details and makes REST calls
 * carry the execution context headers, independently of the general adapter loggers.
 */
public class ContextPropagationLoggingServiceImpl extends DefaultLoggingServiceImpl {

    /**
     * Name of the java.util.logging logger this service writes to.
     */
    public static final String CONTEXT_PROPAGATION_LOGGER_NAME = "oracle.soa.adapter.cloud.contextpropagation";

    public ContextPropagationLoggingServiceImpl() {
        // This name is a child of oracle.soa.adapter.cloud, so without a level of its own it
        // inherits that logger's level.
        super(CONTEXT_PROPAGATION_LOGGER_NAME);
    }
}
