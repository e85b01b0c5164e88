/*
 * Holds the configuration that connector components read during one invocation: the WSDL
 * definition, connection and operation properties, named context objects, a logging service and an
 * authentication manager. The spec-based constructors delegate to the three-argument one, which
 * delegates to the four-argument one. That constructor stores the definition, copies both property
 * maps with the "oracle.cloud.rt." prefix removed and picks a logging service. After delegation,
 * the spec constructors add schemas, fault data and, for interaction specs, an OWSM invoker to the
 * context objects, then build the authentication manager. The namespace manager and session stay
 * null until their setters run. The activity stream context lives in a static ThreadLocal, so it
 * is shared by all instances but seen only by the thread that set it.
 */
package oracle.cloud.connector.impl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.model.RuntimeIntegrationModel;
import oracle.cloud.connector.api.AuthenticationManager;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.NamespaceManager;
import oracle.cloud.connector.api.Session;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.api.WSDLFaultsTranslationAware;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.api.log.LogManager;
import oracle.tip.adapter.cloud.CloudActivationSpec;
import oracle.tip.adapter.cloud.CloudAdapterOWSMInvokerImpl;
import oracle.tip.adapter.cloud.CloudInteractionSpec;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDElement;

/**
 * 
 * This class acts as context for all the connector framework components. 
 * It holds all the connector configuration data. User provided authentication mechanism.
 * 
 *
 */
public class CloudInvocationContextImpl implements CloudInvocationContext{
	
	/**
	 * Replaced by getWSDLDefinition when that call parses successfully.
	 */
	private Definition definition; 
	/**
	 * Starts empty and is replaced by a filtered copy in the constructor.
	 */
	private  Map<String,String> connectionProperties = new HashMap<String, String>() ;
	/**
	 * Stays this empty map when no interaction properties are given, so getTargetOperationName
	 * then returns null instead of throwing.
	 */
	private  Map<String,String> interactionProperties = new HashMap<String, String>() ;
	/**
	 * Named objects for other components; the constructors use the keys inputSchema, outputSchema,
	 * owsmInvoker, faultSchemas and faultElements, and setContextObject can add any others.
	 */
	private Map<String, Object> contextObjects = new HashMap<String, Object>();
	private NamespaceManager namespaceManager;
	private Session session;
	private CloudAdapterLoggingService loggingService;
	private AuthenticationManager authenticationManager;
	/**
	 * Set only by the spec constructors, after the delegated constructors have already run.
	 */
	private CredentialStoreFrameworkWrapper csfWrapper;
	
	/**
	 * Static, so every instance on a thread sees the same value.
	 */
	private static ThreadLocal<ActivityStreamContext> ACTIVITY_STREAM_CONTEXT = 
			new ThreadLocal<ActivityStreamContext>();
	/**
	 * Constructor which accepts CloudInteractionSpec and connection properties
	 * @param spec
	 * @param connectionProperties
	 */
	
	public CloudInvocationContextImpl(CloudInteractionSpec spec, Map connectionProperties) {
		// The spec's operation properties serve as the interaction properties, and no logging
		// delegate is passed, so the default logging service is used.
		this(spec.getDefinition(), connectionProperties, spec.getOperationProperties());
		csfWrapper = spec.getCSFWraper();
		
		contextObjects.put("inputSchema", spec.getNXSDSchema());
		contextObjects.put("outputSchema", spec.getOutputNXSDSchema());
		// Only the interaction-spec constructor provides an OWSM invoker; contexts built from an
		// activation spec have none.
		contextObjects.put("owsmInvoker",new CloudAdapterOWSMInvokerImpl(spec.getOWSMInvoker()));
        // Fault schemas and elements are stored only when non-empty.
        setFaultTranslationContext(spec);
        // Built again here because the delegated constructor already built one while csfWrapper
        // was still null; this one carries the spec's wrapper.
        authenticationManager = newAuthenticationManager(connectionProperties);
	}
	
	/**
	 * Constructor which accepts CloudActivationSpec and connection properties
	 * @param spec
	 * @param connectionProperties
	 */
	public CloudInvocationContextImpl(CloudActivationSpec spec, Map connectionProperties) {
		this(spec.getDefinition(), connectionProperties, spec.getOperationProperties());
		csfWrapper = spec.getCSFWraper();
		contextObjects.put("inputSchema", spec.getNXSDSchema());
		contextObjects.put("outputSchema", spec.getOutputNXSDSchema());
		setFaultTranslationContext(spec);
		// Rebuilt for the same reason as in the interaction-spec constructor, now with the wrapper
		// set.
		authenticationManager = newAuthenticationManager(connectionProperties);
		
	}
	
	/**
	 * Constructor which accepts WSDL, connection and interaction properties.
	 * 
	 * @param def
	 * @param connectionProperties
	 * @param interactionProperties
	 */
	public CloudInvocationContextImpl(Definition def,Map connectionProperties, Map interactionProperties) {
		// A null logging delegate selects DefaultLoggingServiceImpl.
		this(def, connectionProperties, interactionProperties, null);
		authenticationManager = newAuthenticationManager(connectionProperties);
	}
	
