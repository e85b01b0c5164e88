/*
 * Turns a cloud-side request message into an adapter XML record, hands it to the message listener,
 * and converts the listener's reply back into a cloud message. raiseEvent builds the record from
 * the payload, the properties and the diagnostic context. Unless claim check is on, it also copies
 * the attachments. It then calls the listener either directly or through an admin action executor,
 * when the message asks for a default subject. A reply that carries attachments goes through
 * createAttachmentCloudMessage and the message factory, while one without them is wrapped as a
 * plain XML message. Exceptions and rejected payloads are passed on to the listener's onAlert and
 * onReject.
 */
package oracle.cloud.connector.impl;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.resource.ResourceException;
import javax.xml.transform.dom.DOMSource;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.MessageType;
import oracle.security.jps.runtime.ActionExecutor;
import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.record.AttachmentRecordElement;
import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.cloud.AdminExecutor;
import oracle.tip.adapter.fw.record.AttachmentRecordElementImpl;
import oracle.tip.adapter.fw.record.BaseRecordImpl;
import oracle.tip.adapter.fw.record.RecordElementImpl;
import oracle.tip.adapter.fw.record.XMLRecordImpl;

import org.w3c.dom.Node;

/**
 * Cloud Endpoint facilitates raising of events from within Cloud environment
 * into the adapter's message listener.
 *
 */
public class CloudEndpointImpl implements CloudEndpoint{
	
	 /**
	  * Header property name that raiseEvent adds to every request it builds.
	  */
	 private static final String PROPERTY_USER_AGENT_NAME = "user.agent";
	 
	 private static final String PROPERTY_USER_AGENT_VALUE = "cloud";
	 
	 /**
	  * Listener that receives every record; set once in the constructor.
	  */
	 private OracleMessageListener m_messageEndpoint ;
	 
	 /**
	  * Defaults to false, so attachments are copied onto the record unless
	  * setClaimCheckEnabled(true) was called.
	  */
	 private boolean isClaimCheckEnabled ;
	
	 
	/**
	 * Creates an endpoint that delivers events to the given message listener.
	 */

	 public  CloudEndpointImpl(OracleMessageListener messageEndpoint){
		 this.m_messageEndpoint = messageEndpoint;
		}
	 
	
	@Override
	public   CloudMessage raiseEvent(CloudMessage cloudRequestMessage) throws Exception{
		// Each call builds a new record with a random UUID as primary key, so raising the same
		// message twice gives two distinct keys.
		XMLRecord requestRecord = new XMLRecordImpl();
		RecordElementImpl recordElement = new RecordElementImpl();
		requestRecord.setPrimaryKey(UUID.randomUUID().toString());
		// The payload must be a DOM Node; any other payload type fails here with a
		// ClassCastException.
		recordElement.setData(new DOMSource((Node)cloudRequestMessage.getMessagePayload()));
		requestRecord.setPayloadRecordElement(recordElement);

		// When present, this is the message's own map, so the puts below change it in place; a
		// null map is replaced by a fresh one.
		Map<String,String> messageProperties = (Map<String, String>) cloudRequestMessage.getMessageProperties();
		if(messageProperties == null)
			messageProperties = new HashMap<String,String>();

		requestRecord.setHeaderProperties(messageProperties);
		// The size is taken before the three marker properties below are added.
		requestRecord.setSize(CloudAdapterUtil.getMessageLength(messageProperties));
		messageProperties.put("tracking.nativeMessageSize.set", "true");
		messageProperties.put(PROPERTY_USER_AGENT_NAME, PROPERTY_USER_AGENT_VALUE);
		messageProperties.put("initiated_in_cloud", "true");
		

		// Writes the map back so that a message whose properties were null now carries the markers
		// too.
		cloudRequestMessage.setProperties(messageProperties);
		
		// With claim check enabled, attachments are not copied onto the record at all.
		if(!isClaimCheckEnabled) {
			if (null != cloudRequestMessage.getAttachments() && cloudRequestMessage.getAttachments().size() > 0) {
				AttachmentRecordElement impl = new AttachmentRecordElementImpl();
				Iterator<String> keys = cloudRequestMessage.getAttachments().keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					Attachment attachmentFromRequest = cloudRequestMessage.getAttachments().get(key);
					oracle.tip.adapter.api.record.Attachment attachment = new oracle.tip.adapter.fw.record.AttachmentImpl();
					// The attachment ID is the content ID, falling back to the part name when the
					// content ID is null.
					if (attachmentFromRequest.getContentID() != null) {
						attachment.setID(attachmentFromRequest.getContentID());
					} else {
						attachment.setID(attachmentFromRequest.getPartName());
					}
					attachment.setContentType(attachmentFromRequest.getContentType());
					attachment.setEncoding(attachmentFromRequest.getTransferEncoding());
					attachment.setContentDisposition(attachmentFromRequest.getContentDisposition());
					attachment.setContentDescription(attachmentFromRequest.getContentDescription());
					attachment.setAttachment(attachmentFromRequest.getInputStream());
					attachment.setProperty("att.partName", attachmentFromRequest.getPartName());
					// Attachments are added under their part name, not under the key they had in
					// the request map.
					impl.addAttachment(attachmentFromRequest.getPartName(), attachment);
				}
				requestRecord.setAttachmentRecordElement((RecordElement) impl);
			}
		}

