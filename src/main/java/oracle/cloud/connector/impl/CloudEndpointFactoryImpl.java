/*
 * Holds the endpoint, work manager, invocation context and message factory given to it through
 * setters, and hands them back unchanged. createEndpoint builds nothing. It returns whatever
 * setEndpoint last stored, so every caller gets the same instance, or null if no endpoint was set.
 */
package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.CloudConnectorException;
import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.CloudWorkManager;

/**
 * {@link CloudEndpointFactoryImpl} implementation of the {@link CloudEndpointFactory} class.
 */
public class CloudEndpointFactoryImpl implements CloudEndpointFactory {
    /* member to hold the reference to cloud endpoint */
    private CloudEndpoint m_cloudEndpoint;
    /* member to hold CloudWorkManager reference */
    private CloudWorkManager m_cloudWorkManager;
    /* member to hold CloudInvocationContext reference */
    private CloudInvocationContext m_cloudInvocationContext;
    /* member to hold CloudMessageFactory reference */
    private CloudMessageFactory m_cloudMessageFactory;

    /**
     * Default constructor.
     */
    public CloudEndpointFactoryImpl() {
    }


    /**
     * Declares CloudConnectorException but does not throw it here. Callers must check for null
     * when setEndpoint may not have run.
     */
    @Override
    public CloudEndpoint createEndpoint() throws CloudConnectorException {
        return m_cloudEndpoint;
    }

    public void setEndpoint(CloudEndpoint cloudEndpoint) {
        this.m_cloudEndpoint = cloudEndpoint;
    }

    /**
     * Returns only the context set through setCloudInvocationContext; the factory does not create
     * one.
     */
    @Override
    public CloudInvocationContext getCloudInvocationContext() {
        return m_cloudInvocationContext;
    }

    public void setCloudInvocationContext(CloudInvocationContext cloudInvocationContext) {
        this.m_cloudInvocationContext = cloudInvocationContext;
    }

    /**
     * The work manager and message factory are plain holders with no effect on createEndpoint.
     */
    public CloudWorkManager getCloudWorkManager() {
        return m_cloudWorkManager;
    }

    public void setCloudWorkManager(CloudWorkManager cloudWorkManager) {
        this.m_cloudWorkManager = cloudWorkManager;
    }

    public CloudMessageFactory getCloudMessageFactory() {
        return m_cloudMessageFactory;
    }

    public void setCloudMessageFactory(CloudMessageFactory cloudMessageFactory) {
        this.m_cloudMessageFactory = cloudMessageFactory;
    }


}
