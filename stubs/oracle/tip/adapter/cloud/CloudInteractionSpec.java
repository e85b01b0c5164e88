/* Stand-in for the host's cloud adapter outbound interaction spec: a plain bean the host fills. */
package oracle.tip.adapter.cloud;

public class CloudInteractionSpec extends CloudSpec {

    /** The host's web-service security policy invoker: none here. */
    public Object getOWSMInvoker() {
        return null;
    }
}