            try{
            	// The diagnostic context is carried over only when the record is a BaseRecordImpl
            	// and the message has one.
            	if(requestRecord instanceof BaseRecordImpl) {
            		if(cloudRequestMessage.getDiagnosticContext() != null) {
            			((BaseRecordImpl) requestRecord).setDiagnosticContext(cloudRequestMessage.getDiagnosticContext());
            		}
            	}

            	boolean enableDefaultSubject = false;
            	// Only CloudMessageImpl carries the default-subject flag; any other CloudMessage
            	// is delivered directly to the listener.
            	if(cloudRequestMessage instanceof CloudMessageImpl) {
            		enableDefaultSubject = ((CloudMessageImpl)cloudRequestMessage).shouldSetDefaultSubject();
            	}
            	
            	XMLRecord responseRecord;
            	if(enableDefaultSubject) {
            		// The listener then runs inside the admin executor's privileged action; a null
            		// executor aborts with CloudInvocationException before the listener is called.
            		ActionExecutor ae = AdminExecutor.getAdminActionExecutor(null);
            		if(ae == null) {
            			throw new CloudInvocationException("Unable to set the authenticated user for execution. Contact Oracle support.");
            		}
            		responseRecord = (XMLRecord) ae.execute(new PrivilegedExceptionAction<XMLRecord>() {

            			@Override
            			public XMLRecord run() throws Exception {
            				return (XMLRecord) m_messageEndpoint.onMessage(requestRecord);
            			}

            		});
            	}
            	else {
            	 responseRecord = (XMLRecord) m_messageEndpoint.onMessage(requestRecord);
            	}

              // A null response record yields a null response message.
              CloudMessage responseMessage = null;
              if(responseRecord!=null){
                 // A reply without an attachment element becomes an XML message around its
                 // payload's DOM element; otherwise the attachment path builds it.
                 if(responseRecord.getAttachmentRecordElement() == null)
                 responseMessage = new  CloudMessageImpl(responseRecord.getPayloadRecordElement().getDataAsDOMElement(), MessageType.XML);
                 else 
                	responseMessage = createAttachmentCloudMessage(responseRecord);                 
                 // The reply's header properties become the response message's properties.
                 responseMessage.setProperties(responseRecord.getHeaderProperties());
               }
              return responseMessage;
            }catch(ResourceException e){
                     // A ResourceException from the listener is wrapped in a plain Exception;
                     // other exceptions propagate unchanged.
                     throw new Exception(e);
            }
	}

	/**
	 * Converts each record attachment through AttachmentFactory and keys it by its record key.
	 * When the factory leaves the part name null, the key is used as the part name. The
	 * "attachmentKey" property is copied across as well.
	 */
	private CloudMessage createAttachmentCloudMessage(XMLRecord outputMessage ) throws CloudInvocationException {
		
		AttachmentRecordElement attachmentRecordElement = (AttachmentRecordElement)outputMessage.getAttachmentRecordElement();
		Iterator<String> keys = attachmentRecordElement.getAttachments().keySet().iterator();
		HashMap<String,Attachment> attachmentMap = new HashMap<String, Attachment>();
		while (keys.hasNext()){
		String key =keys.next();
		oracle.tip.adapter.api.record.Attachment apiAttachment = (oracle.tip.adapter.api.record.Attachment) attachmentRecordElement.getAttachments().get(key);
		Attachment attachment =  AttachmentFactory.createAttachment(apiAttachment);
		if (attachment.getPartName() == null) {
			attachment.setPartName(key);
		}
		attachment.setAttachmentKey((String) apiAttachment.getProperty("attachmentKey"));
		attachmentMap.put(key,attachment);
		}

		return CloudMessageFactory.newInstance().createCloudMessage((Node)outputMessage.getPayloadRecordElement().getDataAsDOMElement(), attachmentMap);
	}

	/**
	 * Reports the exception to the listener as an alert.
	 */
	public void onException(Exception exception){
		this.m_messageEndpoint.onAlert(exception);
	}

	public void onReject(String payloadData, ResourceException reason) throws Exception {
			// The string is turned into bytes with the platform default charset; a null payload
			// throws NullPointerException.
			this.m_messageEndpoint.onReject(payloadData.getBytes(), reason);
	}

	/**
	 * Sets the Claim Check feature on/off.
	 * @param flag (true/false) - if true, claim check feature is enabled.
	 */
	public void setClaimCheckEnabled(boolean flag) {
		// Takes effect for every later raiseEvent call on this endpoint.
		this.isClaimCheckEnabled = flag;
	}

}
