/* Stand-in for the application server's reversible lifecycle step. */
package weblogic.application.utils;

/**
 * One reversible step that a {@link StateMachineDriver} applies to each of a set of objects.
 */
public interface StateChange {

    /** Takes the object one step forwards. */
    void next(Object obj) throws Exception;

    /** Takes the object one step back. */
    void previous(Object obj) throws Exception;

    /** Reports a failure met while rolling back after another failure. */
    void logRollbackError(StateChangeException e);
}