	/**
	 * Constructor which accepts WSDL , operation properties, and logging service references.
	 * @param def
	 * @param connectionProperties
	 * @param interactionProperties
	 * @param loggingDelegate
	 */
	public CloudInvocationContextImpl(Definition def,Map connectionProperties, Map interactionProperties, LogManager loggingDelegate) {
		this.definition = def;
		if (connectionProperties != null){
			// The filtered copy is separate from the caller's map, so later changes to that map do
			// not show here.
			this.connectionProperties = filterProperties(connectionProperties);
		} else{
			this.connectionProperties = new HashMap<String, String>() ;
		}
		// A null map leaves the empty default in place.
		if (interactionProperties != null)
			this.interactionProperties = filterProperties(interactionProperties);
		if (loggingDelegate != null){
			this.loggingService = new CloudAdapterLoggingServiceImpl(loggingDelegate);
		}else{
			this.loggingService = new DefaultLoggingServiceImpl();
		}
	}

	
	
	/**
	 * Stores the non-empty fault schemas and fault elements of the spec as context objects.
	 * @param wspec
	 */
	/**
	 * The credential keys come from the raw connection map; a null map falls back to the filtered
	 * one, which is then empty.
	 */
	private BasicAuthenticationManager newAuthenticationManager(Map connectionProperties) {
		// Keys are looked up in the raw map with no prefix stripping, so only an unprefixed
		// "csfkey" or "csfMap" entry is found; a null map falls back to the filtered, empty one.
		Map connProps = connectionProperties != null ? connectionProperties : this.connectionProperties;
		return new BasicAuthenticationManager(csfWrapper,(String)connProps.get("csfkey"), (String)connProps.get("csfMap"), connProps);
	}

	  private void setFaultTranslationContext(WSDLFaultsTranslationAware wspec) {
	        Map<String, XMLSchema> allFaultSchemas = wspec.getAllFaultSchemas();
	        if (allFaultSchemas != null && allFaultSchemas.size() > 0) {
	        	contextObjects.put("faultSchemas", allFaultSchemas);
	        }
	        Map<String, XSDElement> allFaultElements = wspec.getAllFaultElements();
	        if (allFaultElements != null && allFaultElements.size() > 0) {
	        	contextObjects.put("faultElements", allFaultElements);
	        }
	    }

	
	/**
	 * This method copies the given properties, stripping the
	 * "oracle.cloud.rt." prefix from the keys that carry it.
	 * 
	 * @param properties
	 * @return filtered properties
	 */
	private Map<String,String> filterProperties(Map properties) {
		Map<String, String> filteredProps = new HashMap<String, String>();
		// Keys and values must be Strings, or the casts throw ClassCastException. Example:
		// "oracle.cloud.rt.timeout" is stored as "timeout". If both the prefixed and the plain
		// form are present, whichever is iterated later overwrites the other.
		for (Object key : properties.keySet()) {
			String keyString = (String) key;
			if (keyString.startsWith("oracle.cloud.rt.")){
				keyString = keyString.substring("oracle.cloud.rt.".length());
			}
			filteredProps.put(keyString, (String)properties.get(key));
		}
		return filteredProps;
	}
	
	@Override
	public NamespaceManager getNamespaceManager() {
		return this.namespaceManager;
	}
	
	@Override
	public Map<String,String> getCloudConnectionProperties() {
		// Returns the internal map itself, so a caller's changes alter this context.
		return this.connectionProperties;
	}
	
	@Override
	public Map<String,String> getCloudOperationProperties() {
		return this.interactionProperties;
	}
 
	@Override
	public  Object getContextObject(String key){
	// Returns null for a key that was never stored.
	return this.contextObjects.get(key);
	}
	
	@Override
	public void setContextObject(String key, Object val){
		  this.contextObjects.put(key, val);		
	}
	
	@Override
	public String getTargetOperationName() {
		// Read from the filtered map, so a "oracle.cloud.rt.targetOperation" entry is found under
		// this key.
		return this.interactionProperties.get("targetOperation");
	}
	
	@Override
	public Definition getIntegrationWSDL() {
		return this.definition;
	}
	
	@Override
	public Session getSession() {
		return this.session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
	
	@Override
	public void setNamespaceManager(NamespaceManager nsManager){
		  this.namespaceManager = nsManager;
	}
	
	@Override
	public AuthenticationManager getAuthenticationManager(){
		return this.authenticationManager;
	}
	
	@Override
	public CloudAdapterLoggingService getLoggingService() {
		return this.loggingService;
	}
	
	/**
	 * The stored definition is replaced only when parsing succeeds. On any of the three failures,
	 * the stack trace is printed, null is returned and the previous definition is kept.
	 */
	public Definition getWSDLDefinition(URL url){
		try {
			this.definition = (Definition)oracle.tip.adapter.cloud.CloudAdapterUtil.parseWSDL(url);
			return this.definition;
		} catch (WSDLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	public RuntimeIntegrationModel getRuntimeIntegrationModel() {
		// Returns null when there is no definition or the model cannot be built; a WSDLException
		// is logged as a warning.
		if (this.definition != null){
			try {
				return CommonUtils.getRuntimeIntegrationModel(this.definition);
			} catch (WSDLException e) {
				if (this.loggingService != null){
					this.loggingService.logWarning(e.getMessage(), e);
				} else {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	@Override
	public ActivityStreamContext getActivityStreamContext() {
		// Returns the value set on the current thread, or null if none was set there.
		return ACTIVITY_STREAM_CONTEXT.get();
	}
	
	public void setActivityStreamContext(ActivityStreamContext activityStreamContext) {
		ACTIVITY_STREAM_CONTEXT.set(activityStreamContext);
	}
	
	public void removeActivityStreamContext() {
		// Clears the value for the calling thread only.
		ACTIVITY_STREAM_CONTEXT.remove();
	}
	
}
