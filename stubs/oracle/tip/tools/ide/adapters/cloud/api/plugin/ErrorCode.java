/* Stand-in for the adapter plug-in API's error code: a message id in a resource bundle plus the published code. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

public interface ErrorCode {

    /** Base name of the resource bundle holding the message. */
    String getResourceBundle();

    /** Key of the message in that bundle. */
    String getMessageId();

    /** The code reported to callers. */
    String getErrorCode();
}
