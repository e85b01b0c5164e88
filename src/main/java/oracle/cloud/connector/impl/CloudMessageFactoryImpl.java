/*
 * Creates CloudMessageImpl instances of XML type, making sure a DOM payload is an element that is
 * the root of its own document. Node-based creators go through processPayload, and the type-based
 * ones start from a new empty document.
 */
package oracle.cloud.connector.impl;

import java.util.Map;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * Implementation of CloudMessageFactory which allows the creation of
 * CloudMessageImpl instances.
 *
 */
public class CloudMessageFactoryImpl extends CloudMessageFactory {

	@Override
	public CloudMessage createCloudMessage(Node node) throws CloudInvocationException{
		// A Document is used as is, and its document element becomes the payload.
		Document payload = processPayload(node);
		CloudMessage message = new CloudMessageImpl(payload.getDocumentElement(), MessageType.XML);
		return message;
	}
	
	/**
	 * Deep-copies an Element into a fresh document; any other node, or null, raises
	 * CloudInvocationException.
	 */
	private Document processPayload(Node node) throws CloudInvocationException {
		Node toImport = node;
		if(toImport instanceof Document) {
			return (Document) toImport;
		}
		else if (toImport instanceof Element) {
					Document doc = CloudAdapterUtil.createNewDocument();
					Node imported = doc.importNode(toImport, true);
					doc.appendChild(imported);
					return doc;
		}
		throw new CloudInvocationException("Invalid payload type detected. Expecting Document or Element, received "+node);
	}
	
	@Override
	public CloudMessage createCloudMessage(MessageType type) throws CloudInvocationException{
		// Here the payload is the empty Document itself, which getMessagePayloadAsDocument returns
		// directly.
		Document payload = CloudAdapterUtil.createNewDocument();
		CloudMessage message = new CloudMessageImpl(payload,MessageType.XML);
		return message;
	}
	
	@Override
	public CloudMessage createCloudMessage(MessageType type, Map<String, Attachment> attachments) throws CloudInvocationException{
		Document payload = CloudAdapterUtil.createNewDocument();
		// Passing null for the properties leaves them unset, as the two-argument constructor does.
		CloudMessage message = new CloudMessageImpl(payload,MessageType.XML, null, attachments);
		return message;
	}
	
	@Override
	public CloudMessage createCloudMessage(Node node, Map<String, Attachment> attachments) throws CloudInvocationException{
		// The attachment map is handed to the message as given.
		Document payload = processPayload(node);
		CloudMessage message = new CloudMessageImpl(payload.getDocumentElement(), MessageType.XML, null, attachments);
		return message;
	}


}
