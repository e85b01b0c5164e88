/*
 * Abstract base for polling receivers that stores the configuration a caller sets before use:
 * invocation context, endpoint, base URLs, WSDL definition, credentials and logger. Subclasses
 * supply onPoll. The completion, exception, activation, run and release hooks do nothing by
 * default, and the receiver protocol is fixed to SOAP. canLog adds a time-windowed throttle whose
 * state lives in atomic fields, so concurrent pollers share one window and one counter.
 */
package oracle.cloud.connector.impl.poll;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.wsdl.Definition;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.tip.adapter.api.log.LogManager;
import oracle.tip.adapter.fw.log.AFLogger;

public abstract class BasePollingMessageReceiver implements PollingMessageReceiver {

  private CloudInvocationContext m_context;
  private CloudEndpoint m_cloudEndpoint;
  private String _baseURL;
  private String _baseSSLURL;
  /**
   * Context URI and binding WSDL start as empty strings, so their getters return "" rather than
   * null until a setter runs.
   */
  private String _contextURI = "";
  private String _bindingWSDL = "";
  private String _flowDisplayName;
  private String _CSFKey;
  private String _user;
  private String _credentials;
  
  private Definition _definition;
  private URI _definitionUri;

  private CloudAdapterLoggingService _logger;
  
  //
  // limits logging to 3 times per 1800 seconds
  // unless informational logging is enabled
  //
  private AtomicLong interval = new AtomicLong(System.currentTimeMillis());
  /**
   * Number of canLog calls made in the current window; together with interval it forms the
   * throttle state that canLog reads and resets.
   */
  private AtomicInteger errorCount = new AtomicInteger(0);
  
  public abstract CloudMessage onPoll() throws Exception;

  public void onComplete() throws Exception {
  }

  public void onException(Exception exception) {
  }

  public void setContext(CloudInvocationContext context) {
    this.m_context = context;
  }

  public void setCloudEndpoint(CloudEndpoint ep) {
    this.m_cloudEndpoint = ep;
  }

  public ReceiverProtocol getReceiverProtocol() {
    return ReceiverProtocol.SOAP;
  }

  public String getContextURI() {
    return _contextURI;
  }

  public void setContextURI(String contextURI) {
    this._contextURI = contextURI;
  }

  public String getBaseURL() {
    return _baseURL;
  }

  public void setBaseURL(String baseURL) {
    this._baseURL = baseURL;
  }

  public String getBaseSSLURL() {
    return _baseSSLURL;
  }

  public void setBaseSSLURL(String baseURL) {
    this._baseSSLURL = baseURL;
  }

  public void setExternalWSDL(Definition integrationWSDL) {
    this._definition = integrationWSDL;
  }

  /**
   * This overload stores the WSDL location in its own field and leaves any Definition set through
   * the other overload in place, so both can be set at once.
   */
  public void setExternalWSDL(URI wsdlLocation) {
    this._definitionUri = wsdlLocation;
  }

  public Definition getExternalDefinition() {
    return _definition;
  }

  public URI getExternalDefinitionUri() {
    return _definitionUri;
  }

  public String getSOAPBindingWSDL() {
    return _bindingWSDL;
  }

  public void setSOAPBindingWSDL(String wsdl) {
    this._bindingWSDL = wsdl;
  }

  public String getFlowDisplayName() {
    return _flowDisplayName;
  }

  public void setFlowDisplayName(String displayName) {
    this._flowDisplayName = displayName;
  }

  public CloudAdapterLoggingService getLogger() {
    return this._logger;
  }

  public void release() {

  }

  public void setLogger(CloudAdapterLoggingService logger) {
    this._logger = logger;
  }

  /**
   * @return the CSFKey used to look up user and credentials
   */
  public String getCSFKey() {
    return _CSFKey;
  }

  /**
   * @param csfKey the CSFKey used to look up user and credentials
   */
  public void setCSFKey(String csfKey) {
    this._CSFKey = csfKey;
  }

  /**
   * @return the user name
   */
  public String getUser() {
    return _user;
  }

  /**
   * @param user the user name
   */
  public void setUser(String user) {
    this._user = user;
  }

  /**
   * @return the user credentials
   */
  public String getCredentials() {
    return _credentials;
  }

  /**
   * Sets the user credentials
   * @param credentials the user credentials
   */
  public void setCredentials(String credentials) {
    this._credentials = credentials;
  }
  

  public void activation() {
    
  }
  
  /**
   * With informational logging (level 6) enabled, this always returns true and never touches the
   * counter. Otherwise, in one window, calls 1 to 3 return true and call 4 onward returns false. A
   * window opens at construction and is replaced only when a call arrives more than 1,800,000 ms
   * after it started.
   */
  public boolean canLog() {
    LogManager logger = AFLogger.getSOAInboundLogger();
    
    // 6 is the informational log level
    if (logger.canLog(6))
      return true;
    else {
      if ((System.currentTimeMillis() - interval.get()) > 1800 * 1000) {
        // Restarting the window and zeroing the count here, before the increment, makes the first
        // call after expiry count as call 1.
        interval.set(System.currentTimeMillis());
        errorCount.set(0);
      } 
      
      // The counter keeps rising on suppressed calls, but only the comparison with 3 matters until
      // the next reset.
      if (errorCount.incrementAndGet() > 3)
        return false;
    }
    
    return true;
  }

  public void run() {
  }
}
