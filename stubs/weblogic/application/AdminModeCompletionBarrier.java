/* Stand-in for the application server's admin-mode completion barrier: a plain token handed to modules that go from production to admin mode. */
package weblogic.application;

/**
 * Passed to {@link Module#gracefulProductionToAdmin} so a module can report when its in-flight work
 * is done. The stand-in carries no state.
 */
public class AdminModeCompletionBarrier {
}
