/*
 * Wraps another Endpoint and forwards initialization, destruction and observer registration to it,
 * while each subclass supplies invoke. initialize stores the context before forwarding, so
 * subclasses can read it in invoke. initialize must therefore run before invoke.
 */
package oracle.cloud.connector.impl;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.EndpointObserver;
import oracle.cloud.connector.api.RemoteApplicationException;

public abstract class LoggingAwareEndpoint implements Endpoint {
	protected  Endpoint endpoint;
	/**
	 * Null until initialize runs; subclasses read the diagnostic context from it.
	 */
	protected CloudInvocationContext invocationContext;
	
	public LoggingAwareEndpoint(Endpoint endpoint){
		this.endpoint = endpoint;
	}

	@Override
	public void initialize(CloudInvocationContext context) throws CloudInvocationException {
		this.invocationContext = context;
		this.endpoint.initialize(context);
	}

	@Override
	public void destroy() {
		this.endpoint.destroy();
		
	}
	
	@Override
	public abstract CloudMessage invoke(CloudMessage payload)
			throws RemoteApplicationException, CloudInvocationException;

	@Override
	public void addObserver(EndpointObserver observer) {
		this.endpoint.addObserver(observer);
		
	}

}
