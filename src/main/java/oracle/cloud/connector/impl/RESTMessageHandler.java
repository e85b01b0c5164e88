/*
 * Base for REST message handlers. It converts message payloads between XML and another media type,
 * using schemas that the caller places in the invocation context. Each instance creates its own
 * fault handler and message security handler. Subclasses may swap the security handler and must
 * supply the request and response root element names that the translator uses.
 */
package oracle.cloud.connector.impl;

import javax.ws.rs.core.MediaType;
import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;
import oracle.xml.parser.schema.XMLSchema;

public abstract class RESTMessageHandler implements CloudMessageHandler {

	private RESTFaultHandler faultHandler;

	private RESTMessageSecurityHandler messageSecurityHandler;

	public RESTMessageHandler() {
			faultHandler = new RESTFaultHandler();
			messageSecurityHandler = new RESTMessageSecurityHandler();
	}

	public RESTFaultHandler getFaultHandler() {
		return faultHandler;
	}

	public RESTMessageSecurityHandler getMessageSecurityHandler() {
		return messageSecurityHandler;
	}

	/**
	 * Lets a subclass replace the security handler created by the constructor; the public getter
	 * then returns the replacement.
	 */
	protected void setMessageSecurityHandler(
			RESTMessageSecurityHandler messageSecurityHandler) {
		this.messageSecurityHandler = messageSecurityHandler;
	}

	@SuppressWarnings("deprecation")
	protected void translateMessageFromXML(CloudInvocationContext ciContext,
			CloudMessage message, MediaType targetMediaType)
			throws CloudInvocationException {

		// Requires an XMLSchema stored under "inputSchema" before the call, so a missing entry
		// fails here rather than inside the translator. Translator exceptions on this request path
		// propagate unchanged, unlike the response path.
		if (ciContext.getContextObject("inputSchema") == null)
			throw new CloudInvocationException("Exception while translating request message to Json. XMLSchema is null.");
		
		XMLSchema schema = (XMLSchema) ciContext.getContextObject("inputSchema");

		RESTTranslatorUtil.translateMessageFromXML(schema, message,
				targetMediaType, getRequestElementQName(), ciContext);
	}

	@SuppressWarnings("deprecation")
	protected void translateMessageToXML(CloudInvocationContext ciContext,
			CloudMessage message, MediaType sourceMediaType)
			throws CloudInvocationException {

		if (ciContext.getContextObject("outputSchema") == null)
			throw new CloudInvocationException("Exception while translating response message to XML. XMLSchema is null.");
		
		XMLSchema schema = (XMLSchema) ciContext.getContextObject("outputSchema");

		// Any translator failure, checked or unchecked, is converted into the inbound response
		// fault built from the message and the context.
		try {
			RESTTranslatorUtil.translateMessageToXML(schema, message,
					sourceMediaType, getResponseElementQName(), ciContext);
		} catch (Exception e) {
			throw RESTFaultGenerator.Payload.inboundResponseMessageException(
					e, message, ciContext);
		}
	}

	protected abstract QName getRequestElementQName();

	protected abstract QName getResponseElementQName();
}
