/*
 * Builds a namespace adviser for the REST plugin from a runtime invocation context, then answers
 * per-operation payload namespace lookups from that context. getInstance resolves the instance id
 * and calls the private constructor, which keeps the context so both lookup methods can read each
 * operation's REST properties through a facade.
 */
package oracle.cloud.connector.impl.rest;

import java.util.Map;

import oracle.cloud.adapter.common.api.util.RESTNamespaceAdviser;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;

public class RESTRuntimeNamespaceAdviser extends RESTNamespaceAdviser {

	private CloudInvocationContext cloudInvocationContext = null;

	public static RESTNamespaceAdviser getInstance(CloudInvocationContext cloudInvocationContext) {

		Map cloudOperationProperties = cloudInvocationContext
				.getCloudOperationProperties();

		String instance_id = (String) cloudOperationProperties.get("instanceId");

		// Without an instanceId property, the id is taken from the WSDL target namespace: the
		// fixed prefix is cut off and "_REQUEST" plus everything after it is removed, so a
		// namespace ending in "myConn_REQUEST_v1" gives "myConn".
		if (instance_id == null) {
			String wsdlNS = cloudInvocationContext.getIntegrationWSDL().getTargetNamespace();
			instance_id = wsdlNS
					.substring("http://xmlns.oracle.com/cloud/adapter/REST/".length())
					.replaceAll("_REQUEST(.*)", "");

		}
		RESTRuntimeNamespaceAdviser runtimeNamespaceAdviser = new RESTRuntimeNamespaceAdviser(
				instance_id, "REST", cloudInvocationContext);

		return runtimeNamespaceAdviser;
	}

	private RESTRuntimeNamespaceAdviser(String instanceId, String pluginId,
			CloudInvocationContext context) {
		super(instanceId, pluginId);
		this.cloudInvocationContext = context;
	}

	/**
	 * A new facade is made on each call; the result is the operation's RequestElementNS property,
	 * or null when the map lacks that key.
	 */
	public String getRequestPayloadNamespaceUri(String operationName) {
		final String REQ_NS_PROP_KEY = "RequestElementNS";

		MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade = 
				new MultiResourceCloudInvocationContextFacade(cloudInvocationContext);
		final Map<String, String> restOperationProperties = cloudInvocationContextFacade
				.getRESTOperationProperties(operationName);
		return restOperationProperties.get(REQ_NS_PROP_KEY);
	}

	/**
	 * Same lookup as the request method, but reads the ResponseElementNS key.
	 */
	public String getResponsePayloadNamespaceUri(String operationName) {

		final String RESP_NS_PROP_KEY = "ResponseElementNS";

		MultiResourceCloudInvocationContextFacade cloudInvocationContextFacade = 
				new MultiResourceCloudInvocationContextFacade(cloudInvocationContext);

		final Map<String, String> restOperationProperties = cloudInvocationContextFacade
				.getRESTOperationProperties(operationName);

		return restOperationProperties.get(RESP_NS_PROP_KEY);
	}
}
