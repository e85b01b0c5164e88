package oracle.cloud.connector.api;

/**
 * Notified when the state of an object changes.
 *
 * @param <T> the type of the object
 */
public interface StateChangeListener<T> {

    /**
     * event.getErrorDetails() is null when the change had no error.
     */
    void stateChanged(StateChangeEvent<T> event);

    /**
     * Returns true once the listener no longer wants to be notified.
     */
    boolean isReleased();
}
