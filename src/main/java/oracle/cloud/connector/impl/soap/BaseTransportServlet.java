/*
 * Serves as the shared base for servlets that receive inbound SOAP requests and pass them to an
 * endpoint's message receiver. Each request's endpoint context is looked up from the request and
 * supplies the receiver, work manager, security agent and invocation context. A missing or
 * inactive context ends the request with a 503. A request can pass through security policy
 * enforcement, and then dispatchInboundMessage runs the receiver either on the endpoint's work
 * manager, blocking until it finishes, or on the calling thread. handleException maps failures to
 * an HTTP status, an HTML error page and, in some cases, an error instance, while other helpers
 * capture masked diagnostics, manage tracking context through reflection and clean up per-instance
 * folders.
 */
package oracle.cloud.connector.impl.soap;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkManager;
import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.bind.DatatypeConverter;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.AdapterInspectedRemoteApplicationException;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudRuntimeConstants;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.filter.bodylength.InvalidContentLengthException;
import oracle.cloud.connector.impl.rest.multipart.MultipartConfigurationException;
import oracle.cloud.connector.impl.rest.security.UserAuthorizationUtil;
import oracle.dms.context.ExecutionContext;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.runtime.ActionExecutor;
import oracle.security.jps.util.JpsAuth;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.api.exception.SystemQuiescedException;
import oracle.tip.adapter.api.metrics.AdapterMetrics;
import oracle.tip.adapter.api.metrics.AdapterMetricsAccessor;
import oracle.tip.adapter.api.vfs.FileSystemConfiguration;
import oracle.tip.adapter.api.vfs.VirtualFileSystem;
import oracle.tip.adapter.api.vfs.VirtualFileSystemView;
import oracle.tip.adapter.cloud.AdminExecutor;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.cloud.SuiteUtilInvoker;
import oracle.tip.adapter.fw.MeteringUtil;
import oracle.tip.adapter.fw.common.MetricsDelegate;
import oracle.tip.adapter.fw.security.owsm.AdapterOWSMAgent;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weblogic.protocol.ServerChannel;
import weblogic.servlet.FutureResponseServlet;
import weblogic.servlet.FutureServletResponse;
import weblogic.servlet.internal.ServletRequestImpl;

/**
 * Extends WebLogic's FutureResponseServlet; handleException takes the FutureServletResponse but
 * writes only through the HttpServletResponseWrapper. Per-servlet state is limited to the fields
 * set in init, the two locks and the loggers, and request data travels through parameters, so the
 * methods here do not change instance state per request.
 */
public abstract class BaseTransportServlet extends FutureResponseServlet {
	
	/**
	 * Appended directly after other text in the 503 messages built by getMessageReceiver and
	 * getEndpointContext; its leading space separates it from the text before it.
	 */
	private static final String SERVICE_UNAVAILABLE_ERROR_MSG = " Either the service URL is not yet ready after fresh deployment, OR the flow has been temporarily disabled due to performance problems.";

	/**
	 * Kept from init so subclasses can read servlet settings later; null until init runs.
	 */
	protected ServletConfig _config;

    /**
     * Value of the service-ref init parameter, or null when the servlet configuration does not
     * define that parameter.
     */
    protected String _serviceRef;

    protected ReadWriteLock soap11MsgFactoryRWLock = new ReentrantReadWriteLock();

    protected ReadWriteLock soap12MsgFactoryRWLock = new ReentrantReadWriteLock();
    
    // ICS system role names
    private static String ROLE_ICS_DEVELOPER = "integrationservicedeveloper";
    private static String ROLE_ICS_RUNTIME = "integrationserviceruntime";
    private static String ROLE_SOA_WLS_KERNEL = "authenticated-role";
    
    private static final String TEXT_XML = "text/xml";
    private static final String UTF_8 = "UTF-8";
    private static final String MULTIPART = "multipart";
    
    /**
     * Roles checked by validateRolesOf, in this order. A principal granted any one of them,
     * compared ignoring case, passes the check.
     */
    private static String[] ALL_ROLES = {
        BaseTransportServlet.ROLE_ICS_DEVELOPER,
        BaseTransportServlet.ROLE_ICS_RUNTIME,
        BaseTransportServlet.ROLE_SOA_WLS_KERNEL
    };

    protected Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");
    /**
     * Receives one info entry each time recordMessageLengthIfNotDone records a message size.
     */
    protected Logger _meteringLogger = Logger.getLogger("oracle.soa.adapter.cloud.metering");
    
    /**
     * Read once when the class loads and shared by every subclass, so a changed configuration has
     * no effect on an already loaded class.
     */
    protected static final int MAX_BODY_SIZE = CloudAdapterUtil.getMaximumBodySizeConfigured();
    
    /**
     * Marker written to the activity stream status when a 401 is deliberately not treated as a
     * fault; emitTimeElapsedMetric compares against it to skip the metric. It lies outside the
     * range of HTTP status codes, so it cannot be mistaken for a real status.
     */
    private static final int INVALID_STATUS_CODE = -999;
    
    /**
     * Initialize the Servlet and read the &lt;service-ref&gt; init parameter.
     */
    public void init(ServletConfig config) throws ServletException {
        // Calls the parent first so the container's config is stored before anything here uses it;
        // then records the config and the service-ref parameter in fields that subclasses read
        // later.
        super.init(config);
        
        _soaLogger.fine("+HttpTransportServlet.init");
        	                
        try {
            _soaLogger.fine("+HttpTransportServlet.init: " + config.getServletContext().getContextPath());
            _config = config;

            String refStr = config.getInitParameter("service-ref");
            _soaLogger.fine("+HttpTransportServlet.service-ref = " + refStr);
            _serviceRef = refStr;
            config.getServletContext();

        } catch (Exception e) {
            // Any failure is rethrown as a ServletException, which the servlet container treats as
            // a failed init, so the servlet is not put into service.
            throw new ServletException(e);
        } finally {
            // Runs on both success and failure so the exit trace is always logged.
            _soaLogger.fine("-HttpTransportServlet.init");
        }
    }

    /**
     * Compares the Basic credentials in the Authorization header with the user and credentials
     * stored in the endpoint context. Returns false when either stored value is null, when the
     * header is missing or not Basic, or when the decoded text differs; for user u and credentials
     * p, the header must decode to exactly u:p. Throws the 503 HttpRequestException from
     * getEndpointContext when the context is missing or inactive.
     */
    protected boolean checkBasicAuth(CloudAdapterLoggingService logger, HttpServletRequest request) throws Exception {
    	CloudAdapterEndpointContext endpointContext = getEndpointContext(request);

    	if (endpointContext.getUser() == null || endpointContext.getCredentials() == null) {
            return false;
        }

        String auth = request.getHeader("Authorization");
        String basicCredentials = new StringBuffer(endpointContext.getUser()).append(":").append(endpointContext.getCredentials()).toString();
        // Upper-casing makes the scheme check case-insensitive, so basic and BASIC both pass;
        // substring(6) then drops the six characters of the scheme and its trailing space.
        if (auth != null && auth.toUpperCase().startsWith("BASIC ")) {
            // Get encoded user and password, comes after "BASIC "
            String userpassEncoded = auth.substring(6);

            // Decode it, using any base 64 decoder
            String userpassDecoded = new String(DatatypeConverter.parseBase64Binary(userpassEncoded));

            // The whole decoded string is compared exactly and case-sensitively, so a password
            // that differs in case or has an extra character fails.
            if (basicCredentials.equals(userpassDecoded)) {
                return true;
            }
        }

        return false;
    }
    
    
    /**
     * Convenience form with no listener, so the size is recorded without billing dimensions.
     */
    protected void recordMessageLengthIfNotDone(CloudMessage cloudRequestMessage, String path) {
    	recordMessageLengthIfNotDone(cloudRequestMessage, path, null);
    }
    
