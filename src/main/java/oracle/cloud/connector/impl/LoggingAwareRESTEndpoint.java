/*
 * Times a REST call on the wrapped endpoint and records request and response details in the
 * DiagnosticContext stored under "diagnosticContext" in the invocation context. On success,
 * details are captured only when that context exists and allows logging. On either exception type,
 * error info is captured, a fault message is written when tracing is enabled, and the exception is
 * rethrown. In every path the finally block writes the response to the activity stream using the
 * start time.
 */
package oracle.cloud.connector.impl;

import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.tip.adapter.api.DiagnosticContext;

public class LoggingAwareRESTEndpoint extends LoggingAwareEndpoint {
	
	public LoggingAwareRESTEndpoint(Endpoint endpoint) {
		super(endpoint);
	}

	@Override
	public CloudMessage invoke(CloudMessage message)
			throws RemoteApplicationException, CloudInvocationException {
		CloudMessage responseMessage = null;
		
		// Start time handed to both the fault writer and the activity-stream writer.
		long t = System.currentTimeMillis();
		try{
			responseMessage = endpoint.invoke(message);
			if (invocationContext.getContextObject("diagnosticContext") != null && ((DiagnosticContext)invocationContext.getContextObject("diagnosticContext")).canLog()) {
				// Collect the DiagnosticContext info for logging success paths
				captureDiagnosticContextInfo(message, responseMessage);
			}
		}catch(RemoteApplicationException e){
			// responseMessage stays null when endpoint.invoke itself threw, so the response
			// payload and headers are skipped then.
			captureErrorInfo(message, responseMessage);
			
			if(invocationContext.getContextObject("diagnosticContext") != null && ((DiagnosticContext)invocationContext.getContextObject("diagnosticContext")).isTracingEnabled()){
				//Write fault message
				CloudAdapterUtil.writeFaultMessageWithHeaders((DiagnosticContext)invocationContext.getContextObject("diagnosticContext"), 
						invocationContext,t,e.getErrorDetail(), null);
			}
			
			// Rethrown unchanged after logging, so callers see the original exception.
			throw e;
		}catch(CloudInvocationException e){
			captureErrorInfo(message, responseMessage);
			if(invocationContext.getContextObject("diagnosticContext") != null && ((DiagnosticContext)invocationContext.getContextObject("diagnosticContext")).isTracingEnabled()){
				//Write fault message
				CloudAdapterUtil.writeFaultMessageWithHeaders((DiagnosticContext)invocationContext.getContextObject("diagnosticContext"), 
						invocationContext,t,e.getMessage(), null);
			}
			throw e;
		}finally{
			// Runs on success and on both failure paths, before any exception leaves the method.
			CloudAdapterUtil.writeRespToActivityStream(invocationContext,t);
		}
		return responseMessage;
	}
	
	
	/**
	 * Capture the error info for logging. The captured info depends on if the flow is a session management flow
	 * (logon / logoff) or not.
	 */
	private void captureErrorInfo(CloudMessage message, CloudMessage responseMessage){		
		// Logon and logoff flows log only the security parameters, and only when the payload is a
		// MultivaluedMap; any other payload logs nothing.
		if(RESTUtil.isSessionManagementFlow(this.invocationContext)){
			if(message.getMessagePayload() instanceof MultivaluedMap){	
				captureSessionDiagnostics((MultivaluedMap<String, Object>)(message.getMessagePayload()));
			}
		}else{
			captureDiagnosticContextInfo(message,responseMessage);
		}
	}
	
	
	
	/**
	 * Add the DiagnosticContext info to the diagnosticContext.
	 */
	protected void captureDiagnosticContextInfo(CloudMessage message, CloudMessage responseMessage){
		// Any exception here is logged and swallowed, so a logging failure does not replace the
		// call's own result or exception. Examples are a ClassCastException when the message is
		// not a RESTCloudMessage, or a NullPointerException when no diagnostic context is stored.
		try{
			DiagnosticContext ctx = 
	        		(DiagnosticContext)invocationContext.getContextObject("diagnosticContext");
			
			ctx.setEndpointType("REST");
	        RESTCloudMessage requestMessage = null;
	        requestMessage = (RESTCloudMessage) message;
	        // Casts the wrapped endpoint to RESTEndpoint; any other endpoint type ends in the
	        // catch below.
	        ctx.setObject("requestCURL", requestMessage.asCurl((RESTEndpoint)endpoint));		
	                
	        addPayloadToDiagnosticContext(message,responseMessage);
	        ctx.setObject("queryParams", requestMessage.getQueryParameters());
	        ctx.setObject("templateParams", requestMessage.getTemplateParameters());	        
	        
	        // Null on error paths where the call failed before returning.
	        if (responseMessage != null) {
	            ctx.setObject("responseHeaders", CloudAdapterUtil.getMessageHeadersAsString(responseMessage.getHeaders()));
	        }
			
		}catch(Exception e){
			CloudAdapterLoggingService logger = invocationContext.getLoggingService();
			logger.logError(e.getLocalizedMessage());
		    logger.logWarning(null, e);			
		}
	}
	
	
	/**
	 * Add the messages payload to the diagnosticContext
	 */
	private void addPayloadToDiagnosticContext(CloudMessage requestMessage, CloudMessage responseMessage){
		DiagnosticContext ctx = 
	        		(DiagnosticContext)invocationContext.getContextObject("diagnosticContext");
		 
		 // Payloads are truncated before they are stored. A non-REST message throws
		 // ClassCastException, which reaches the catch in captureDiagnosticContextInfo.
		 ctx.setRequestPayload(CloudAdapterUtil.truncatePayload(((RESTCloudMessage) requestMessage).getPayload()));
	     if(responseMessage != null){
	      ctx.setResponsePayload(CloudAdapterUtil.truncatePayload(((RESTCloudMessage) responseMessage).getPayload()));
	     }
	}
	
	/**
	 * Add the login security params to the diagnosticContext
	 */
	private void captureSessionDiagnostics(MultivaluedMap<String, Object> securityParams){
		try{
			  DiagnosticContext ctx = 
		        		(DiagnosticContext)invocationContext.getContextObject("diagnosticContext");
			  // Failures, such as a missing diagnostic context, are ignored silently.
			  ctx.setObject("securityParams", securityParams);
		}catch(Exception e){}
	}

}
