/*
 * Wraps the RESTConfiguration that RESTConfiguration.getInstance returns for the request URI and
 * invocation context. Each getter reads from it, and getRelativeURI goes through its runtime
 * configuration.
 */
package oracle.cloud.connector.impl.as2;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.RESTConfiguration;

public class AS2Configuration {
	RESTConfiguration config = null;

	public AS2Configuration(String requestURI, CloudInvocationContext cloudInvocationContext) {
		config = RESTConfiguration.getInstance(requestURI, cloudInvocationContext);
	}

	public String getResourceURI() {
		return config.getResourceURI();

	}

	public String getEndpointUrl() {
		return config.getEndpointUrl();
	}

	public String getHttpMethod() {
		return config.getHttpMethod();
	}

	public String getRelativeURI() {
		return config.getRuntimeConfiguration().getRelativeURI();
	}

}
