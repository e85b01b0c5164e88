/* Stand-in for the design-time REST helper; the runtime only uses its class to reach class-path resources. */
package oracle.tip.tools.ide.adapters.cloud.impl.util.rest;

public class RESTHelper {
    private RESTHelper() {
    }
}
