/*
 * Gives cloud connections a standard way to turn an invocation context into an operation. The
 * subclass picks an endpoint type for the target operation name, and an endpoint of that type is
 * created through the factory and initialized with the context. The result is wrapped in a
 * CloudOperationImpl together with the subclass's message handlers. Each getCloudOperation call
 * creates and initializes a fresh endpoint.
 */
package oracle.cloud.connector.impl;

import java.util.List;

import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.CloudOperation;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.EndpointFactory;
import oracle.tip.adapter.api.LifecycleAware;

public abstract class AbstractCloudApplicationConnection implements
  CloudApplicationConnection {
  private EndpointFactory endpointFactory;

  protected abstract List<CloudMessageHandler> getMessageHandlers();

  @Override
  public abstract String getEndpointType(String operationType);

  @Override
  public CloudOperation getCloudOperation(CloudInvocationContext context)
    throws CloudInvocationException {
    Endpoint endpoint = createNewEndpoint(context);
    CloudOperationImpl operation =
      new CloudOperationImpl(context, endpoint);
    //Pass the messageHandler to the operation
    operation.setMessageHandlers(getMessageHandlers());
    return operation;
  }

  private Endpoint createNewEndpoint(CloudInvocationContext context)
    throws CloudInvocationException {
    // A default EndpointFactoryImpl is created on first use unless setEndpointFactory supplied
    // one. A factory set later replaces it for all subsequent calls.
    if (this.endpointFactory == null) {
      this.endpointFactory = new EndpointFactoryImpl();
    }
    String endpointType =
      getEndpointType(context.getTargetOperationName());
    Endpoint newEndpoint = endpointFactory.createEndpoint(endpointType);
    newEndpoint.initialize(context);
    return newEndpoint;
  }

  public void setEndpointFactory(EndpointFactory endpointFactory) {
    this.endpointFactory = endpointFactory;
  }
  public LifecycleAware getLifeCycleListener(CloudInvocationContext context)
  {
    return null;
  }

}
