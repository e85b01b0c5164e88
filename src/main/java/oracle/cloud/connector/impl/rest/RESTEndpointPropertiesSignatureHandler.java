/*
 * Signs an outgoing REST request when the connection's securityPolicy property names AWS Signature
 * Version 4, OCI Signature Version 1 or OAuth 1.0 token-based access. For each call it picks one
 * SignatureHandler and passes it the invocation context and the message. Any other policy, or
 * none, leaves the resource untouched; handle returns the same object it received, and init does
 * nothing.
 */
package oracle.cloud.connector.impl.rest;

import java.util.Map;

import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.AbstractEndpointPropertiesHandler;
import oracle.cloud.connector.impl.rest.security.signature.AmazonSignatureV4Handler;
import oracle.cloud.connector.impl.rest.security.signature.OAuth10SignatureHandler;
import oracle.cloud.connector.impl.rest.security.signature.OCISignatureV1Handle;
import oracle.cloud.connector.impl.rest.security.signature.SignatureHandler;

public class RESTEndpointPropertiesSignatureHandler extends AbstractEndpointPropertiesHandler<RESTResource> {
	/**
	 * Read on every handle call for the connection properties, so a null context makes handle
	 * throw NullPointerException.
	 */
	CloudInvocationContext context = null;

	public RESTEndpointPropertiesSignatureHandler(CloudInvocationContext context) {
		this.context = context;
	}

	@Override
	public RESTResource handle(RESTResource midWareReferencableResource, CloudMessage message) throws Exception {
		Map cloudConnectionProperties = context.getCloudConnectionProperties();
		// A missing key gives null, which equals no policy ID, so no signing happens.
		String securityPolicy = (String)cloudConnectionProperties.get("securityPolicy");

		if (SecurityPolicy.AWS_SIGNATURE_VERSION4.getID().equals(securityPolicy)) {
			SignatureHandler signatureHandler = new AmazonSignatureV4Handler(midWareReferencableResource);
			signatureHandler.handleRequestMessage(context, message);
		}else if (SecurityPolicy.OCI_SIGNATURE_VERSION1.getID().equals(securityPolicy)) {
			SignatureHandler signatureHandler = new OCISignatureV1Handle(midWareReferencableResource);
			signatureHandler.handleRequestMessage(context, message);
		}else if(SecurityPolicy.OAUTH_ONE_TOKEN_BASED.getID().equals(securityPolicy)) {
			SignatureHandler signatureHandler = new OAuth10SignatureHandler(midWareReferencableResource);
			signatureHandler.handleRequestMessage(context, message);
		}

		return midWareReferencableResource;
	}

	@Override
	public void init(RESTResource midWareReferencableResource, CloudMessage message) throws Exception {
	}
}
