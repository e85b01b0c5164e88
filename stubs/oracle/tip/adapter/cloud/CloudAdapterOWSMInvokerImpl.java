/* Stand-in for the host's wrapper around a web-service security policy invoker: nothing reads it. */
package oracle.tip.adapter.cloud;

public class CloudAdapterOWSMInvokerImpl {

    /** @param invoker the host's policy invoker; may be null */
    public CloudAdapterOWSMInvokerImpl(Object invoker) {
    }
}
