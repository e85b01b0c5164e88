/* Stand-in for the host's resolver of relative artifact locations (WSDLs, schemas) to their content. */
package oracle.tip.adapter.api;

import java.io.InputStream;

public interface LocationResolver {

    /** Opens the content at the given location, or returns null when the location is unknown. */
    InputStream resolveLocationToInputStream(String location);
}
