/*
 * Holds one message: its payload, type, header list, string properties, attachments, diagnostic
 * context and default-subject flag. The payload is stored as given and turned into a Document only
 * on demand. The result is cached in payloadDocument until setMessagePayload clears it.
 * getAsSOAPEnvelope renders a SOAP request as HTTP-style text, masking credential-like SOAP header
 * values before it prints. CloudEndpointImpl reads the default-subject flag to decide whether
 * delivery runs under the admin executor.
 */
package oracle.cloud.connector.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.NamespaceManager;
import oracle.tip.adapter.api.DiagnosticContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the Connector Framework Cloud Message	
 *
 */
public class CloudMessageImpl implements CloudMessage , Serializable{
	private static final long serialVersionUID = 8619251209021614245L;
	private Object payload ;
	/**
	 * Cached document form of an Element payload; cleared by setMessagePayload.
	 */
	private Document payloadDocument;
	private MessageType type;
	/**
	 * Starts empty and is never null; several headers may share a name.
	 */
	private List<MessageHeader> headers =  new ArrayList<MessageHeader>();
	/**
	 * None of the constructors creates a map, so this is null unless one is passed in or set
	 * later.
	 */
	private Map<String,String> messageProperties;
	private NamespaceManager namespaceManager;
	private Map <String, Attachment> attachments;
	private DiagnosticContext diagnosticContext;
	/**
	 * False unless setDefaultSubject(true) is called.
	 */
	private boolean defaultSubject;
	
	/**
	 * Constructor
	 * @param payload
	 * @param type
	 */
	public CloudMessageImpl(Object payload, MessageType type) {
		this(payload, type, null);
	}
	
	/**
	 * Constructor
	 * @param payload
	 * @param type
	 * @param messageProperties
	 */
	public CloudMessageImpl(Object payload, MessageType type, Map<String,String> messageProperties) {
		this.payload = payload;
		this.type = type;
		this.messageProperties = messageProperties;
		this.defaultSubject = false;
	}
	
	/**
	 * Constructor with attachments.
	 * @param payload
	 * @param type
	 * @param messageProperties
	 * @param attachmentmap
	 */
	public CloudMessageImpl(Object payload, MessageType type, Map<String,String> messageProperties, Map <String, Attachment> attachmentmap) {
		this(payload, type, messageProperties);
		this.attachments = attachmentmap;
		this.defaultSubject = false;
	}
	
	
	@Override
	public MessageType getPayloadMessageType() {
		return type;
	}
	
	@Override
	public Object getMessagePayload() {
		return payload;
	}
	
	@Override
	public List<MessageHeader> getHeaders() {
		// Returns the live list, so callers' changes affect this message.
		return headers;
	}
	
	@Override
	public void setPayloadMessageType(MessageType payloadType) {
		this.type = payloadType;
		
	}
	
	@Override
	public void addMessageHeader(MessageHeader header) {
		this.headers.add(header);
	}
	
	@Override
	public MessageHeader removeMessageHeader(String  name) {
		// Removes only the first header with a matching name, using the counted index. Example:
		// headers [A, B, B] with name "B" removes index 1 and leaves [A, B]. Returns null when no
		// header matches.
		MessageHeader toRemove = null;
		int index = -1;
		for(MessageHeader header : headers) {
			index++;
			if(header.getHeaderName().equals(name)) {
				toRemove = header;
				break;
			}
		}
		if(toRemove != null) {
			headers.remove(index);
		}
		return toRemove;
	}
	
	@Override
	public void setMessagePayload(Object payload) {
		this.payload = payload;
		// Clears the cache so the next document request is derived from the new payload.
		this.payloadDocument = null;
	}
	
	@Override
	public Map<String,String>  getMessageProperties(){
		return this.messageProperties;
	}
	
	public void setProperties(Map<String,String> properties){
		this.messageProperties = properties;
	}
	
	@Override
	 public void addAllHeaders( List<MessageHeader> messageHeaders ){
	    this.headers.addAll(messageHeaders);
	 }
	
