/* Stand-in for the host's marker for connection-level lifecycle listeners; the code only passes it around. */
package oracle.tip.adapter.api;

public interface LifecycleAware {
}