    /**
     * Records the message size for metering at most once per message. The message must be
     * non-null, its length property must be above zero and it must not be marked yet. After
     * recording, the message is marked, so a later call for the same message does nothing: a
     * 2048-byte request recorded on entry is not counted again later. Every exception is
     * swallowed, so metering cannot fail the request.
     */
    protected void recordMessageLengthIfNotDone(CloudMessage cloudRequestMessage, String path, OracleMessageListener listener) {
    	try {
    		long messageLength = 0;
    		// The length is read inside the condition, and only when the message is non-null; a
    		// length of zero or below leaves nothing recorded.
    		if (cloudRequestMessage != null &&
    				(messageLength = CloudAdapterUtil.getMessageLength(cloudRequestMessage.getMessageProperties())) > 0) {
    		if (!CloudAdapterUtil.isMessageLengthPropertySet(cloudRequestMessage)) {
    			
    			// if message length of this message is not already set then set it !!!
    			_meteringLogger.info("BaseTransportServlet :: recordMessageLengthIfNotDone called for ["+
    			cloudRequestMessage.getMessageProperties() +"]");
    			
    			// Dimensions come from the listener's metrics accessor; getBillingDimensions
    			// yields null when no accessor is available, and that null is passed on unchanged.
    			Map<String, String> dimensions = ((listener != null) ? getBillingDimensions(listener) : null);
    			
                MeteringUtil.setMessageSizeForTrigger(messageLength, path, dimensions);
                // Marking follows the metering call, so if metering throws, the message stays
                // unmarked and a later call tries again.
                CloudAdapterUtil.setMessageLengthProperty(cloudRequestMessage,messageLength); 
    		}
    	}
    	} catch (Exception ignore) {
    		
    	}
    }
    
    
    /**
     * Runs the endpoint's security agent on an inbound SOAP message and returns the message the
     * agent produced. When no AdapterOWSMAgent is configured, the input is returned unchanged. The
     * subject array is an out-parameter: when it has exactly one slot and the agent reports
     * authenticated principals, the slot receives the agent's Subject, which isUserAuthorized then
     * checks. Any failure inside the agent becomes a 401 HttpRequestException.
     */
    protected SOAPMessage applyOWSMPolicies(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SOAPMessage soapRequestMessage, Subject[] subject, CloudAdapterLoggingService logger) throws Exception {
    	CloudAdapterEndpointContext endpointCtx = getEndpointContext(httpServletRequest);
                    
        _soaLogger.fine(Thread.currentThread().getName() + "BaseTransportServlet.applyOWSMPolicies endptCtx = " + endpointCtx);

        if(endpointCtx.getOWSMInstance() != null && endpointCtx.getOWSMInstance() instanceof AdapterOWSMAgent) {
            AdapterOWSMAgent owsmAgent = (AdapterOWSMAgent)endpointCtx.getOWSMInstance();

            _soaLogger.fine(Thread.currentThread().getName() + "BaseTransportServlet.applyOWSMPolicies owsmAgent = " + owsmAgent);
            
            Object[] owsmResponse = null;
            try {
                owsmResponse = owsmAgent.handleCloudSdkServiceRequest(httpServletRequest, httpServletResponse, soapRequestMessage);  
                _soaLogger.fine(Thread.currentThread().getName() + "BaseTransportServlet.applyOWSMPolicies owsmResponse = " + owsmResponse);

                // A null result means the agent produced no outcome. validateTokenCredentials then
                // always throws and the catch below turns that into a 401, so the array reads
                // below never see null.
                if(owsmResponse == null) {
                	validateTokenCredentials(logger, httpServletRequest);
                }
            } catch (Exception e) {
                // Re-throw the exception as http Request Exception
                throw new HttpRequestException("Security policy enforcement failed: ", e, HttpServletResponse.SC_UNAUTHORIZED);
            }

            // The agent's result array is read by position: 0 is the processed message, 1 the
            // authenticated principal names, 2 the principal set and 3 the Subject.
            SOAPMessage processedSoapRequestMessage = (SOAPMessage)owsmResponse[0];
            String[] authenticatedPrincipals = (String[])owsmResponse[1];
            Set<Principal> principals = (Set<Principal>)owsmResponse[2];
            // isUserAuthorized runs outside the try block, so its 401 reaches the caller as thrown
            // instead of being wrapped again.
            if(authenticatedPrincipals != null && subject != null && subject.length == 1) {
            	subject[0] = (Subject)owsmResponse[3];
            	isUserAuthorized(subject[0]);

            }
            
            soapRequestMessage = processedSoapRequestMessage;
        }
        
        return soapRequestMessage;    	
    }
    
    /**
     * Throws a 401 HttpRequestException when the subject holds no authorized user. It returns
     * normally on internal compute, for a null subject, or when UserAuthorizationUtil accepts the
     * subject. The outcome is signalled only by whether it throws.
     */
    protected void isUserAuthorized(Subject subject) throws HttpRequestException {
    	if (! CommonUtils.isInternalCompute() && subject != null && ! UserAuthorizationUtil.isUserAuthorized(subject)) {
    		// User is not authorized, throw security exception
    		throw new HttpRequestException("None of the authenticated principals are authorized to access this service", 
    				HttpServletResponse.SC_UNAUTHORIZED);
    	}
    }
    
