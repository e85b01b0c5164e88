/* Stand-in for the application server's component runtime management bean: a marker. */
package weblogic.management.runtime;

/**
 * Runtime management view of a deployed component.
 */
public interface ComponentRuntimeMBean {
}
