/*
 * Base for endpoint properties handlers, adding one helper that views any cloud message as a
 * RESTCloudMessage.
 */
package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.EndpointPropertiesHandler;

public abstract class AbstractEndpointPropertiesHandler<R>
        implements EndpointPropertiesHandler<R> {


    /**
     * Null gives null, an existing RESTCloudMessage is returned unchanged, and anything else is
     * wrapped in a new one.
     */
    public RESTCloudMessage getRestCloudMessage(CloudMessage message)
            throws CloudInvocationException {
        return message == null ? null : (message instanceof RESTCloudMessage) ? (RESTCloudMessage) message :
                new RESTCloudMessage(message);
    }
}