    /**
     * Applies the security agent to an outbound SOAP response, but only when the agent has
     * timestamps in responses enabled; otherwise, or when there is no AdapterOWSMAgent, the
     * response is returned unchanged. The context is read straight from HttpWebAppGenerator,
     * without the missing-or-inactive checks in getEndpointContext. Agent failures become a 401
     * HttpRequestException, and only element 0 of the agent's result is used.
     */
    protected SOAPMessage applyOWSMPoliciesOnResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SOAPMessage soapResponseMessage) throws Exception {
    	CloudAdapterEndpointContext endpointCtx = HttpWebAppGenerator.getEndpointContext(httpServletRequest);

        if(endpointCtx.getOWSMInstance() != null && endpointCtx.getOWSMInstance() instanceof AdapterOWSMAgent) {
            AdapterOWSMAgent owsmAgent = (AdapterOWSMAgent)endpointCtx.getOWSMInstance();
            
            
            if(!owsmAgent.isEnableTimestampInResponse()) {
            	return soapResponseMessage;
            }
            
            Object[] owsmResponse = null;
            try {
                owsmResponse = owsmAgent.handleCloudSdkServiceResponse(httpServletRequest, httpServletResponse, soapResponseMessage);  
                
            } catch (Exception e) {
                // Re-throw the exception as http Request Exception
                throw new HttpRequestException("Security policy enforcement failed: ", e, HttpServletResponse.SC_UNAUTHORIZED);
            }

            SOAPMessage processedSoapResponseMessage = (SOAPMessage)owsmResponse[0];
           
            soapResponseMessage = processedSoapResponseMessage;           
        }
        
        return soapResponseMessage;    	
    }
    
    /**
     * Passes when any principal in the set is granted any role in ALL_ROLES, trying the roles in
     * array order and all principals for each role. With no match it throws a 401
     * HttpRequestException only when the JVM system property cloud.sdk.enforce-roles is true.
     * Otherwise it logs a warning and returns, and the request continues. An empty principal set
     * never matches.
     */
    protected void validateRolesOf(HttpServletRequest httpServletRequest, 
    		Set<Principal> principals, CloudAdapterLoggingService logger) throws Exception {
    	logger.logDebug("Validating roles for " + principals);
    	for (String role: ALL_ROLES) {
    		// check if this role is present in principals
    		for (Principal principal : principals) {
    			// A fresh Subject holding only this principal, so the granted roles looked up
    			// belong to that principal alone.
    			Subject subject = new Subject();
    			subject.getPrincipals().add(principal);  
    			Set<JpsApplicationRole> roles = JpsAuth.getAllGrantedAppRoles(subject, null);
    			for (JpsApplicationRole appRole : roles) {
    				if(appRole.getName().equalsIgnoreCase(role)) {
    					// The first matching role ends the whole check.
    					return;
    				}
    			}
    		}
    	}
        
        // Boolean.getBoolean reads a system property, not an endpoint setting; an unset property
        // counts as false.
        if(Boolean.getBoolean("cloud.sdk.enforce-roles")) {
            throw new HttpRequestException("None of the authenticated principals are authorized to access this service", 
                HttpServletResponse.SC_UNAUTHORIZED);
        }
        logger.logWarning("None of the authenticated principals are authorized to access this service");
               
    }

    /**
     * Hands a request message to the endpoint's SOAP message receiver and returns its reply. When
     * the endpoint has an application context, the receiver runs as a CloudWork on the endpoint's
     * work manager and this thread blocks on a latch until the work ends; otherwise it runs on the
     * current thread. On failure, if the message carries a DiagnosticContext, inbound diagnostics
     * and the request payload are captured once, and then the exception is rethrown.
     */
    public CloudMessage dispatchInboundMessage(HttpServletRequest httpServletRequest, CloudMessage cloudRequestMessage) throws Exception {
    	CloudAdapterEndpointContext endpointCtx = getEndpointContext(httpServletRequest);
                    
        _soaLogger.fine(Thread.currentThread().getName() + "BaseTransportServlet.dispatchInboundMessage endptCtx = " + endpointCtx);
        
        //add property to enable SOA suite tracking 
        if (cloudRequestMessage.getMessageProperties() != null) {
            // Adds the tracking flag to the existing property map, or installs a new map holding
            // only the flag, so each dispatched message carries it.
            cloudRequestMessage.getMessageProperties().put("tracking.propagation.header", "true");
        }
        else {
            Map<String, String> properties = new HashMap<>();
            properties.put("tracking.propagation.header", "true");
            cloudRequestMessage.setProperties(properties);
        }
 
        try {
            if(endpointCtx.getApplicationContext() != null) {
    
                SOAPMessageReceiver messageReceiver = getMessageReceiver(httpServletRequest);
                _soaLogger.fine(Thread.currentThread().getName() + "BaseTransportServlet.dispatchInboundMessage msgReceiver = " + messageReceiver);
    
                WorkManager wm = endpointCtx.getWorkManager();
                
                // Count of one: the single CloudWork counts it down once, in its finally block.
                CountDownLatch workDone = new CountDownLatch(1);
                CloudWork work = new CloudWork(messageReceiver, cloudRequestMessage, workDone);        
                // startWork returns once the work has started, not when it ends, so the latch is
                // what makes this call wait for the reply.
                wm.startWork(work);
                
                // Wait for the work to finish
                workDone.await();
                                
                // After await returns, the latch guarantees that the worker's writes to its
                // response and exception fields are visible here. A stored exception is rethrown
                // on this thread, so callers see the same failure as on the synchronous path. An
                // interrupt during await is caught by the catch block below.
                if (work.getException() != null) {
                    throw work.getException();
                }        
                return work.getResponse();
            
            }
            else {
                // No application context: the receiver runs on the calling thread.
                SOAPMessageReceiver msgReceiver = getMessageReceiver(httpServletRequest);
                return msgReceiver.onMessage(cloudRequestMessage);
            }
        }
        catch (Exception e) {
        	// leverage DiagnosticContext obj from cloudRequestMessage
        	try {
        		// The failure path reuses the message's DiagnosticContext; nothing is captured
        		// when the message has none.
        		DiagnosticContext ctx = cloudRequestMessage.getDiagnosticContext();
        		
        		// capture diagnostics only if they were not logged earlier and the receiver supports logging
        		if (ctx != null && !ctx.isInboundDiagnosticsLogged() && getMessageReceiver(httpServletRequest).canLog()) {
        			// Captures only when diagnostics were not logged before and the receiver can
        			// log; the logged flag set below limits this to once per message. No response
        			// exists on this path, so only the request payload is stored.
        			captureInboundDiagnostics(httpServletRequest,
        					endpointCtx.getCloudInvocationContext(),
        					getMessageReceiver(httpServletRequest).getLogger(), cloudRequestMessage);

        			captureInboundPayload(httpServletRequest,
        					CloudAdapterUtil.createSOAPMessage(cloudRequestMessage),
        					null, // response SOAPMessage is not available in this context.
        					endpointCtx.getCloudInvocationContext(),
        					getMessageReceiver(httpServletRequest).getLogger(), cloudRequestMessage);
        			// Logging comes before the flag is set, so if logging throws, the flag stays
        			// unset.
        			cloudRequestMessage.getDiagnosticContext().logInboundDiagnostics(3);
        			cloudRequestMessage.getDiagnosticContext().setInboundDiagnosticsLogged(true);
        		}

        	}
        	catch (Exception e1) {
           
        		// A failure while capturing is logged through the receiver's logger when it has
        		// one.
        		CloudAdapterLoggingService logger = getMessageReceiver(httpServletRequest).getLogger();
        		if (logger != null) {
        			logger.logError(e1.getLocalizedMessage());
        		}
        	}
        	// Rethrows the original dispatch failure after the diagnostic attempt.
        	throw e;
        }
        
    }
    
    /*
     Tells whether rejected messages are enabled.
     */
    private boolean areRejectedMessagesEnabled(CloudInvocationContext context) {
        // Reads the flag from the invocation context object first and falls back to the operation
        // properties only when the context has none. Boolean.valueOf ignores case and maps null or
        // any other text to false, so TRUE gives true, while yes or a missing value gives false.
        String rejectedMessagesEnabled = (String) context.getContextObject("enableRejectedMessages");
        /* if the flag was not set in the context, get the value from the operation properties.
         if it is not set there either, default to FALSE. */
        if (rejectedMessagesEnabled == null) {
            rejectedMessagesEnabled = (String)context.getCloudOperationProperties().get("enableRejectedMessages");
        }
        return Boolean.valueOf(rejectedMessagesEnabled);
    }
    
    /**
     * Work unit that calls the receiver on a work-manager thread and keeps its reply or failure
     * for the thread waiting in dispatchInboundMessage. Each instance serves one dispatch, and its
     * fields are read only after the latch is released.
     */
    class CloudWork implements Work {
        private  SOAPMessageReceiver _messageReceiver;
        private CloudMessage _cloudRequestMessage;
        private CloudMessage _response;
        
        CloudWork(SOAPMessageReceiver messageReceiver, CloudMessage cloudRequestMessage, CountDownLatch doneSignal) {
            _messageReceiver = messageReceiver;
            _cloudRequestMessage = cloudRequestMessage;
            _doneSignal = doneSignal;
        }
        
        public void run() {
            try {
                _response = _messageReceiver.onMessage(_cloudRequestMessage);
            } catch (Exception e) {
                // The failure is stored rather than thrown, so that it reaches the waiting thread;
                // dispatchInboundMessage rethrows it there.
                _exception = e;
            }
            finally {
                // Counting down in finally releases the waiting thread even when onMessage throws;
                // without it the dispatching request would block forever.
                _doneSignal.countDown(); 
            }
        
        }
        
        public CloudMessage getResponse() {
            return _response;
        }
        
        public Exception getException() {
            return _exception;
        }

        /**
         * The work manager may call release to ask the work to end early; this work ignores that
         * request and runs to completion.
         */
        public void release() { }
        
        /**
         * Stays null on success; it is set only when onMessage throws.
         */
        private Exception _exception = null;
        private CountDownLatch _doneSignal;
    }

    /**
     * Returns the endpoint's SOAP receiver, or throws a 503 HttpRequestException naming the
     * endpoint context id when no receiver is registered. The endpoint lookup can itself throw a
     * 503 for a missing or inactive context.
     */
    protected SOAPMessageReceiver getMessageReceiver(HttpServletRequest httpServletRequest) throws Exception{
        CloudAdapterEndpointContext endpointCtx = getEndpointContext(httpServletRequest);
        SOAPMessageReceiver messageReceiver = endpointCtx.getSOAPMessageReceiver();
        if(messageReceiver == null)
        	
        	// 503: Service Unavailable
        	throw new HttpRequestException("Server unable to handle request " + 
        			HttpWebAppGenerator.getEndpointContextId(httpServletRequest) + SERVICE_UNAVAILABLE_ERROR_MSG, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        
        return messageReceiver;
    }
    

    /**
     * Looks up the endpoint context for the request and rejects the request with a 503
     * HttpRequestException, after a severe log entry, when the context is absent or not activated.
     * Every method here that needs the endpoint context calls this one, except
     * applyOWSMPoliciesOnResponse.
     */
    protected CloudAdapterEndpointContext getEndpointContext(HttpServletRequest httpServletRequest)  throws Exception {
    	
    	CloudAdapterEndpointContext endpointContext = HttpWebAppGenerator.getEndpointContext(httpServletRequest);  
        if(endpointContext == null) {
        	_soaLogger.severe("Server unable to handle request for URI [Request URI:" + httpServletRequest.getRequestURI() + "]. Endpoint context not found.");
        	
        	// 503: Service Unavailable
        	throw new HttpRequestException("Server unable to handle request for URI [" + httpServletRequest.getRequestURI() + "]. "+SERVICE_UNAVAILABLE_ERROR_MSG , 
        			HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }	
        
        if(!endpointContext.isActivated()) {
        	_soaLogger.severe("Server unable to handle request for URI [Request URI:" + httpServletRequest.getRequestURI() + "]. Endpoint context found but it is not active. Proxy-Service could be disabled for the flow. Check monitoring dashboard.");
        	
        	// 503: Service Unavailable
        	throw new HttpRequestException("Server unable to handle request for URI [" + httpServletRequest.getRequestURI() + "]. "+SERVICE_UNAVAILABLE_ERROR_MSG, 
        			HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }  


        return endpointContext;
  }
    
    

    /**
     * return the first child document Element from body, null if not found.
     *
     * @return the first child document Element from body
     */
    protected Node getFirstBodyElement(SOAPBody body) {
        // Skips leading non-element children such as whitespace text or comments: for a body
        // holding a newline followed by <a/>, the text node is passed over and <a/> is returned.
        // Returns null when the body has no element child.
        Node child = body.getFirstChild();

        while (child != null) {
            if (child instanceof Element) {
                break;
            }
            child = child.getNextSibling();
        }

        return child; // Not found in this Body
    }

   
    /**
     * Reads the whole request body as text through the request's reader and closes the reader, so
     * the body cannot be read again afterwards. A null reader yields an empty string. Read errors
     * propagate, while errors on close are ignored.
     */
    public static String getBody(HttpServletRequest request) throws IOException {

        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = request.getReader();
            if (bufferedReader != null) {
                char[] charBuffer = new char[128];
                int bytesRead = -1;
                // Reads up to 128 characters at a time until read returns -1 at the end of the
                // stream; a 300-character body arrives in chunks of 128, 128 and 44.
                while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                    stringBuilder.append(charBuffer, 0, bytesRead);
                }
            } else {
                stringBuilder.append("");
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                }
            }
        }

        return stringBuilder.toString();
    }
    
    /**
     * True only when the WebLogic request behind any wrappers arrived on a server channel that
     * supports TLS. If the original request cannot be found, the request counts as not SSL.
     */
    protected boolean isSSLRequest(HttpServletRequest request) {
        ServletRequestImpl originalRequest = ServletRequestImpl.getOriginalRequest(request);
        if (originalRequest != null) {
          ServerChannel serverChannel = originalRequest.getServerChannel();
          return serverChannel.supportsTLS();
        }
        return false;
      }
    

    /**
     * Always throws; the message says only why. No Authorization header gives Missing Credentials,
     * a header beginning with Bearer (case-sensitive) gives Invalid Authorization Token, and any
     * other header gives Incorrect Credentials. applyOWSMPolicies wraps the exception in a 401.
     */
    private void validateTokenCredentials(CloudAdapterLoggingService logger, HttpServletRequest request) throws Exception {
		String auth = request.getHeader("Authorization");
		if(auth != null) {
			if(auth.startsWith("Bearer")) {
				// token credentials are not validated here
				throw new Exception("Invalid Authorization Token");
			}
	    	throw new Exception("Incorrect Credentials");
	    }
	    throw new Exception("Missing Credentials");
	}
    
    /**
     * Return realm based on request
     * @param request Servlet request
     * @return realm
     * @throws java.lang.Exception 
     */
    protected String getRealm(HttpServletRequest request) throws Exception {
            // The realm is the receiver's context URI with every slash replaced by an underscore,
            // so /a/b becomes _a_b. Throws a 503 through getMessageReceiver when the endpoint or
            // receiver is unavailable.
            SOAPMessageReceiver receiver = getMessageReceiver(request);
            return receiver.getContextURI().replace('/', '_');
    }
    
    /*
     * propagates the parent context if exists 
     */
    protected boolean propagateParentContext(CloudAdapterLoggingService logger, List<MessageHeader> headers, 
    		String headerName) {
    	// looks for the parent context header in MessagePropertyHeaders
    	boolean headerFoundFlag = false;
    	// Searches the header tree depth-first, matching names ignoring case, and restores the
    	// parent context from the first match only. With headers A (children B and C) followed by
    	// D, the order is A, B, C, D, and a match in B stops the search before C and D. Returns
    	// false for a null or empty list or a null name.
    	if (( headers != null && headers.size() > 0 ) && 
    		headerName != null) {
    		for (MessageHeader msgHeader : headers) {
    			if (msgHeader.getHeaderName().equalsIgnoreCase(headerName)) {
        			
    				SuiteUtilInvoker.restoreSuiteParentContextCorrelationProperties((String)msgHeader.getValue());
    				logger.logDebug("[BaseTransportServlet] propagationHeader added");
    				headerFoundFlag = true;
    				break;
    			}
    			if (msgHeader.getChildren() != null) {
    				// A match in a child subtree also ends this level's loop, so at most one
    				// header is restored.
    				headerFoundFlag = propagateParentContext(logger, msgHeader.getChildren(), headerName);
    				if (headerFoundFlag) {
    					break;
    				}
    			}
    		}
    	}
    	return headerFoundFlag;
    }
    /*
     * propagates the parent context if exists 
     */
    protected boolean propagateParentContext(CloudAdapterLoggingService logger, HttpServletRequest request) {
    	// looks for the parent context header in HTTP transport headers
    	boolean propagateFlag = false; 
    	// Returns true when the HTTP header X-Oracle-IntegrationSuite-Parent-Ctx is present and
    	// non-empty, after restoring the parent context from it. A null request or an empty header
    	// leaves the context untouched. The logger must be non-null whenever the request is.
    	if (request != null) {
    		
    		String parentCtxHeaderValue = request.getHeader("X-Oracle-IntegrationSuite-Parent-Ctx");
    		if (parentCtxHeaderValue != null && parentCtxHeaderValue.length() > 0) {
    			SuiteUtilInvoker.restoreSuiteParentContextCorrelationProperties(parentCtxHeaderValue);
    			logger.logDebug("[BaseTransportServlet] propagationHeader added");
				propagateFlag = true;
    		}  
    		else {
    			logger.logDebug("[BaseTransportServlet] propagationHeader not found");
    		} 
    	} 
    	return propagateFlag;
    }
    
    /**
     * Check if the flow is been invoked from OIC Flow
     */

    protected boolean isInvokedByOICFlow(HttpServletRequest request) {

        // Only the exact header value 1 counts; true, yes, a missing header or a null request all
        // give false.
        if (request != null) {

            String oicFlowHeader = request.getHeader("X-Oracle-OIC-Flow");

            _soaLogger.log(Level.FINE, "OIC Flow Header => " + oicFlowHeader);

            return "1".equals(oicFlowHeader);

        }

        return false;

    }
    
    protected void handleException(HttpServletRequest request, FutureServletResponse response,
            HttpServletResponseWrapper responseWrapper, Exception e) throws IOException {
    	// Form for callers without an activity stream; status codes are then set only on the
    	// response.
    	handleException (request, response,
                 responseWrapper, null, e);

    	
    }
    
    protected void handleException(HttpServletRequest request, FutureServletResponse response,
                                   HttpServletResponseWrapper responseWrapper, ActivityStreamContext activityStreamContext, Exception e) throws IOException {
        // if it is PrivilegedActionException, then unwrap
        if (e instanceof PrivilegedActionException && e.getCause() != null) {
            _soaLogger.log(Level.FINE, "Unwrapping the PrivilegedActionException to get the root cause. PrivilegedActionException message : " + e.getMessage());
            e = (Exception)e.getCause();
        }
        // check for the root cause before sending the response message
        Exception ex = null;
        // Branch order matters. A direct InvalidContentLengthException is checked first, then
        // HttpRequestException by its code, then remote application errors, then quiesce or
        // overload, and only then is the cause chain searched for a nested size or multipart
        // error. Each branch sets the status on the response before writing the page, and copies
        // it into the activity stream when one is given.
        if (e instanceof InvalidContentLengthException) {
            responseWrapper.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            if (activityStreamContext != null) {
                activityStreamContext.setStatusCode(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            }
            respondWithPayloadTooLarge413(request, responseWrapper, e);
            // Size rejections found at the top level or inside a 401 raise an error instance; the
            // nested-cause 413 further down does not.
            CloudAdapterUtil.createErrorInstance(request,e,"oic.trigger.error.instance");
        } else if (e instanceof HttpRequestException) {
            HttpRequestException hre = (HttpRequestException)e;
            // A 404 writes the fixed page and raises no error instance.
            if (hre.getErrorCode() == HttpServletResponse.SC_NOT_FOUND) {
                responseWrapper.setStatus(HttpServletResponse.SC_NOT_FOUND);
                if (activityStreamContext != null) {
                    activityStreamContext.setStatusCode(HttpServletResponse.SC_NOT_FOUND);
                }
                respondWithNotFound404(request, responseWrapper);
                // do not signal customer's error handling flows, no cause for concern, user error
            } else if (hre.getErrorCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                // the payload size violation may be wrapped inside the unauthorized exception
                if ((ex = CloudAdapterUtil.findExceptionInHierarchyOrNull(e, InvalidContentLengthException.class)) != null) {
                    responseWrapper.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                    if (activityStreamContext != null) {
                        activityStreamContext.setStatusCode(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                    }
                    respondWithPayloadTooLarge413(request, responseWrapper, ex);
                    CloudAdapterUtil.createErrorInstance(request,e,"oic.trigger.error.instance");
                } else {
                    // process the authentication failed exception
                    responseWrapper.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    if (activityStreamContext != null) {
                        activityStreamContext.setStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                    respondWithNotAutorized401(request, responseWrapper, hre);
                    // Error instances are skipped for a missing Authorization header under the
                    // token-or-JWT policy; in that case ignoreFaultForNonPreemtiveAuthentication
                    // also stores the sentinel status.
                    if (!ignoreFaultForNonPreemtiveAuthentication(request, activityStreamContext)) {
                    	// signal customer's error handling flow
                    	// - modify error message to add action to it
                    	// - add new REJECTED MESSAGE message
                    	String causeErrorMessage = CloudAdapterErrorCode.getLocalizedMessage(CloudAdapterErrorCode.ERR_REJECTED_MSG.getResourceBundle(), CloudAdapterErrorCode.ERR_REJECTED_MSG.getMessageId(), new String[]{}); 
                        String actionErrorMessage = CloudAdapterErrorCode.getLocalizedMessage(CloudAdapterErrorCode.ERR_OWSM_AUTHENTICATION_ACTION_MSG.getResourceBundle(), CloudAdapterErrorCode.ERR_OWSM_AUTHENTICATION_ACTION_MSG.getMessageId(), new String[]{});
                    	// The rejection text and action text are attached to the original
                    	// exception; when the HttpRequestException carries error detail, a
                    	// CloudInvocationException built from that detail alone becomes the error
                    	// instance's exception instead.
                    	Exception exp = CloudAdapterUtil.modifyErrorMessageToAddActions(e, causeErrorMessage, actionErrorMessage, CloudAdapterErrorCode.ERR_OWSM_AUTHENTICATION_ACTION_MSG.getErrorCode());
                    	if (hre.getErrorDetail() != null) { // Override exception if details are provided.
                    		exp = new CloudInvocationException(hre.getErrorDetail());
                    	}
                    	CloudAdapterUtil.createErrorInstance(request,exp,"oic.trigger.error.instance");
                    }
                }
            } else if (hre.getErrorCode() == HttpServletResponse.SC_SERVICE_UNAVAILABLE){
            	 // 503 responses, such as those from getEndpointContext or getMessageReceiver, are
            	 // logged only at FINE and raise no error instance.
            	 _soaLogger.log(Level.FINE, e.toString());
            	 responseWrapper.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            	 if (activityStreamContext != null) {
            		 activityStreamContext.setStatusCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            	 }
            	 respondWithInternalServerError503(request, responseWrapper, e);
          
            } 
            else {
                // Internal Server Error exception
                responseWrapper.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // Any other HttpRequestException code becomes a 500 without an error instance.
                if (activityStreamContext != null) {
                    activityStreamContext.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                respondWithInternalServerError500(request, responseWrapper, e);
            }
        } else if (e instanceof AdapterInspectedRemoteApplicationException ) {
            responseWrapper.setContentType(TEXT_XML);
            responseWrapper.setCharacterEncoding(UTF_8);
            // The exception's error code must be a numeric HTTP status: a code of 502 is sent as
            // status 502 with the exception message as an XML body, and no error instance is
            // raised.
            int status = Integer.parseInt(((AdapterInspectedRemoteApplicationException)e).getErrorCode());            
            responseWrapper.setStatus(status);
            if (activityStreamContext != null) {
                activityStreamContext.setStatusCode(status);
            }
            responseWrapper.getWriter().write(e.getMessage());
            // do not signal customer's error handling flows, no cause for concern, user error
           
        } else if (e instanceof SystemQuiescedException || (e.getCause() != null && e.getCause() instanceof SystemQuiescedException)
        		|| ( e.getMessage() != null && e.getMessage().contains("Engine dispatcher Overloaded"))) { 
                // Matches a quiesced system directly or one level down in the cause chain, or any
                // message containing Engine dispatcher Overloaded; all of these map to 503.
                _soaLogger.log(Level.FINE, e.getMessage());   
                responseWrapper.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                if (activityStreamContext != null) {
                    activityStreamContext.setStatusCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                }
                respondWithInternalServerError503(request, responseWrapper, e);
                // do not signal customer's error handling flows, no cause for concern, user error
    
        } 
        else if ((ex = CloudAdapterUtil.findExceptionInHierarchyOrNull(e, InvalidContentLengthException.class)) != null ) {
            responseWrapper.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            if (activityStreamContext != null) {
                activityStreamContext.setStatusCode(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            }
            respondWithPayloadTooLarge413(request, responseWrapper, ex);        
            
            // do not signal customer's error handling flows, no cause for concern, user error
        }
        else if ((ex = CloudAdapterUtil.findExceptionInHierarchyOrNull(e, MultipartConfigurationException.class)) != null) {
        	// A multipart configuration error anywhere in the cause chain becomes a 400, with the
        	// inner exception's message on the page.
        	responseWrapper.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	if (activityStreamContext != null) {
        		activityStreamContext.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);
        	}
        	respondWithBadRequest(request, responseWrapper, ex);
        	
        	// do not signal customer's error handling flows, no cause for concern, user error
        }
        else {
            
            // Runtime server error exception
            responseWrapper.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Everything else becomes a 500; this is the only catch-all branch that raises an
            // error instance.
            if (activityStreamContext != null) {
                activityStreamContext.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            respondWithInternalServerError500(request, responseWrapper, e);
            
            // signal customer's error handling flow
            CloudAdapterUtil.createErrorInstance(request,e,"oic.trigger.error.instance");
        }
    }
    
    
    /**
     * Returns true, so that no error instance is raised, only when the request has no
     * Authorization header, the endpoint and invocation contexts exist, and the connection
     * property security equals the token-or-JWT policy name; it then also stores the sentinel
     * status so the elapsed-time metric is skipped. Any exception, including a 503 from
     * getEndpointContext, gives false.
     */
    private boolean  ignoreFaultForNonPreemtiveAuthentication(HttpServletRequest request, ActivityStreamContext activityStreamContext) {
    	// a request without Authorization header under the token-or-JWT policy is not treated as a fault
    	try {
    		CloudAdapterEndpointContext endpointCtx = getEndpointContext(request); 
    		String authorization = request.getHeader("Authorization");
    		CloudInvocationContext ctx = null;
    		if (! CommonUtils.isNull(authorization)  || 
    				endpointCtx == null || 
    				((ctx = endpointCtx.getCloudInvocationContext()) == null)) {    			
    			// Any Authorization header, or a missing endpoint or invocation context, means the
    			// 401 is treated as a real fault.
    			return false;
    		} else {
    			Map connectionProperties = ctx.getCloudConnectionProperties(); 
    			Object security;
    			if (connectionProperties == null ||
    					!((security = connectionProperties.get("security")) instanceof String) ||
    					! "ics/wss_http_token_or_jwt_token_service_policy".equals(security)) {
    				// The security property must be a String equal to the policy name exactly; a
    				// non-String value or a different policy keeps the fault.
    				return false;
    			} else {    		
    				if (activityStreamContext != null) {
    					activityStreamContext.setStatusCode(INVALID_STATUS_CODE);
    				}
    				return true;
    			}
    		}
    	}
    	catch (Exception e) {
    		return false;
    	}
    	
    }

    /**
     * Writes the request summary and then the masked header list to the debug log, in that order.
     */
    protected static void printRequest(CloudAdapterLoggingService logger, HttpServletRequest req) {
        logger.logDebug(getRequestDetailsAsString(req));
        printHeaders(logger, req);
    }

	private static void printHeaders(CloudAdapterLoggingService logger, HttpServletRequest httpServletRequest) {
		logger.logDebug("HTTP Request Headers :");
		logger.logDebug(getHeadersAsString(httpServletRequest, null));
	}

    protected static String getRequestDetailsAsString(HttpServletRequest req) {
    	
    	  // One name:value line per request attribute; attributes the request lacks appear as
    	  // null, as in Query string:null for a request without a query string.
    	  return "HttpTransportServlet Request\n" +
          "Request method:" + req.getMethod() + "\n" +
          "Request URI:" + req.getRequestURI() + "\n" +
          "Request URL:" + req.getRequestURL().toString() + "\n" +
          "Request protocol:" + req.getProtocol() + "\n" +
          "Servlet path:" + req.getServletPath() + "\n" +
          "Path info:" + req.getPathInfo() + "\n" +
          "Path translated:" + req.getPathTranslated() + "\n" +
          "Query string:" + req.getQueryString() + "\n" +
          "Content length:" + req.getContentLength() + "\n" +
          "Content type:" + req.getContentType() + "\n" +
          "Server name:" + req.getServerName() + "\n" +
          "Server port:" + req.getServerPort() + "\n" +
          "Remote user:" + req.getRemoteUser() + "\n" +
          "Remote address:" + req.getRemoteAddr() + "\n" +
          "Remote host:" + req.getRemoteHost() + "\n" +
          "Scheme:" + req.getScheme() + "\n" +
          "ServletContextName:" + req.getServletContext().getServletContextName() + "\n" +
          "InitParam: \'" + HttpWebAppGenerator.getEndpointContextId(req) + "\'\n" +
          "Authorization scheme:" + req.getAuthType() + "\n";
    }
    
   
	/**
	 * Builds one line per header as name : value, prefixed by the delimiter and a space when a
	 * delimiter is given, so with the delimiter > a Host header becomes > Host : value. A repeated
	 * header shows only its first value, because getHeader returns the first one.
	 */
	protected static String getHeadersAsString(HttpServletRequest httpServletRequest, String delimiter) {
		StringBuffer sb = new StringBuffer();
		Enumeration<String> requestHeaders = httpServletRequest.getHeaderNames();
		if (requestHeaders != null) {
		    while (requestHeaders.hasMoreElements()) {
		        String headerName = requestHeaders.nextElement();
		        boolean isSensitiveHeader = CloudAdapterUtil.isSensitiveRequestHeader(headerName);
		        String headerVal = null;
		        // Headers that CloudAdapterUtil flags as sensitive, plus Authorization and
		        // password in any letter case, show ten asterisks instead of their value.
		        if (isSensitiveHeader || 
		        		headerName.equalsIgnoreCase("Authorization") || 
		        		headerName.equalsIgnoreCase("password")) {				// If the header name is Authorization , '*' are to be used as masking string.
		        	headerVal = "**********";
		        } else if (!isSensitiveHeader) {
		        	headerVal = httpServletRequest.getHeader(headerName);
		        }
		        if (delimiter != null) {
		        	sb.append(delimiter + " " + headerName + " : " + headerVal + "\n");
		        } else {
		        	sb.append(headerName + " : " + headerVal + "\n");	
		        }
		    }
		}
		return sb.toString();
	}

    /**
     * Writes the 413 HTML page as UTF-8 text, with the reason's message escaped so that characters
     * such as < in it cannot change the markup. The status is not set here; handleException sets
     * 413 before calling this.
     */
    protected void respondWithPayloadTooLarge413(HttpServletRequest request, HttpServletResponseWrapper responseWrapper, Exception reason) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Error 413--Payload Too Large</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        sb.append("<FONT FACE=Helvetica><BR CLEAR=all>\n");
        sb.append("<TABLE border=0 cellspacing=5><TR><TD><BR CLEAR=all>\n");
        sb.append("<FONT FACE=\"Helvetica\" COLOR=\"black\" SIZE=\"3\"><H2>Error 413--Payload Too Large</H2>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("<TABLE border=0 width=100% cellpadding=10><TR><TD VALIGN=top WIDTH=100% ");
        sb.append("BGCOLOR=white><FONT FACE=\"Courier New\"><FONT FACE=\"Helvetica\" SIZE=\"3\">");
        sb.append("<H3>From RFC 2068 <i>Hypertext Transfer Protocol -- HTTP/1.1</i>:</H3>\n");
        sb.append("</FONT><FONT FACE=\"Helvetica\" SIZE=\"3\"><H4>10.4.2 413 Payload Too Large</H4>\n");
        sb.append("</FONT><P><FONT FACE=\"Courier New\">OIC is unable to process this request as the incoming payload is larger than the server is willing or able to process.</P><P>\n");
        sb.append("<b>Error: " + escapeHtml(reason.getLocalizedMessage()) + "</b>");
        sb.append("\n</FONT></P>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");

        // Content type and encoding are set before getWriter, because a servlet writer's encoding
        // is fixed once the writer is obtained.
        responseWrapper.setContentType("text/html");
        responseWrapper.setCharacterEncoding("utf-8");
        responseWrapper.getWriter().write(sb.toString());
    }
    
	/**
	 * Gives the message a fresh DiagnosticContext and replaces any existing one. The capture
	 * methods, and the diagnostics step in dispatchInboundMessage's failure path, do nothing
	 * without a context, so this must run first.
	 */
	public void initInboundDiagnostics(CloudMessage requestMessage){
	 	 DiagnosticContext ctx = new DiagnosticContext();
		 requestMessage.setDiagnosticContext(ctx);	    
	}
	
	/**
	 * Fills the message's DiagnosticContext with the connection and operation properties from the
	 * invocation context, the masked header list and the request summary. It does nothing when the
	 * message has no context. Exceptions are logged, when a logger is given, rather than thrown.
	 */
	public void captureInboundDiagnostics(HttpServletRequest request, 
			CloudInvocationContext cic, CloudAdapterLoggingService logger, CloudMessage requestMessage) {
		try {
			DiagnosticContext ctx = requestMessage.getDiagnosticContext(); 
			if (ctx != null) {
				ctx.setConnectionProperties(cic.getCloudConnectionProperties());
				ctx.setOperationProperties(cic.getCloudOperationProperties());
				ctx.setObject("inboundHttpHeaders", getHeadersAsString(request, null));
				ctx.setObject("inboundHttpRequestDetails", getRequestDetailsAsString(request));
			}
		}
		catch (Exception e) {
			if (logger != null) {
				logger.logError(e.getLocalizedMessage());
				logger.logWarning(null, e);
			}
		}

	}
	
	
	/**
	 * Stores the request text built by getAsSoapEnvelope, truncated and then with sessionid
	 * elements masked. When a response is given, it is stored truncated but not masked. Exceptions
	 * are logged rather than thrown.
	 */
	public void captureInboundPayload(HttpServletRequest httpServletRequest, SOAPMessage soapMessage, SOAPMessage soapResponseMessage, CloudInvocationContext cic, 
			CloudAdapterLoggingService logger, CloudMessage requestMessage) {
		
		try {
			String elementToMask = "sessionid";
			DiagnosticContext ctx = requestMessage.getDiagnosticContext(); 

			if (ctx != null) {
				// Truncation happens before masking, so masking works on the shortened text.
				ctx.setInboundRequestPayload(CloudAdapterUtil.maskXmlElement(elementToMask, 
						 CloudAdapterUtil.truncatePayload(getAsSoapEnvelope(httpServletRequest, soapMessage, cic)), logger));
				if (soapResponseMessage != null) {
					ctx.setInboundResponsePayload(CloudAdapterUtil.truncatePayload(
							CloudAdapterUtil.printXML(CloudAdapterUtil.convertSOAPMessageToDocument(soapResponseMessage))));
				}
			}
		}	
		catch (Exception e) {
			if (logger != null) {
				logger.logError(e.getLocalizedMessage());
				logger.logWarning(null, e);
			}
		}
	}
	
    /**
     * Builds a text dump of the request: a POST line with the URL and protocol, the Content-Type,
     * a SOAPAction taken from the operationPath operation property, all headers with sensitive
     * values masked, and finally the SOAP envelope XML. Masking edits the SOAP header of the
     * message passed in, so after this call that message holds asterisks in place of the matched
     * values.
     */
    protected String getAsSoapEnvelope(HttpServletRequest httpServletRequest, SOAPMessage soapMessage, CloudInvocationContext cic) throws Exception {
    	// Format: request line, Content-Type, SOAPAction, HTTP headers, then the SOAP envelope XML
    	
    	StringBuilder sb = new StringBuilder(); 
    	String httpHeaders = getHeadersAsString(httpServletRequest, null);
    	sb.append("POST " + httpServletRequest.getRequestURL().toString() + httpServletRequest.getProtocol() + " \n");
    	sb.append("Content-Type : " + httpServletRequest.getContentType() + "\n");
    	sb.append("SOAPAction : " + (String) cic.getCloudOperationProperties().get("operationPath") + "\n");
    	if (httpHeaders != null) {
    		sb.append(httpHeaders);
    	}
    	
    	// masking before capturing.
    	// Password node within the header can contain Password , password or Nounce or sessionId.
    	SOAPHeader sHeader = soapMessage.getSOAPHeader();
		// getElementsByTagName matches each name exactly and case-sensitively, which is why
		// Password and password need separate lookups.
		NodeList nList = sHeader.getElementsByTagName("Password");
		maskSecurityHeaderValues(nList);
		nList = sHeader.getElementsByTagName("password");
		maskSecurityHeaderValues(nList);
		nList = sHeader.getElementsByTagName("Nounce");
		maskSecurityHeaderValues(nList);
		nList = sHeader.getElementsByTagName("sessionId");
		maskSecurityHeaderValues(nList);
		
		// The envelope is printed after masking, so the matched values appear masked in the dump.
		sb.append(CloudAdapterUtil.printXML(CloudAdapterUtil.convertSOAPMessageToDocument(soapMessage)));
    	return sb.toString();
    }
    
    /**
     * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. Null passes through unchanged, and the error pages then print it as null.
     */
    private static String escapeHtml(String text) {
    	if (text == null) {
    		return null;
    	}
    	StringBuilder out = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    			case '&': out.append("&amp;"); break;
    			case '<': out.append("&lt;"); break;
    			case '>': out.append("&gt;"); break;
    			case '"': out.append("&quot;"); break;
    			case '\'': out.append("&#39;"); break;
    			default: out.append(c);
    		}
    	}
    	return out.toString();
    }
    
    /**
     * Replaces the first child of each matched element, normally its text node, with ten
     * asterisks. An element with no children is left alone, and deeper descendants are not
     * touched.
     */
    private void maskSecurityHeaderValues(NodeList nList) {
    	for (int i = 0; i < nList.getLength(); i++) {
    		// mask the value node of each matching element
    		Node valueNode = nList.item(i).getChildNodes().item(0);
    		if (valueNode != null) {
    			valueNode.setNodeValue("**********");
    		}
	    }
    }
    
    
    

    /**
     * Writes the 401 HTML page with the reason's escaped message; the caller sets the status
     * beforehand.
     */
    protected void respondWithNotAutorized401(HttpServletRequest request, HttpServletResponseWrapper responseWrapper, Exception reason) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Error 401--Unauthorized</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        sb.append("<FONT FACE=Helvetica><BR CLEAR=all>\n");
        sb.append("<TABLE border=0 cellspacing=5><TR><TD><BR CLEAR=all>\n");
        sb.append("<FONT FACE=\"Helvetica\" COLOR=\"black\" SIZE=\"3\"><H2>Error 401--Unauthorized</H2>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("<TABLE border=0 width=100% cellpadding=10><TR><TD VALIGN=top WIDTH=100% ");
        sb.append("BGCOLOR=white><FONT FACE=\"Courier New\"><FONT FACE=\"Helvetica\" SIZE=\"3\">");
        sb.append("<H3>From RFC 2068 <i>Hypertext Transfer Protocol -- HTTP/1.1</i>:</H3>\n");
        sb.append("</FONT><FONT FACE=\"Helvetica\" SIZE=\"3\"><H4>10.4.2 401 Unauthorized</H4>\n");
        sb.append("</FONT><P><FONT FACE=\"Courier New\">The request requires user authentication and authorization.</p><p>\n");
        sb.append("<b>Error: " + escapeHtml(reason.getLocalizedMessage()) + "</b>");
        sb.append("\n</FONT></P>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");

        responseWrapper.setContentType("text/html");
        responseWrapper.setCharacterEncoding("utf-8");
        responseWrapper.getWriter().write(sb.toString());
    }


    /**
     * Writes the fixed 404 page; unlike the other error pages, it shows no exception message.
     */
    protected void respondWithNotFound404(HttpServletRequest request, HttpServletResponseWrapper responseWrapper) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Error 404--Not Found</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        sb.append("<FONT FACE=Helvetica><BR CLEAR=all>\n");
        sb.append("<TABLE border=0 cellspacing=5><TR><TD><BR CLEAR=all>\n");
        sb.append("<FONT FACE=\"Helvetica\" COLOR=\"black\" SIZE=\"3\"><H2>Error 404--Not Found</H2>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("<TABLE border=0 width=100% cellpadding=10><TR><TD VALIGN=top WIDTH=100% ");
        sb.append("BGCOLOR=white><FONT FACE=\"Courier New\"><FONT FACE=\"Helvetica\" SIZE=\"3\">");
        sb.append("<H3>From RFC 2068 <i>Hypertext Transfer Protocol -- HTTP/1.1</i>:</H3>\n");
        sb.append("</FONT><FONT FACE=\"Helvetica\" SIZE=\"3\"><H4>10.4.5 404 Not Found</H4>\n");
        sb.append("</FONT><P><FONT FACE=\"Courier New\">The server has not found anything matching the Request-URI. ");
        sb.append("No indication is given of whether the condition is temporary or permanent.</p><p>");
        sb.append("If the server does not wish to make this information available to the client, the status code 403 ");
        sb.append("(Forbidden) can be used instead. The 410 (Gone) status code SHOULD be used if the server knows, ");
        sb.append("through some internally configurable mechanism, that an old resource is permanently unavailable ");
        sb.append("and has no forwarding address.</FONT></P>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");

        responseWrapper.setContentType("text/html");
        responseWrapper.setCharacterEncoding("utf-8");
        responseWrapper.getWriter().write(sb.toString());
    }

    /**
     * Writes the 503 HTML page with the reason's escaped message, for both endpoint-unavailable
     * and quiesce or overload failures.
     */
    protected void respondWithInternalServerError503(HttpServletRequest request, HttpServletResponseWrapper responseWrapper, Exception reason) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Error 503--Service Unavailable</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        sb.append("<FONT FACE=Helvetica><BR CLEAR=all>\n");
        sb.append("<TABLE border=0 cellspacing=5><TR><TD><BR CLEAR=all>\n");
        sb.append("<FONT FACE=\"Helvetica\" COLOR=\"black\" SIZE=\"3\"><H2>Error 503--Service Unavailable</H2>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("<TABLE border=0 width=100% cellpadding=10><TR><TD VALIGN=top WIDTH=100% ");
        sb.append("BGCOLOR=white><FONT FACE=\"Courier New\"><FONT FACE=\"Helvetica\" SIZE=\"3\">");
        sb.append("<H3>From RFC 2068 <i>Hypertext Transfer Protocol -- HTTP/1.1</i>:</H3>\n");
        sb.append("</FONT><FONT FACE=\"Helvetica\" SIZE=\"3\"><H4>503 Service Unavailable</H4>\n");
        sb.append("</FONT><P><FONT FACE=\"Courier New\">The server encountered an unexpected condition which prevented it from fulfilling the request.</p><p>\n");
        sb.append("<b>" + escapeHtml(reason.getLocalizedMessage()) + "</b>");
        sb.append("\n</FONT></P>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");

        responseWrapper.setContentType("text/html");
        responseWrapper.setCharacterEncoding("utf-8");
        responseWrapper.getWriter().write(sb.toString());
    }
    
    /**
     * Writes the 400 page that handleException uses for multipart configuration errors, showing
     * the inner exception's escaped message.
     */
    protected void respondWithBadRequest(HttpServletRequest request, HttpServletResponseWrapper responseWrapper, Exception reason) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Error 400--Bad Request</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        sb.append("<FONT FACE=Helvetica><BR CLEAR=all>\n");
        sb.append("<TABLE border=0 cellspacing=5><TR><TD><BR CLEAR=all>\n");
        sb.append("<FONT FACE=\"Helvetica\" COLOR=\"black\" SIZE=\"3\"><H2>Error 400--Bad Request</H2>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("<TABLE border=0 width=100% cellpadding=10><TR><TD VALIGN=top WIDTH=100% ");
        sb.append("BGCOLOR=white><FONT FACE=\"Courier New\"><FONT FACE=\"Helvetica\" SIZE=\"3\">");
        sb.append("<H3>From RFC 2068 <i>Hypertext Transfer Protocol -- HTTP/1.1</i>:</H3>\n");
        sb.append("</FONT><FONT FACE=\"Helvetica\" SIZE=\"3\"><H4>400 Bad Request</H4>\n");
        sb.append("</FONT><P><FONT FACE=\"Courier New\">The request could not be understood by the server due to incorrect syntax.</p><p>\n");
        sb.append("<b>" + escapeHtml(reason.getLocalizedMessage()) + "</b>");
        sb.append("\n</FONT></P>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");

        responseWrapper.setContentType("text/html");
        responseWrapper.setCharacterEncoding("utf-8");
        responseWrapper.getWriter().write(sb.toString());
    }

    /**
     * Writes the 500 HTML page with the reason's escaped message; it is used for unmatched
     * failures and for HttpRequestException codes without their own branch.
     */
    protected void respondWithInternalServerError500(HttpServletRequest request, HttpServletResponseWrapper responseWrapper, Exception reason) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Error 500--Internal Server Error</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        sb.append("<FONT FACE=Helvetica><BR CLEAR=all>\n");
        sb.append("<TABLE border=0 cellspacing=5><TR><TD><BR CLEAR=all>\n");
        sb.append("<FONT FACE=\"Helvetica\" COLOR=\"black\" SIZE=\"3\"><H2>Error 500--Internal Server Error</H2>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("<TABLE border=0 width=100% cellpadding=10><TR><TD VALIGN=top WIDTH=100% ");
        sb.append("BGCOLOR=white><FONT FACE=\"Courier New\"><FONT FACE=\"Helvetica\" SIZE=\"3\">");
        sb.append("<H3>From RFC 2068 <i>Hypertext Transfer Protocol -- HTTP/1.1</i>:</H3>\n");
        sb.append("</FONT><FONT FACE=\"Helvetica\" SIZE=\"3\"><H4>10.5.1 500 Internal Server Error</H4>\n");
        sb.append("</FONT><P><FONT FACE=\"Courier New\">The server encountered an unexpected condition which prevented it from fulfilling the request.</p><p>\n");
        sb.append("<b>" + escapeHtml(reason.getLocalizedMessage()) + "</b>");
        sb.append("\n</FONT></P>\n");
        sb.append("</FONT></TD></TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");

        responseWrapper.setContentType("text/html");
        responseWrapper.setCharacterEncoding("utf-8");
        responseWrapper.getWriter().write(sb.toString());
    }

    /**
     * Copies every request header into the cloud message. Each name is matched against the
     * standard header list first and then the custom list, and the name returned by the match is
     * used; without a match the raw HTTP name is kept. Only the first value of a repeated header
     * is copied, and a null value becomes an empty string.
     */
    public void addRequestHTTPHeadersToCloudMessage(
            HttpServletRequest httpServletRequest, CloudMessage cloudRequestMessage, List standardHeaders, List customHeaders) {
        Enumeration headerNames = httpServletRequest.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = (String) headerNames.nextElement();
                String msgHeaderName = CloudAdapterUtil.verifyHeaderNameToAddToWrapper(standardHeaders, headerName);
                if (msgHeaderName == null) {
                	msgHeaderName = CloudAdapterUtil.verifyHeaderNameToAddToWrapper(customHeaders, headerName);
                }
                String headerVal = httpServletRequest.getHeader(headerName);
                if (headerVal == null) {
                	headerVal = "";
                }
                if (msgHeaderName != null) {
                    cloudRequestMessage.addMessageHeader(CloudAdapterUtil.buildHeader(msgHeaderName, headerVal));
                } else {
                    cloudRequestMessage.addMessageHeader(CloudAdapterUtil.buildHeader(headerName, headerVal));
                }
            }
        }
    }
    
    /**
     * Treats a request as streaming only when its content type, after trimming, starts with
     * multipart in lower case: multipart/form-data qualifies, while Multipart/form-data or a
     * missing content type does not.
     */
    protected boolean isStreamingContent(HttpServletRequest request) {
    	String contentType = request.getContentType();
    	// currently the implementation is limited to checking for multipart media type
    	if (contentType != null && contentType.trim().startsWith(MULTIPART)) {
    		_soaLogger.fine("Inside isStreamingContent, media-type is multipart, SDK will  not enforce Content-Length check");
    		return true;
    	}
    	return false;
    }
    
    /**
     * True only when the Transfer-Encoding header equals chunked exactly; a different letter case
     * or a list such as gzip, chunked gives false.
     */
    protected boolean isChunkedTransfer(HttpServletRequest request) {
    	String transferEncoding = request.getHeader("Transfer-Encoding");
    	return ("chunked".equals(transferEncoding));
    }
    
    // using reflection API 
    public boolean establishInstanceId(CloudAdapterLoggingService logger) {
    	// Calls the static initializeICSContext(true) of the tracking context manager through
    	// reflection, so that class is needed only at run time. Returns true only when the call
    	// completes. A missing class or method, an access failure, or an exception thrown by the
    	// method is logged and yields false.
    	boolean successful = false;
    	try {
    		Class<?> dmsManagerClass =  Class.forName("oracle.soa.tracking.business.context.DMSExecutionContextManager");
    		Method initializeICSContextPartiallyMethod =  dmsManagerClass.getDeclaredMethod("initializeICSContext", boolean.class);
    		// For a static method the receiver argument is ignored, so passing the Class object
    		// does not affect the call.
    		initializeICSContextPartiallyMethod.invoke(dmsManagerClass,true);
    		successful = true;
    	} 
    	catch(ClassNotFoundException e) {
    		logger.logError("Class oracle.soa.tracking.business.context.DMSExecutionContextManager is not found.", e);
    	} 
    	catch(NoSuchMethodException e) {
    		logger.logError("Method initializeICSContextPartially() is not found in class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
    	} 
    	catch(SecurityException e) {
    		logger.logError("Security exception while getting declared method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
    	} 
    	catch(IllegalAccessException e) {
    		logger.logError("Exception while invoking initializeICSContextPartially() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
    	} 
    	catch(IllegalArgumentException e) {
    		logger.logError("Exception while invoking initializeICSContextPartially() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
    	} 
    	catch (InvocationTargetException e) {
    		logger.logError("Exception while invoking initializeICSContextPartially() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
    	}
    	return successful;
    }
    
    
    protected void unsetExecutionContext() {
    	
	    // Deactivates the thread's execution context only when it is active; an inactive context
	    // is left as it is.
	    ExecutionContext executionContext = ExecutionContext.get();
	    if (executionContext.isActive()) {
	    	ExecutionContext.deactivateContext();
	    }
    }
    
    protected void unsetAllFromDMSContext(CloudAdapterLoggingService logger) {
	    // Calls the static unsetAll of the same tracking context manager through reflection; each
	    // reflective failure is logged and the method returns normally.
	    try { 
	    	// using reflection to remove coupling
	    	Class<?> dmsManagerClass =  Class.forName("oracle.soa.tracking.business.context.DMSExecutionContextManager");
	    	Method unsetAllMethod =  dmsManagerClass.getDeclaredMethod("unsetAll");
			unsetAllMethod.invoke(dmsManagerClass);
	    } 
	    catch(ClassNotFoundException e) {
	    	logger.logError("Class oracle.soa.tracking.business.context.DMSExecutionContextManager is not found.", e);
	    } 
	    catch(NoSuchMethodException e) {
	    	logger.logError("Method unsetAll() is not found in class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
	    } 
	    catch(SecurityException e) {
	    	logger.logError("Security exception while getting declared method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
	    } 
	    catch(IllegalAccessException e) {
	    	logger.logError("Exception while invoking unsetAll() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
	    } 
	    catch(IllegalArgumentException e) {
	    	logger.logError("Exception while invoking unsetAll() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
	    } 
	    catch (InvocationTargetException e) {
	    	logger.logError("Exception while invoking unsetAll() method of class oracle.soa.tracking.business.context.DMSExecutionContextManager.", e);
	    }
    }
    
    /**
     * Deletes the root of a virtual file system configured with base path .vfs and returns the
     * result of that delete. An instance id of -1 stops the method before anything is configured
     * or deleted. An IOException is logged as a warning and gives false.
     */
    protected boolean deleteInstanceIdFolderUnderVFSFolder(CloudAdapterLoggingService logger) {
		long instanceId = CloudAdapterUtil.getInstanceId(logger);
		
		if (instanceId == -1) {
			logger.logInfo("Not deleting any folder under .vfs as instanceId is -1");
			return false;
		}
	 	
        logger.logInfo("Deleting folder " + instanceId + " under .vfs");

        boolean result = false;
        FileSystemConfiguration vfsConfiguration = new FileSystemConfiguration();
        vfsConfiguration.setBasePath(".vfs");
      
        
        VirtualFileSystem vfsFileSystem = VirtualFileSystemView.getInstance().getFileSystem();
        // The file system is configured before any access; dispose runs only after a delete that
        // did not throw.
        vfsFileSystem.configure(vfsConfiguration);
        try {
            result = vfsFileSystem.delete("/");
            vfsFileSystem.dispose();
            
        } catch (IOException io) {
        	logger.logWarning("Exception in deleting the instance id folder  " + instanceId + " under .vfs", io);
        }
        
    	
    	return result;
    }
    
    
    /**
     * Works like deleteInstanceIdFolderUnderVFSFolder, but on a file system based at .attachment.
     */
    protected boolean deleteInstanceIdFolderUnderAttachmentFolder(CloudAdapterLoggingService logger) {
    	long instanceId = CloudAdapterUtil.getInstanceId(logger);
		
		if (instanceId == -1) {
			logger.logInfo("Not deleting any folder under .attachment as instanceId is -1");
			return false;
		}
	 	
        logger.logInfo("Deleting folder " + instanceId + " under .attachment");
        
        boolean result = false;
        FileSystemConfiguration attachmentConfiguration = new FileSystemConfiguration();
        attachmentConfiguration.setBasePath(".attachment");
        
        
        VirtualFileSystem attachmentFileSystem = VirtualFileSystemView.getInstance().getFileSystem();
        attachmentFileSystem.configure(attachmentConfiguration);
        try {
            result = attachmentFileSystem.delete("/");
            attachmentFileSystem.dispose();
            
        } catch (IOException io) {
        	logger.logWarning("Exception in deleting the instance id folder  " + instanceId + " under .attachment", io);
        }
        
    	
    	return result;
    }
    
    /**
     * Reports whether the root of a file system based at .vfs exists; gives false for instance id
     * -1 or when the check throws an IOException. The id is logged before the -1 check, so a log
     * line appears even when nothing is checked.
     */
    protected boolean isInstanceIdFolderPresentUnderVFS(CloudAdapterLoggingService logger) {
    	long instanceId = CloudAdapterUtil.getInstanceId(logger);
	 	logger.logInfo("Checking existence of folder " + instanceId + " under .vfs");
        
        if (instanceId == -1) {
        	return false;
        }
        
        
        boolean exist = false;
        FileSystemConfiguration vfsConfiguration = new FileSystemConfiguration();
        vfsConfiguration.setBasePath(".vfs");
        
        
        VirtualFileSystem vfsFileSystem = VirtualFileSystemView.getInstance().getFileSystem();
        vfsFileSystem.configure(vfsConfiguration);
        try {
            exist = vfsFileSystem.exists("/");
            vfsFileSystem.dispose();
            
        } catch (IOException io) {
        	logger.logWarning("Exception in checking existence of the instance id folder  " + instanceId + " under .vfs", io);
        }
        
    	
    	return exist;
    }
    
    
    /**
     * Works like isInstanceIdFolderPresentUnderVFS, but on a file system based at .attachment.
     */
    protected boolean isInstanceIdFolderPresentUnderAttachment(CloudAdapterLoggingService logger) {
    	long instanceId = CloudAdapterUtil.getInstanceId(logger);
    	logger.logInfo("Checking existence of folder " + instanceId + " under .attachment");
        
        if (instanceId == -1) {
        	return false;
        }
        
        
        boolean exist = false;
        FileSystemConfiguration attachmentConfiguration = new FileSystemConfiguration();
        attachmentConfiguration.setBasePath(".attachment");
        
        
        VirtualFileSystem attachmentFileSystem = VirtualFileSystemView.getInstance().getFileSystem();
        attachmentFileSystem.configure(attachmentConfiguration);
        try {
            exist = attachmentFileSystem.exists("/");
            attachmentFileSystem.dispose();
            
        } catch (IOException io) {
        	logger.logWarning("Exception in checking existence of the instance id folder  " + instanceId + " under .attachment", io);
        }
        
    	
    	return exist;
    }
    
    protected void cleanupInstanceIdFolderFromVFS(CloudAdapterLoggingService logger) {
	    // Deletes the .vfs folder first and then the .attachment folder. Both results are ignored,
	    // so a failure in the first delete does not stop the second.
	    logger.logDebug("Deleting instance folder " + CloudAdapterUtil.getInstanceId(logger) + " from .vfs");
		deleteInstanceIdFolderUnderVFSFolder(logger);
		
		logger.logDebug("Deleting instance folder " + CloudAdapterUtil.getInstanceId(logger) + " from .attachment");
		deleteInstanceIdFolderUnderAttachmentFolder(logger);
    }
    
	/**
	 * Adds the instance id response header only when the response does not already carry it and
	 * the id is above zero, so -1 and 0 are never sent and a value set earlier is kept. Failures
	 * are logged as warnings.
	 */
	protected void setInstanceIdResponseHeader(HttpServletResponseWrapper responseWrapper, CloudAdapterLoggingService logger) {
		try {
		    String inst = responseWrapper.getHeader(CloudRuntimeConstants.OICResponseHeaders.x_oracle_ics_instanceId.toString());
		    		      
		    if (CommonUtils.isNull(inst)) {
		    	long instanceId = CloudAdapterUtil.getInstanceId(logger);
		    	if (instanceId > 0) {
			        responseWrapper.addHeader(CloudRuntimeConstants.OICResponseHeaders.x_oracle_ics_instanceId.toString(), 
			    	    String.valueOf(instanceId));
		    	}
		    }
		}	catch (Exception warning){
			logger.logWarning("Cannot set the instanceId correctly." + warning.getMessage());
		}
	}
	
	/**
	 * Emits the inbound elapsed-time metric, unless the activity stream is missing, its status
	 * holds the ignored-fault sentinel, or the listener, its context or its metrics accessor is
	 * missing. Every Throwable is swallowed, so metrics cannot affect the response.
	 */
	protected void emitTimeElapsedMetric( ActivityStreamContext activityStreamContext,  OracleMessageListener listener) {
		//if there was a fault that was ignored, then no point emitting time elapsed metric
		try {
			if (activityStreamContext != null && activityStreamContext.getStatusCode() != INVALID_STATUS_CODE &&
					listener != null && listener.getListenerContext() != null) {
				AdapterMetricsAccessor accessor = listener.getListenerContext().getAdapterMetricsAccessor();
				if (accessor != null) {
                	MetricsDelegate.emitTimeElapsedMetric(accessor, AdapterMetrics.Direction.INBOUND, activityStreamContext);
				}
			}
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Returns the inbound billing dimensions from the listener's metrics accessor. Returns null
	 * when the listener, its context or the accessor is missing, or when anything fails.
	 */
	protected Map<String, String> getBillingDimensions(OracleMessageListener listener) {
		Map<String, String> dimensions = null;
		try {
			if (listener != null && listener.getListenerContext() != null) {
				AdapterMetricsAccessor accessor = listener.getListenerContext().getAdapterMetricsAccessor();
				if (accessor != null) {
					dimensions = MetricsDelegate.getDimensionsForBillingMetrics(accessor, AdapterMetrics.Direction.INBOUND);
				}
			}
		} catch (Throwable t) {
		}
		return dimensions;
	}
	
	 
    
    protected CloudMessage getCloudResponseMessageExecutedAsDefaultUser(final HttpServletRequest httpServletRequest, CloudAdapterLoggingService logger, 
      		final CloudMessage cloudRequestMessage)  throws Exception {
    	
		// Runs dispatchInboundMessage as a privileged action through the admin executor, so the
		// receiver runs under the identity that executor supplies. When no executor is available,
		// it throws an HttpRequestException instead of dispatching.
		ActionExecutor actionExecutor = AdminExecutor.getAdminActionExecutor(logger);
				
	    if (actionExecutor != null) {
	    	if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
	    		logger.logDebug("[InboundHttpServlet] Executing dispatchInboundMessage using executor " + actionExecutor);
	    	}
	    	// The anonymous action captures the final request and message parameters, and its
	    	// result is the receiver's reply.
	    	CloudMessage cloudResponseMessage = (CloudMessage) actionExecutor.execute(
	    			new PrivilegedExceptionAction<CloudMessage>() {
	    				@Override
	    				public CloudMessage run() throws Exception {
	    					return dispatchInboundMessage(httpServletRequest, cloudRequestMessage);
	    				}
	    			});
	    	return cloudResponseMessage;
	    } else { // no user could be set for the execution
	    	throw new HttpRequestException("[InboundHttpServlet] Security policy enforcement failed. Unable to set the user for execution. Contact Oracle support.");
	    }
    }

}
