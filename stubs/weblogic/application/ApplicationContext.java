/* Stand-in for the application server's application context: a marker handed to modules on init. */
package weblogic.application;

/**
 * The deployment context of the application a module belongs to.
 */
public interface ApplicationContext {
}
