/*
 * Holds the settings of an inbound SOAP receiver: URLs, context URI, binding WSDL, SOAP action,
 * credentials, security-policy flags and the response status code, all exposed through plain
 * accessors. The hook methods (activation, request validation, error handling, token support and
 * the post-response handler) have do-nothing or pass-through defaults. canLog rate-limits logging
 * with a shared timestamp and counter whenever the inbound logger is not enabled at level 6.
 */
package oracle.cloud.connector.impl.soap;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.wsdl.Definition;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.PostResponseHandler;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.tip.adapter.api.log.LogManager;
import oracle.tip.adapter.fw.log.AFLogger;

public abstract class BaseSOAPMessageReceiver implements SOAPMessageReceiver {
    private String _baseURL;
    private String _baseSSLURL;
    /**
     * These three fields start empty rather than null, so their getters return "" until they are
     * set.
     */
    private String _contextURI = "";
    private String _bindingWSDL = "";
    private String _soapAction = "";
    private String _flowDisplayName;
    private String _CSFKey;
    private String _user;
    private String _credentials;
    /**
     * The parsed WSDL definition and its URI are stored separately by the two setExternalWSDL
     * overloads. Setting one does not clear the other.
     */
    private Definition _definition;
    private URI _definitionUri;

    private CloudAdapterLoggingService _logger;
    private boolean _disableOWSM;
    private boolean _enforceOWSMResponsePolicy = false;
    /**
     * Defaults to 200.
     */
    private int _responseStatusCode = HttpURLConnection.HTTP_OK;

    // last logged ts, reset every 30 minutes
    private java.util.concurrent.atomic.AtomicLong interval =
        new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());
    /**
     * Counts canLog calls within the current 30-minute window and is reset together with interval.
     */
    private java.util.concurrent.atomic.AtomicInteger errorCount =
        new java.util.concurrent.atomic.AtomicInteger(0);

    public ReceiverProtocol getReceiverProtocol() {
        return ReceiverProtocol.SOAP;
    }

    public String getContextURI() {
        return _contextURI;
    }
    
    public void setContextURI(String contextURI) {
        _contextURI = contextURI;
    }

    public String getBaseURL() {
        return _baseURL;
    }

    public void setBaseURL(String baseURL) {
        _baseURL = baseURL;
    }

    public String getBaseSSLURL() {
        return _baseSSLURL;
    }

    public void setBaseSSLURL(String baseSSLURL) {
        _baseSSLURL = baseSSLURL;
    }

    public void setExternalWSDL( Definition integrationWSDL ) {
        this._definition = integrationWSDL;
    }

    public void setExternalWSDL( URI wsdlLocation ) {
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
        _bindingWSDL = wsdl;
    }

    public String getSOAPAction() {
        return _soapAction;
    }

    public void setSOAPAction(String soapAction) {
        _soapAction = soapAction;
    }

    public String getFlowDisplayName() {
        return _flowDisplayName;
    }

    public void setFlowDisplayName(String flowDisplayName) {
        _flowDisplayName = flowDisplayName;
    }

    public CloudAdapterLoggingService getLogger() {
        return _logger;
    }

    public void setLogger(CloudAdapterLoggingService logger) {
        _logger = logger;
    }

    public String getCSFKey() {
        return _CSFKey;
    }

    public void setCSFKey(String CSFKey) {
        _CSFKey = CSFKey;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String user) {
        _user = user;
    }

    public String getCredentials() {
        return _credentials;
    }

    public void setCedentials(String credentials) {
        _credentials = credentials;
    }

    public boolean isInboundSecurityPolicyDisabled() {
        return _disableOWSM;
    }

    public boolean enforceOWSMResponsePolicy() {
        return _enforceOWSMResponsePolicy;
    }

    public void setEnforceOWSMResponsePolicy(boolean flag) {
        this._enforceOWSMResponsePolicy = flag;
    }

    public void setInboundSecurityPolicyDisabled(boolean bool) {
        _disableOWSM = bool;
    }

    public void activation() throws Exception {
        // default activation -- do nothing special
    }

    public int getResponseStatusCode() {
        return _responseStatusCode;
    }

    public void setResponseStatusCode(int responseCode) {
        _responseStatusCode = responseCode;
    }
    /**
     * Returns true whenever the inbound logger accepts level 6. Otherwise it returns false in gov
     * mode, and outside gov mode it allows the first three calls in each window. For example,
     * calls at minutes 0, 1, 2 and 3 return true, true, true and false. A call at minute 31 starts
     * a new window, resets the count to 0, then counts 1 and returns true.
     */
    public boolean canLog(){
        LogManager logger = AFLogger.getSOAInboundLogger();
        if(logger.canLog(6))
            return true;
        if(CommonUtils.isGovMode())
            return false;
        // 1000*60*30 is 1,800,000 ms, which is thirty minutes.
        if( System.currentTimeMillis() - interval.get() > 1000*60*30 ) {
            interval.set(System.currentTimeMillis());
            errorCount.set(0);
        }
        if(errorCount.incrementAndGet() > 3)
            return false;
        return true;
    }
    
    public void validateIncomingRequest(HttpServletRequest servletRequest) throws Exception {
        // default method -- do nothing special
    }

    /**
     * Returns the exception's own message, which can be null.
     */
    public String handleError(Exception e) {
        // default implementation of hooking  -- do not handle the error
        return e.getMessage();
    }

    public boolean hasSupportForTokenBasedAuthentication(Map requestHeaders) {
        // default implementation no support for token based authentication
        return false;
    }

    public boolean reconcilliateToken(Map requestHeaders) throws Exception {
        // default implementation
        return false;
    }

    /**
     * Null means no handler is run after the response.
     */
    public PostResponseHandler getPostResponseHandler() {
        // default implementation
        return null;
    }
}
