/* Stand-in for the application server's application class loader: a plain URL class loader. */
package weblogic.utils.classloaders;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads an application's classes from a list of locations, after its parent.
 */
public class GenericClassLoader extends URLClassLoader {

    public GenericClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
