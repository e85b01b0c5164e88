/* Stand-in for the application server's view of a deployed archive: a marker. */
package weblogic.utils.jars;

/**
 * An archive, or an exploded directory, that a module is deployed from.
 */
public interface VirtualJarFile {
}
