/*
 * Times a SOAP call on the wrapped endpoint and records request, response and WSDL details in the
 * DiagnosticContext stored under "diagnosticContext". On success, details are captured only when
 * that context exists and can log. Both exception types capture unconditionally, write a fault
 * message with the elapsed milliseconds when tracing is enabled, and rethrow. Capture turns any
 * stored SourceWSDLMetadata into text and builds a SOAP envelope from the request through the
 * wrapped SOAPEndpoint. It also stores the payloads, serialized as UTF-8 strings and truncated.
 */
package oracle.cloud.connector.impl;

import javax.xml.soap.SOAPMessage;

import oracle.cloud.adapter.common.CommonConstants;
import oracle.cloud.adapter.common.model.SourceWSDLMetadata;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.tip.adapter.api.DiagnosticContext;

public class LoggingAwareSOAPEndpoint extends LoggingAwareEndpoint {

	
	
	public LoggingAwareSOAPEndpoint(Endpoint endpoint){
		super(endpoint);
	}
	
	@Override
	public CloudMessage invoke(CloudMessage payload) throws RemoteApplicationException, CloudInvocationException {
		CloudMessage responseMessage = null;
		
		// Elapsed time is the current time minus this value; a failure 250 ms after the start
		// reports 250.
		long execStartTime = System.currentTimeMillis();
		 
		try {			
			responseMessage = endpoint.invoke(payload);
			
			if (invocationContext.getContextObject("diagnosticContext") != null && ((DiagnosticContext)invocationContext.getContextObject("diagnosticContext")).canLog()) {
				// Collect the DiagnosticContext info for logging success paths
				captureDiagnosticContextInfo(payload, responseMessage);
			}
						
			return responseMessage;
			
		} catch (RemoteApplicationException ae) {
			// Captured whatever canLog says, unlike the success path. A missing context makes the
			// capture throw, and the capture catches and logs that.
			captureDiagnosticContextInfo(payload, responseMessage);
			
			//Log the remote fault
			if(invocationContext.getContextObject("diagnosticContext") != null && ((DiagnosticContext)invocationContext.getContextObject("diagnosticContext")).isTracingEnabled()){
				CloudAdapterUtil.writeFaultMessage(ae.getLocalizedMessage(),
						invocationContext,
						"fault received", 
						"Invoke", 
						(DiagnosticContext)invocationContext.getContextObject("diagnosticContext"),
						(System.currentTimeMillis() - execStartTime));
			}
		
			throw ae;
			
		} catch(CloudInvocationException e){					
			// responseMessage is still null when the wrapped invoke threw, so only request-side
			// details and metadata are recorded.
			captureDiagnosticContextInfo(payload, responseMessage);
			
			if(invocationContext.getContextObject("diagnosticContext") != null && ((DiagnosticContext)invocationContext.getContextObject("diagnosticContext")).isTracingEnabled()){
				CloudAdapterUtil.writeFaultMessage(e.getLocalizedMessage(),
						invocationContext,
						"fault received", 
						"Invoke", 
						(DiagnosticContext)invocationContext.getContextObject("diagnosticContext"),
						(System.currentTimeMillis() - execStartTime));
			}
			
			
			throw e;
		}
	}
	
	protected void captureDiagnosticContextInfo(CloudMessage requestMessage, CloudMessage responseMessage) {
		// Catches Throwable, so even Errors raised during capture are logged rather than
		// propagated out of invoke.
		try {
			DiagnosticContext ctx = (DiagnosticContext) invocationContext.getContextObject("diagnosticContext");
			// The metadata is read before being overwritten with its string form below; a String
			// left by an earlier capture is no metadata.
			Object swmObject = ctx.getObject("sourceWsdlMetadata");
			SourceWSDLMetadata swm = swmObject instanceof SourceWSDLMetadata ? (SourceWSDLMetadata) swmObject : null;
			ctx.setEndpointType("SOAP");
				
			if(swm != null){
				// Add the source wsdl metadata to diagnostic context	                
		        ctx.setObject("sourceWsdlMetadata",
		        	getSrcWsdlMetadataAsString(swm));		
	                		
				// Build a SOAP message from the request to obtain its envelope
				SOAPMessage clonedMessage = ((SOAPEndpoint) endpoint).createSOAPMessage(requestMessage,CommonConstants.SOAP_VERSION.valueOf(swm.getSOAPVersion()));
				// The envelope is stored truncated; requestMessage must be a CloudMessageImpl or
				// the cast fails into the catch.
				ctx.setObject("soapEnvelope", DiagnosticContext.truncatePayload(((CloudMessageImpl)requestMessage).getAsSOAPEnvelope(ctx,invocationContext,clonedMessage)));
	                	 
				
			}
			// Set requestPayload & responsePayload 
			addPayloadToDiagnosticContext(requestMessage,responseMessage);
	        // Set response headers 
	        if (responseMessage != null) {
	            ctx.setObject("responseHeaders", CloudAdapterUtil.getMessageHeadersAsString(responseMessage.getHeaders()));
	        }
		} catch (Throwable e) {
			CloudAdapterLoggingService logger = invocationContext.getLoggingService();
			logger.logError(e.getLocalizedMessage());
		    logger.logWarning(null, e);
		}
	}
	
	
	
	
	/**
	 * Add request and response message to diagnostic context
	 */
	private void addPayloadToDiagnosticContext(CloudMessage requestMessage,
			CloudMessage responseMessage)throws Exception{
		
		    // Null messages are skipped. Each payload is turned into a DOM document, serialized as
		    // UTF-8 and truncated, and exceptions propagate to the caller's catch.
		    DiagnosticContext ctx = (DiagnosticContext) invocationContext.getContextObject("diagnosticContext");
	        // Set requestPayload         
	        if(requestMessage != null){
	        	ctx.setRequestPayload(CloudAdapterUtil.truncatePayload(CloudAdapterUtil.getDomAsString(requestMessage.getMessagePayloadAsDocument()
	        			, "UTF-8", true)));
	        }
	                
	        // Set responsePayload         
	        if(responseMessage != null){
	        	ctx.setResponsePayload(CloudAdapterUtil.truncatePayload(CloudAdapterUtil.getDomAsString(responseMessage.getMessagePayloadAsDocument()
	        			, "UTF-8", true)));
	        }
	}

	
	/**
	 * Converts SourceWSDLMetadata to String for logging purposes
	 */
	private String getSrcWsdlMetadataAsString(final SourceWSDLMetadata svm) {
		StringBuilder sb = new StringBuilder();
		// Returns null for null input; the only caller here passes non-null metadata.
		if (svm != null) {
			sb.append("endpointURL" + " : " + svm.getEndpointURL() + "\n");
			sb.append("portName" + " : " + svm.getPortName() + "\n");
			sb.append("portTypeName" + " : " + svm.getWsdlPortType().toString() + "\n");
			sb.append("soapVersion" + " : " + svm.getSOAPVersion() + "\n");
			sb.append("targetWSDLNS" + " : " + svm.getWsdlTargetNamespace() + "\n");
			return sb.toString();
		}
		
		return null;
	}
}
