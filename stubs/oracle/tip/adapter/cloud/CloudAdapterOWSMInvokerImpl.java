/* Stand-in for the host's wrapper around a web-service security policy invoker: a plain holder. */
package oracle.tip.adapter.cloud;

public class CloudAdapterOWSMInvokerImpl {

    private final Object invoker;

    /** @param invoker the host's policy invoker; may be null */
    public CloudAdapterOWSMInvokerImpl(Object invoker) {
        this.invoker = invoker;
    }

    public Object getInvoker() {
        return invoker;
    }
}
