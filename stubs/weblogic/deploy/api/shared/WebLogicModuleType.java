/* Stand-in for the application server's module type names. */
package weblogic.deploy.api.shared;

/**
 * Names of the kinds of deployable module.
 */
public final class WebLogicModuleType {

    public static final String MODULETYPE_UNKNOWN = "unknown";
    public static final String MODULETYPE_WAR = "war";

    private WebLogicModuleType() {
    }
}
