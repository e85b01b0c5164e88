/* Stand-in for the host's cloud adapter inbound endpoint activation spec: a plain bean the host fills. */
package oracle.tip.adapter.cloud;

public class CloudActivationSpec extends CloudSpec {
}
