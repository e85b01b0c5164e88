package oracle.cloud.connector.impl;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.wsdl.Definition;

import oracle.cloud.adapter.common.EndpointType;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudConnectorException;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.CloudOperation;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.NamespaceManager;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.audit.ActivityStreamContext;

import org.w3c.dom.Node;

public class CloudOperationImpl implements CloudOperation {

    /**
     * The static block runs before the later static field declarations in source order, but it can
     * still read PROPERTY_AGENT_HOME because that is a compile-time constant inlined by the
     * compiler. RUNNING_AS_AGENT has no initializer, so the value set here is kept.
     */
    static
    {
        // Determine whether the running server is on-premise Agent, used in activity stream
        RUNNING_AS_AGENT = (null != System.getProperty(CloudOperationImpl.PROPERTY_AGENT_HOME));
    }

    // When set to true it bypasses the framework to retrieve the name space manager
    // from the invocation context.
    private static final String REQ_BASED_NSMGR_FEATURE_ID = 
            "oic.cloudadapter.sdk.req.based.nsmgr";
    
    private static final String PROPERTY_AGENT_HOME = "cloud.cpi.agent.home";
    
    /**
     * Constructs a CloudOperationImpl instance for the specified invocation context
     * and target endpoint.
     *
     * @param invocationContext
     * @param endpoint
     * @throws CloudInvocationException
     */
    public CloudOperationImpl(CloudInvocationContext invocationContext,
                              Endpoint endpoint) throws CloudInvocationException {
        this.invocationContext = invocationContext;
        this.endpoint = endpoint;
        // Only SOAP endpoints need the target WSDL. The definition is parsed once and cached in
        // the context.
        if (endpoint instanceof SOAPEndpoint  ||
            endpoint instanceof LoggingAwareSOAPEndpoint) {
            parseTargetWSDL();
        }
    }

    /**
     * Parse the WSDL of the target SOAP endpoint and place its WSDL Definition into the invocation context,
     * unless a definition is already present.
     * @throws CloudInvocationException
     */
    private void parseTargetWSDL() throws CloudInvocationException{
        // A definition already in the context is reused. A missing or empty "targetWSDLURL" leaves
        // the context unchanged.
        if (invocationContext.getContextObject("wsdlDefinition") == null){
            String wsdlURL  = 
                (String)invocationContext.getCloudConnectionProperties().get("targetWSDLURL");
            if (wsdlURL != null && !wsdlURL.isEmpty()){
                Definition def = CloudAdapterUtil.parseDefinition(wsdlURL, invocationContext);               
                invocationContext.setContextObject("wsdlDefinition", 
                                                    def);
            }
        }
    }
   
