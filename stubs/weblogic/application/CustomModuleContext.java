/* Stand-in for the application server's custom module context: a marker handed to custom module factories. */
package weblogic.application;

/**
 * The context given to a {@link CustomModuleFactory} before it creates modules.
 */
public interface CustomModuleContext {
}
