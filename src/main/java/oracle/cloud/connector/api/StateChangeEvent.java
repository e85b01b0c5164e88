package oracle.cloud.connector.api;

import java.util.EventObject;

/**
 * The change of state of an object, with the error that caused it, if any.
 *
 * @param <T> the type of the object
 */
public class StateChangeEvent<T> extends EventObject {
    /**
     * The source of EventObject is transient, so a deserialized event has a null source; only
     * errorDetails survives.
     */
    private static final long serialVersionUID = 1L;

    private final Throwable errorDetails;

    public StateChangeEvent(T source) {
        this(source, null);
    }

    public StateChangeEvent(T source, Throwable errorDetails) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.errorDetails = errorDetails;
    }

    /**
     * Returns the error that caused the change, or null.
     */
    public Throwable getErrorDetails() {
        return errorDetails;
    }
}