	@Override
	public Document getMessagePayloadAsDocument() throws CloudInvocationException {
		// A Document payload is returned without caching. A null payload gives null, and any type
		// other than Document or Element throws.
		if(this.payloadDocument == null) {
			if(payload instanceof Document) {
				return (Document) payload;
			}
			else if(payload instanceof Element) {
				// The element's owner document is returned when the element is its root; an element
				// nested in a larger document is copied into a document of its own.
				Document doc = ((Element)payload).getOwnerDocument();
				if(doc == null || doc.getDocumentElement() != payload) {
					doc = CloudAdapterUtil.createNewDocument();
					Node imported = doc.importNode((Element)payload, true);
					doc.appendChild(imported);
				}
				// Cached, so repeated calls return the same document until the payload changes.
				this.payloadDocument = doc;
				return this.payloadDocument;
			}
			else if(payload == null) {
				return null;
			}
			else {
				throw new CloudInvocationException("Payload is neither Document nor Element ["+payload+"]");
			}
		}
		else return this.payloadDocument;
	}
	/*
	 * (non-Javadoc)
	 * @see oracle.cloud.connector.api.CloudMessage#getAttachments()
	 */
	@Override
	public Map<String, Attachment> getAttachments() {
		return this.attachments;
	}

	/*
	 * (non-Javadoc)
	 * @see oracle.cloud.connector.api.CloudMessage#setAttachments(java.util.Map)
	 */
	@Override
	public void setAttachments(Map<String, Attachment> attachments) {
		this.attachments = attachments;
	}
	
	/**
	 * This method reads SOAP Message and provide this message as SOAP formated string.
	 * Security header values are masked in the given message.
	 * @param ctx
	 * @param invocationContext
	 * @param soapMessage
	 * @return the HTTP request line, headers and SOAP envelope as text
	 * @throws Exception
	 */
	public String getAsSOAPEnvelope(DiagnosticContext ctx , CloudInvocationContext invocationContext, SOAPMessage soapMessage) throws Exception{
		
		@SuppressWarnings("unchecked")
		Map<String,Object> requestContext = (Map<String,Object>) ctx.getObject("requestContext");
		
		StringBuilder sb = new StringBuilder();
		String httpHeaders = CloudAdapterUtil.getHTTPHeadersAsString((Map)requestContext.get(MessageContext.HTTP_REQUEST_HEADERS));
		// The request line uses the endpoint address from the request context.
		sb.append("POST " + requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY) + " HTTP/1.1 \n");
		// Content-Type comes from the message properties, so they must not be null here.
		sb.append("Content-Type : " + (String)getMessageProperties().get("Content-Type") + "\n");
		sb.append("SOAPAction : " + (String)invocationContext.getCloudOperationProperties().get("operationPath") + "\n");

		if(httpHeaders != null) {
			sb.append(httpHeaders);
		}
		// Masking edits the given SOAP message itself, so its values stay masked after this call.
		SOAPHeader sHeader = soapMessage.getSOAPHeader();
		// Tag names are matched exactly and case-sensitively, which is why both "Password" and
		// "password" are checked.
		NodeList nList = sHeader.getElementsByTagName("Password");
		maskSecurityHeaderValues(nList);

		nList = sHeader.getElementsByTagName("password");
		maskSecurityHeaderValues(nList);

		nList = sHeader.getElementsByTagName("Nounce");
		maskSecurityHeaderValues(nList);

		nList = sHeader.getElementsByTagName("sessionId");
		maskSecurityHeaderValues(nList);
		// Printed after masking, so the output holds no original values for the masked tags.
		sb.append(CloudAdapterUtil.printXML(CloudAdapterUtil.convertSOAPMessageToDocument(soapMessage)));
		return sb.toString();
	}
	
	
	private void maskSecurityHeaderValues(NodeList nList) {
		for(int i =0;i<nList.getLength();i++) {
			// Only the first child is overwritten; an element with no children is skipped.
			// Example: <Password>secret</Password> becomes <Password>**********</Password>.
			Node valueNode = nList.item(i).getChildNodes().item(0);
			if(valueNode != null) {
				valueNode.setNodeValue("**********");
			}
		}
	}

	@Override
	public DiagnosticContext getDiagnosticContext() {
		return this.diagnosticContext;
	}

	@Override
	public void setDiagnosticContext(DiagnosticContext diagnosticContext) {
		this.diagnosticContext = diagnosticContext;
	}
	
	public void setDefaultSubject(boolean defaultSubject) {
		this.defaultSubject = defaultSubject;
	}
	
	/**
	 * Read by CloudEndpointImpl.raiseEvent to choose delivery through the admin executor.
	 */
	public boolean shouldSetDefaultSubject() {
		return this.defaultSubject;
	}
}
