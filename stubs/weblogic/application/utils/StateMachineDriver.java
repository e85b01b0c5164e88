/* Stand-in for the application server's lifecycle driver: applies a step to each object, rolling back on failure. */
package weblogic.application.utils;

/**
 * Applies a {@link StateChange} to a list of objects.
 */
public class StateMachineDriver {

    /**
     * Calls {@code next} on each object in order. If one fails, the objects already moved are
     * taken back with {@code previous}, in reverse order; a failure during that rollback is handed
     * to {@code logRollbackError} and the rollback goes on. The first failure is then thrown.
     */
    public void nextState(StateChange change, Object[] objects) throws StateChangeException {
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            try {
                change.next(objects[i]);
            } catch (Throwable t) {
                for (int j = i - 1; j >= 0; j--) {
                    try {
                        change.previous(objects[j]);
                    } catch (Throwable rollback) {
                        change.logRollbackError(new StateChangeException(rollback));
                    }
                }
                throw new StateChangeException(t);
            }
        }
    }

    /**
     * Calls {@code previous} on each object in reverse order. Every object is visited even if an
     * earlier one fails; the first failure is thrown at the end, and any later ones are handed to
     * {@code logRollbackError}.
     */
    public void previousState(StateChange change, Object[] objects) throws StateChangeException {
        if (objects == null) {
            return;
        }
        StateChangeException first = null;
        for (int i = objects.length - 1; i >= 0; i--) {
            try {
                change.previous(objects[i]);
            } catch (Throwable t) {
                StateChangeException e = new StateChangeException(t);
                if (first == null) {
                    first = e;
                } else {
                    change.logRollbackError(e);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