    @Override
    public CloudMessage invoke(CloudMessage message) throws CloudInvocationException {
        CloudMessage responseMessage = null;

        // Check if the session is valid before executing the operation. The session
        // may be valid when it is first used, but may expire over a period of time
        // before it is used in a later request. Also, if any error occurred during
        // session re-establishment, the current session is invalidated, and may
        // need to be re-established before attempting to use in the request for
        // the execution of the operation.
        checkRenewSession();

        // Retrieve, create or extend the NamespaceManager associated with the
        // invocation context thru the message payload
        if (message.getPayloadMessageType() == MessageType.XML) {
            processNamespaces(message);
        }

        EndpointType endpointType = EndpointType.SOAP;
        if (isInstanceOfRestEndpoint(endpoint)) {
            // The request is wrapped before any handler sees it. Handlers and the endpoint receive
            // the RESTCloudMessage, not the caller's message.
            message = new RESTCloudMessage(message);
            endpointType = EndpointType.REST;
        }

        // measuring processing time
        long preProcessingTime = 0;
        long postProcessingTime = 0;
        boolean successful = false;
        String targetService = null;
        int httpStatusCode = 0; // 0 means not set, for non-http cases
        long endpointInvocationStartTime = 0;
        long endpointInvocationEndTime = 0;

        // process the request message thru each of the message handlers
        // in sequence and pass it up to the endpoint.
        if (messageHandlers != null  && !CloudAdapterUtil.isLitmusPlayback(invocationContext)) {
            try {
                preProcessingTime = System.currentTimeMillis();
                
                processRequestMessage(message);
                
            } finally {
                // preProcessingTime first holds a start timestamp and is turned into an elapsed
                // duration here. For example, start 1000 and end 1040 give 40 ms.
                preProcessingTime = System.currentTimeMillis() - preProcessingTime;
            }
        }

        try {

            
            // if in a playback mode then don't invoke endpoint, instead return the playback payload 
            if (CloudAdapterUtil.isLitmusPlayback(invocationContext)) {
                // In playback the endpoint, response handlers and recording are all skipped. The
                // finally block still records activity, with zero endpoint timings and successful
                // false.
                return CloudAdapterUtil.replayRecordedMessage(invocationContext);
            }


            // obtain the response message from the endpoint
            try {
                endpointInvocationStartTime = System.currentTimeMillis();
                responseMessage = endpoint.invoke(message);
                successful = true;
            } finally {
                // Done in finally so the target service and end time are captured even when the
                // endpoint throws. successful stays false in that case.
                targetService = getTargetServiceFromMessage(message);
                endpointInvocationEndTime = System.currentTimeMillis();
            }

            // A null response skips namespace processing, response handlers and recording. The
            // activity stream is still recorded in the finally block.
            if (responseMessage == null) {
                return null;
            }

            // Retrieve, create or extend the NamespaceManager associated with the
            // invocation context thru the message payload
            if (responseMessage.getPayloadMessageType() == MessageType.XML) {
                processNamespaces(responseMessage);
            }

            // process the response message thru each of the message handlers
            // in sequence.
            if (messageHandlers != null) {
                try {
                    postProcessingTime = System.currentTimeMillis();
                    
                    processResponseMessage(responseMessage);
                    
                } finally {
                    // Same start-then-duration pattern as the request side. The value stays 0 when
                    // there are no handlers.
                    postProcessingTime = System.currentTimeMillis() - postProcessingTime;
                }
            }

                            // Runs after the response handlers, so they see the response before it
                            // is wrapped in the operation node. postProcessRestMessage throws
                            // IllegalArgumentException if a REST endpoint returns anything other
                            // than a RESTCloudMessage.
                            if (isInstanceOfRestEndpoint(endpoint)) {
                                postProcessRestMessage(responseMessage);
                            }


            // if the recording is enabled, record converted (REST->SOAP) response payload, but only during non-playback time
            try {
                if (CloudAdapterUtil.isLitmusRecordingEnabled(invocationContext) && 
                    !CloudAdapterUtil.isLitmusPlayback(invocationContext)) {
                    CloudAdapterUtil.recordResponsePayload(invocationContext, responseMessage, endpointType);
                }
            } catch (Exception e) {
                // be conservative about letting this impact regular flow
            }

            return responseMessage;
        } catch (RemoteApplicationException e) {
            // Set the response payload in the diagnostic context
            try {
                DiagnosticContext diagnosticContext = 
                    (DiagnosticContext)invocationContext.getContextObject("diagnosticContext");
                // The payload is captured only if no earlier step already set one. responseMessage
                // is non-null only when the exception came after the endpoint returned.
                if (diagnosticContext != null && responseMessage != null &&
                    diagnosticContext.getResponsePayload() == null) {
                    // log the response payload if logging is enabled.
                    if (responseMessage.getPayloadMessageType() == MessageType.XML) {
                        diagnosticContext.setResponsePayload(CloudAdapterUtil.truncatePayload(CloudAdapterUtil.printXML(responseMessage.getMessagePayloadAsDocument())));
                    } else if (responseMessage.getMessagePayload() instanceof byte[]) {
                        // Non-XML payloads are captured only when they are byte arrays, and are
                        // decoded as UTF-8 before truncation.
                        diagnosticContext.setResponsePayload(CloudAdapterUtil.truncatePayload(new String((byte[])responseMessage.getMessagePayload(), "UTF-8")));
                    }
                }
                
                
            } catch (Exception ignore) {
            } // end setting the response payload in the diagnostic context

            CloudAdapterLoggingService loggingService = invocationContext.getLoggingService();
            if (loggingService != null && e.getErrDetail() != null) {
                loggingService.log(Level.SEVERE, e.getErrDetail());
            }

            // Error handlers get the exception through the context under "runtimeException" and
            // may set "errorCode". A non-blank code then overrides the exception's own code before
            // it is rethrown.
            if (messageHandlers != null && !CloudAdapterUtil.isLitmusPlayback(invocationContext)) {
                // add the received exception to the message context
                invocationContext.setContextObject("runtimeException", e);
                        CloudMessage faultMessage = e.getApplicationMessage();
                        processErrorMessages(faultMessage);

                String errorCode = (String)invocationContext.getContextObject("errorCode");
                if(errorCode!=null && errorCode.trim().length()>0){
                    e.setErrorCode(errorCode); 
                }
            }

            try{
                // if the recording is enabled, record converted (REST->SOAP) response payload, but only during non-playback time
                if (CloudAdapterUtil.isLitmusRecordingEnabled(invocationContext) && 
                    !CloudAdapterUtil.isLitmusPlayback(invocationContext)) {
                    CloudAdapterUtil.recordResponsePayload(invocationContext, e, endpointType);
                }
            } catch (Exception ignore) {
            }

            
            throw e;
        } finally {
            // Runs on every exit path, including playback returns, null responses and exceptions.
            // The status code is read from the request message's properties, not from the
            // response, so endpoints must write it onto the request.
            httpStatusCode = getHttpStatusCode(message);
            recordActivityStream(targetService, responseMessage, preProcessingTime, 
                                 endpointInvocationStartTime, endpointInvocationEndTime,
                                 postProcessingTime, successful, httpStatusCode);
        }
    }

