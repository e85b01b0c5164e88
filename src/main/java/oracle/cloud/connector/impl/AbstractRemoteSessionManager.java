/*
 * Obtains a remote session by sending a subclass-built request through an endpoint and letting the
 * subclass turn the response into a Session. initialize must run first, because it stores the
 * context and creates and initializes the endpoint whose type is read from the context object
 * "endpointType". establishSession then resets the context's authentication manager, invokes the
 * endpoint and hands the response to createSessionInstance.
 */
package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.EndpointFactory;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.api.SessionManager;

public abstract class AbstractRemoteSessionManager implements SessionManager {
    private Endpoint endpoint;

    private EndpointFactory endpointFactory;

    private CloudInvocationContext context;

    protected abstract CloudMessage getSessionRequestMessage()
            throws CloudInvocationException;

    protected abstract Session createSessionInstance(CloudMessage responseMessage)
            throws CloudInvocationException;

    @Override
    public Session establishSession() throws CloudInvocationException {
        context.getAuthenticationManager().reset();
        CloudMessage responseMessage = null;
        CloudMessage requestMessage = getSessionRequestMessage();

        // The isSessionManagementFlow flag is true only while the request is in flight. The
        // finally block sets it back to false even when invoke throws, and in that case
        // createSessionInstance is not reached.
        try {
            context.setContextObject("isSessionManagementFlow", Boolean.TRUE);
            responseMessage = endpoint.invoke(requestMessage);
        } finally {
            context.setContextObject("isSessionManagementFlow", Boolean.FALSE);
        }
        return createSessionInstance(responseMessage);
    }

    public CloudInvocationContext getContext() {
        return context;
    }

    @Override
    public void initialize(CloudInvocationContext context)
            throws CloudInvocationException {
        this.context = context;
        String endpointType =
                (String) context.getContextObject("endpointType");

        // Falls back to EndpointFactoryImpl only when setEndpointFactory was not called before
        // initialize.
        if (this.endpointFactory == null) {
            this.endpointFactory = new EndpointFactoryImpl();
        }

        this.endpoint = endpointFactory.createEndpoint(endpointType);
        this.endpoint.initialize(context);

    }

    public void destroy() {
        context = null;

    }

    @Override
    public String getSessionKeyPrefix() throws CloudInvocationException {
        return null;
    }

    public void setEndpointFactory(EndpointFactory endpointFactory) {
        this.endpointFactory = endpointFactory;
    }
}
