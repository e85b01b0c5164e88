package oracle.cloud.connector.api;

/**
 * Adjusts the endpoint properties of a resource before it is invoked. {@link #init} is called on
 * every handler before {@link #handle} is called on any of them.
 *
 * @param <R> the resource type
 */
public interface EndpointPropertiesHandler<R> {

    void init(R resource, CloudMessage message) throws Exception;

    /**
     * Returns the resource to use from then on, which may be a different object from the one
     * passed in.
     */
    R handle(R resource, CloudMessage message) throws Exception;
}
