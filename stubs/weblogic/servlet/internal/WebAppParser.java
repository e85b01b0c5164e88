/* Stand-in for the application server's web descriptor source. */
package weblogic.servlet.internal;

import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;

/**
 * Supplies the two descriptors of a web application.
 */
public interface WebAppParser {

    /** The standard web descriptor (web.xml). */
    WebAppBean getWebAppBean();

    /** The server-specific web descriptor, or null. */
    WeblogicWebAppBean getWeblogicWebAppBean();
}
