/* Stand-in for the application server's internal view of an application context. */
package weblogic.application;

/**
 * The server-side view of an {@link ApplicationContext}.
 */
public interface ApplicationContextInternal extends ApplicationContext {
}