    /**
     * A missing or unparsable "__message_response_status" property yields 0. An unparsable value
     * is logged as a warning.
     */
    private int getHttpStatusCode(CloudMessage message) {
        int httpStatusCode = 0; // 0 means not set, for non-http cases
        if (message != null) {
            Map<String,String> properties = message.getMessageProperties();
            if (properties != null && properties.containsKey("__message_response_status")) {
                String response = properties.get("__message_response_status");
                try {
                    httpStatusCode = Integer.parseInt(response);
                } catch (Exception e) {
                    // invalid number ... don't worry about it ... but log it
                    CloudAdapterLoggingService loggingService = invocationContext != null ? 
                                                                invocationContext.getLoggingService() : null;
                    if (loggingService != null) {
                        loggingService.logWarning("Invalid http status code [" + response + "]");
                    }
                }
            }
        } 
        return httpStatusCode;
    }

    private String getTargetServiceFromMessage(CloudMessage message) {
        if (message != null && message.getMessageProperties() != null && 
            message.getMessageProperties().containsKey("_targetService")) {
            return message.getMessageProperties().get("_targetService");
        }
        
        return "";
    }

    /**
     * A missing or unparsable "_responseLength" property yields -1.
     */
    private long getContentLengthFromMessage(CloudMessage message) {
        long messageLength = -1;
        if (message != null && message.getMessageProperties() != null &&
            message.getMessageProperties().containsKey("_responseLength")) {
            String contentLength = message.getMessageProperties().get("_responseLength");
            try {
                return Long.parseLong(contentLength);
            } catch (Exception e) {
                // invalid number, fall back to -1
            }
        }
        return messageLength;
    }

    private void recordActivityStream(String targetService, CloudMessage responseMessage, 
                                      long preProcessingTime, long endpointInvocationStartTime, 
                                      long endpointInvocationEndTime, long postProcessingTime,
                                      boolean successful, int httpStatusCode) {
        // Activity stream data is not recorded when running as the on-premise agent.
        if (RUNNING_AS_AGENT) {
            return;
        }
        // Activity stream Changes
        ActivityStreamContext activityStreamContext = invocationContext.getActivityStreamContext();
        if (activityStreamContext != null) { 
            activityStreamContext.setProperties((Map<String, String>)invocationContext.getContextObject("endpointProperties"));
            activityStreamContext.setTargetOperation(invocationContext.getTargetOperationName());

            // add instance metadata here
            CloudAdapterLoggingService loggingService = invocationContext.getLoggingService();
            // The instance id stays -1 if the lookup throws anything, including an Error.
            Long instanceId = -1L;
            try {
                instanceId = CloudAdapterUtil.getInstanceId(loggingService);
            } catch (Throwable t) {
                // swallow the throwable here, the instance id stays -1
            }
            
            activityStreamContext.setInstanceId(instanceId);
            activityStreamContext.setInvocationSuccessful(successful);
            activityStreamContext.setTargetService(targetService);
            activityStreamContext.setResponsePayloadSize(getContentLengthFromMessage(responseMessage));
            activityStreamContext.setStatusCode(httpStatusCode);
            //preProcessingTime
            activityStreamContext.setPreProcessingTime(preProcessingTime);
            //endpointInvocationStartTime
            activityStreamContext.setEndpointInvocationStartTime(endpointInvocationStartTime);
            //endpointInvocationEndTime
            activityStreamContext.setEndpointInvocationEndTime(endpointInvocationEndTime);
            //endpointExecutionTime
            activityStreamContext.setEndpointInvocationTime((endpointInvocationEndTime - endpointInvocationStartTime));
            // postProcessingTime
            activityStreamContext.setPostProcessingTime(postProcessingTime);
            // source
            activityStreamContext.setSource(ActivityStreamContext.Source.CLOUD);
        }
    }

    private void postProcessRestMessage(CloudMessage responseMessage) throws CloudInvocationException {
        if (!(responseMessage instanceof RESTCloudMessage)) {
            throw new IllegalArgumentException("REST adapters should send " +
                                               "RESTCloudMessage in the response");
        }

        if (((RESTCloudMessage)responseMessage).isWrapRestResponseWithinOperationNode()) {
            RESTUtil.wrapRestResponseWithinOperationNode((RESTCloudMessage)responseMessage, invocationContext);
        }
    }

    public void setMessageHandlers(List<CloudMessageHandler> messageHandlers) {
        this.messageHandlers = messageHandlers;
    }

    public void setProperties(Map<String, String> properties) {
        // no-op in this implementation
    }

    public CloudApplicationConnection getConnection() {
        // no-op in this implementation
        return null;
    }

    public String getName() {
        // no-op in this implementation
        return null;
    }

    public void setConnection(CloudApplicationConnection connection) throws CloudConnectorException {
        // no-op in this implementation
    }

    public void setName(String operation) {
        // no-op in this implementation
    }

    @Override
    public void setCloudMessageFactory(CloudMessageFactory factory) {
        // no-op in this implementation
    }
    
    private void checkRenewSession() throws CloudInvocationException {
        Session session = invocationContext.getSession();
        if (session != null && !session.isValid()) {
            session.renew();
        }
    }
    /**
     * Each handler is called in list order. A handler returning false stops the chain, so later
     * handlers are skipped.
     */
    private void processRequestMessage(CloudMessage message) throws CloudInvocationException {
        for (CloudMessageHandler messageHandler : messageHandlers) {
            if ( !messageHandler.handleRequestMessage(invocationContext, message) ) {
                break;
            }
        }
    }
    
    private void processResponseMessage(CloudMessage message) throws CloudInvocationException {
        for (CloudMessageHandler messageHandler : messageHandlers) {
            if ( !messageHandler.handleResponseMessage(invocationContext, message) ) {
                break;
            }
        }
    }
    
    private void processErrorMessages(CloudMessage message) throws CloudInvocationException {
        for (CloudMessageHandler messageHandler : messageHandlers) {
            if ( !messageHandler.handleErrorMessage(invocationContext, message) ) {
                break;
            }
        }
    }

    public CloudInvocationContext getCloudInvocationContext() {
        return invocationContext;
    }
    
    /**
     * Normally one NamespaceManager is shared across the context, so prefixes from the request and
     * response accumulate. With the feature flag on, every message gets a fresh manager that
     * replaces the previous one. The payload is an Element or, for an empty message, a Document.
     */
    private void processNamespaces(CloudMessage message) {
        NamespaceManager nsManager = null;
        if (!CommonUtils.isFeatureEnabled(REQ_BASED_NSMGR_FEATURE_ID)){
            nsManager = invocationContext.getNamespaceManager();
            if (nsManager == null) {
                nsManager = new NamespaceManagerImpl();
                invocationContext.setNamespaceManager(nsManager);
            }
        } else {
            nsManager = new NamespaceManagerImpl();
            invocationContext.setNamespaceManager(nsManager);
        }
        nsManager.loadPrefixes((Node)message.getMessagePayload());
    }

    private boolean isInstanceOfRestEndpoint(Endpoint endpoint) {
        if (endpoint instanceof RESTEndpoint ||
            endpoint instanceof LoggingAwareRESTEndpoint) {
            return true;
        } else {
            return false;
        }
    }

    private List<CloudMessageHandler> messageHandlers;
    private static boolean RUNNING_AS_AGENT;
    private CloudInvocationContext invocationContext;
    private Endpoint endpoint;
}
