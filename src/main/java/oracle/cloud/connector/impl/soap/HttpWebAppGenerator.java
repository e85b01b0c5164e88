/*
 * Builds, per cloud endpoint, the in-memory web.xml and weblogic.xml descriptor beans that this
 * WebAppParser hands out, and keeps a static registry mapping each endpoint's context URI to its
 * endpoint context. The private constructor, reached through getWebAppParser, first registers the
 * context. It then builds the standard descriptor: one servlet chosen by receiver protocol, its
 * mapping, a transport constraint, a login config and filters. Last it builds the WebLogic
 * descriptor with the work manager dispatch policy. At request time getEndpointContext maps a
 * request's context path, or the servlet's stored init parameter, back to the registered context,
 * and deleteEndpoint drops an entry.
 */
package oracle.cloud.connector.impl.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.cloud.connector.api.CloudMessageReceiver;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.cloud.connector.impl.as2.AS2TransportServlet;
import oracle.cloud.connector.impl.odata.ODataTransportServlet;
import oracle.cloud.connector.impl.rest.RESTTransportServlet;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.DescriptorManager;
import weblogic.j2ee.descriptor.FilterBean;
import weblogic.j2ee.descriptor.FilterMappingBean;
import weblogic.j2ee.descriptor.ParamValueBean;
import weblogic.j2ee.descriptor.SecurityConstraintBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.j2ee.descriptor.UserDataConstraintBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.WebResourceCollectionBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;
import weblogic.servlet.internal.WebAppParser;

public class HttpWebAppGenerator implements WebAppParser {

    private static Logger _LOGGER = Logger.getLogger("oracle.soa.adapter");

    /**
     * Keyed by getContextURI(). Request lookups use the context path with its leading slash
     * removed, so a hit needs the URI stored in that form. Writes go through s_Lock while reads
     * use the map directly, and ConcurrentHashMap rejects null keys, so a null context URI throws
     * NullPointerException.
     */
    private static Map<String, CloudAdapterEndpointContext> s_endpointContexts = 
        new ConcurrentHashMap<String, CloudAdapterEndpointContext>();

    private static Object s_Lock = new Object();
    /**
     * Shared by every instance to create the descriptor roots and to serialize them for logging.
     */
    private static DescriptorManager _descMan = new DescriptorManager();

    /**
     * Read only in initWebAppBean; when true, a security constraint demands CONFIDENTIAL transport
     * on every URL.
     */
    private boolean _isHttps = true;
    private final boolean isRest;
    private final boolean isODATA;
    private final boolean isAS2;
    private WebAppBean _wab = null;
    private WeblogicWebAppBean _wwab = null;
    private CloudAdapterEndpointContext _endpointContext;

    private static final String RECEIVER_ID = "service-ref";


    /**
     * Order matters: the protocol flags must be set before initWebAppBean reads them. The context
     * is registered before any descriptor is built, so it stays in the map even if a later step
     * throws. At most one flag is true; a null protocol leaves all false and selects
     * HttpTransportServlet.
     */
    private HttpWebAppGenerator(CloudAdapterEndpointContext endpointContext) throws Exception {
        CloudMessageReceiver cloudMessageReceiver = endpointContext.getCloudMessageReceiver();
        isRest = (cloudMessageReceiver.getReceiverProtocol() != null) && (cloudMessageReceiver.getReceiverProtocol().equals(ReceiverProtocol.REST)) ;
        isODATA = (cloudMessageReceiver.getReceiverProtocol() != null) && (cloudMessageReceiver.getReceiverProtocol().equals(ReceiverProtocol.ODATA)) ;
        isAS2 = (cloudMessageReceiver.getReceiverProtocol() != null) && (cloudMessageReceiver.getReceiverProtocol().equals(ReceiverProtocol.AS2)) ;
        _endpointContext = endpointContext;
        registerEndpoint(endpointContext);
        initWebAppBean();
        initWebLogicWebAppBean();
    }

    /**
     * Each call builds a new generator and re-registers the context, replacing any earlier entry
     * under the same context URI.
     */
    public static WebAppParser getWebAppParser(CloudAdapterEndpointContext endpointContext) throws Exception {
        return new HttpWebAppGenerator(endpointContext);
    }


    /**
     * Removes by URI alone, so it also drops a different context registered later under the same
     * URI.
     */
    public static void deleteEndpoint(CloudAdapterEndpointContext endpointContext) {
        synchronized (s_Lock) {
            s_endpointContexts.remove(endpointContext.getContextURI());
        }
    }

    public WebAppBean getWebAppBean() {
        return _wab;
    }

    private void initWebAppBean() throws Exception {
        WebAppBean wab = (WebAppBean) _descMan.createDescriptorRoot(WebAppBean.class).getRootBean();
        wab.setVersion("3.0");
        Descriptor descriptor = ((DescriptorBean) wab).getDescriptor();
        descriptor.setOriginalVersionInfo("3.0");

        // The name ICS_EndPoint is repeated in the mapping, both filter mappings and
        // getEndpointContextId; all must stay identical.
        ServletBean servlet = wab.createServlet();
        servlet.setServletName("ICS_EndPoint"); //$NON-NLS-1$
        CloudMessageReceiver cloudMessageReceiver = _endpointContext.getCloudMessageReceiver();
        // ODATA is tested before REST. Any other protocol, or none, falls back to
        // HttpTransportServlet.
        if (isODATA) {
            servlet.setServletClass(ODataTransportServlet.class.getName());
        } else if (isRest) {
            servlet.setServletClass(RESTTransportServlet.class.getName());
        } else if (isAS2) {
            servlet.setServletClass(AS2TransportServlet.class.getName());
        } else {
            servlet.setServletClass(HttpTransportServlet.class.getName());
        }

        ParamValueBean paramValue = servlet.createInitParam();
        paramValue.setParamName(RECEIVER_ID);
        // Stores the registry key on the servlet so getEndpointContextId can read it back per
        // request.
        paramValue.setParamValue(_endpointContext.getContextURI());

        ServletMappingBean mapping = wab.createServletMapping();
        mapping.setServletName("ICS_EndPoint"); //$NON-NLS-1$
        mapping.setUrlPatterns(new String[] { (isRest ? "/*" : "/") });

        if (_isHttps) {
            SecurityConstraintBean scb = wab.createSecurityConstraint();
            WebResourceCollectionBean wrcb = scb.createWebResourceCollection();
            wrcb.setWebResourceName("AllEndPoints");
            wrcb.addUrlPattern("/*");
            UserDataConstraintBean udcb = scb.createUserDataConstraint();
            udcb.addDescription("SSL Required");
            udcb.setTransportGuarantee("CONFIDENTIAL");
        }
        wab.createLoginConfig().setAuthMethod("BASIC_PLAIN");
        
        // Create a filter that restricts the request payload size.
        if(!isAS2){ 
            // Filters run in the order their mappings are declared, so for REST the size limit is
            // applied before the security filter. AS2 gets no size filter.
            createPayloadRestrictionFilter(wab);
        }
        
        // The && short-circuits, so the SOAPMessageReceiver cast in
        // isInboundSecurityPolicyDisabled only happens for REST and AS2. For those the receiver
        // must be a SOAPMessageReceiver, or a ClassCastException is thrown.
        if ((isRest || isAS2) && !isInboundSecurityPolicyDisabled(cloudMessageReceiver)) {
            createFilter(wab);
        }
        // The descriptor is serialized only at FINE so normal runs skip the cost. A write failure
        // is logged and does not stop construction.
        if (_LOGGER.isLoggable(Level.FINE)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            // debug code to see contents of the web.xml
            try {
                baos.write("Contents of generated web.xml:\n".getBytes());
                _descMan.writeDescriptorAsXML(descriptor, baos);
                _LOGGER.fine(baos.toString());
            } catch (IOException e) {
                _LOGGER.log(Level.FINE, "Unable to write web.xml to logs", e);
            }
        }
        // Set only once the descriptor is complete.
        _wab = wab;
    }

    /**
     * Returns true if inbound Security Policy is disabled.
     * 
     * @param messageReceiver - the {@code CloudMessageReceiver}
     * @return true if Security Policy is disabled.
     */
    private boolean isInboundSecurityPolicyDisabled(CloudMessageReceiver messageReceiver) {
        return (((SOAPMessageReceiver)messageReceiver).isInboundSecurityPolicyDisabled());
    }

    private void createFilter(WebAppBean wab) {
        FilterBean filter = wab.createFilter();
        filter.setFilterName("OWSM Security Filter");
        filter.setFilterClass("oracle.cloud.connector.impl.rest.security.RestSecurityFilter");

        ParamValueBean initParam = filter.createInitParam();
        initParam.setParamName("servlet-name");
        // Passes the endpoint servlet's name, which must match the name set in initWebAppBean.
        initParam.setParamValue("ICS_EndPoint");

        FilterMappingBean filterMapping = wab.createFilterMapping();
        filterMapping.setFilterName("OWSM Security Filter");

        String[] sevletNames = {"ICS_EndPoint"};
        // Mapped by servlet name rather than URL pattern, so it follows whatever pattern the
        // servlet is mapped to.
        filterMapping.setServletNames(sevletNames);
    }

    private void createPayloadRestrictionFilter(WebAppBean wab) {
        FilterBean filter = wab.createFilter();
        filter.setFilterName("RequestBodyLengthLimitFilter");
        filter.setFilterClass("oracle.cloud.connector.impl.filter.bodylength.RequestBodyLengthLimitFilter");

        ParamValueBean initParam1 = filter.createInitParam();
        initParam1.setParamName("maxStructuredMessageBodyLength");
        // 10485760 is 10 × 1024 × 1024 and 1073741824 is 1024 × 1024 × 1024, so the unstructured
        // limit is 102.4 times the structured one.
        initParam1.setParamValue("10485760");
        ParamValueBean initParam2 = filter.createInitParam();
        initParam2.setParamName("maxUnstructuredMessageBodyLength");
        initParam2.setParamValue("1073741824");
        ParamValueBean initParam3 = filter.createInitParam();
        initParam3.setParamName("allowChunkedTransfer");
        initParam3.setParamValue("true");

        FilterMappingBean filterMapping = wab.createFilterMapping();
        filterMapping.setFilterName("RequestBodyLengthLimitFilter");

        String[] sevletNames = {"ICS_EndPoint"};
        filterMapping.setServletNames(sevletNames);
    }
    
    public WeblogicWebAppBean getWeblogicWebAppBean() {
        return _wwab;
    }

    private void initWebLogicWebAppBean() throws Exception {
        Descriptor descriptor = _descMan.createDescriptorRoot(WeblogicWebAppBean.class);
        WeblogicWebAppBean wwab = (WeblogicWebAppBean) descriptor.getRootBean();

        _wwab = wwab;
        _LOGGER.info("dispatchPolicy: " + _endpointContext.getWorkManagerName());
        // Without a work manager name no dispatch policy is set.
        if (_endpointContext.getWorkManagerName() != null) {
            wwab.setWlDispatchPolicies(new String[] { _endpointContext.getWorkManagerName() });
        }
        // Unlike web.xml, this descriptor is serialized and logged at INFO on every construction.
        // If the write fails, the header line is still logged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // debug code to see contents of the weblogic.xml
        baos.write("Contents of generated weblogic.xml:\n".getBytes());

        try {
            _descMan.writeDescriptorAsXML(descriptor, baos);
        } catch (IOException e) {
            _LOGGER.severe("Error creating weblogic.xml: " + e.getMessage());
        }

        _LOGGER.info("weblogic.xml: " + baos.toString());
    }

    /**
     * Replaces any entry that already has the same URI.
     */
    private void registerEndpoint(CloudAdapterEndpointContext endpointContext) {
        synchronized (s_Lock) {
            s_endpointContexts.put(endpointContext.getContextURI(), endpointContext);
        }
    }

    public static CloudAdapterEndpointContext getEndpointContext(HttpServletRequest httpServletRequest) {
        // A miss returns null. The warning below lists every registered key, each followed by a
        // comma, so they can be compared with the normalized path.
        CloudAdapterEndpointContext endpointCtx = s_endpointContexts.get(getURI(httpServletRequest));

        if (endpointCtx == null  && _LOGGER.isLoggable(Level.WARNING)) {
            _LOGGER.warning("Unable to find context for [" + getURI(httpServletRequest) + "]");
            StringBuilder sb = new StringBuilder("");
            Iterator<Map.Entry<String, CloudAdapterEndpointContext>> itr = s_endpointContexts.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, CloudAdapterEndpointContext> entry = itr.next();
                sb.append(entry.getKey()).append(",");
            }
            _LOGGER.warning("Found the following registered endpoints =>" + sb.toString());
        }
        return endpointCtx;
    }

    /**
     * No normalization is done here: uri must match the stored key exactly, for example the value
     * from getEndpointContextId.
     */
    public static CloudAdapterEndpointContext getEndpointContext(String uri) {
        return s_endpointContexts.get(uri);
    }

    /**
     * Example: context path /app/ loses its leading slash to give app/, then its trailing slash to
     * give app.
     */
    private static String getURI(HttpServletRequest httpServletRequest) {
        String uri = httpServletRequest.getContextPath();
        //remove the file name if exists
        //Sometimes uri have ends with "/" such as :  uri=http:xxx/content/
        if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
        // Example: /app/index.html becomes app/index.html, then app. A value with no slash, such
        // as page.html, fails the lastIndexOf check, does not end with /, and is returned
        // unchanged.
        if ((uri.endsWith("html") || uri.endsWith("htm")) && uri.lastIndexOf("/") >= 0) {
            uri = uri.substring(0, uri.lastIndexOf("/"));
        } else if (uri.endsWith("/")) {
			uri = uri.substring(0, uri.lastIndexOf("/"));
		}
        return uri;
    }
    
    /**
     * Reads the parameter from the init parameters of the endpoint servlet, where initWebAppBean
     * sets it.
     */
    public static String getEndpointContextId(HttpServletRequest httpServletRequest) {
        // The value is the context URI set when the servlet was created, which is the registry
        // key. Passing it to getEndpointContext(String) skips path normalization.
        return httpServletRequest.getServletContext().getServletRegistration("ICS_EndPoint").getInitParameter(RECEIVER_ID);
    }
    
	/**
	 * Same as registerEndpoint, but public and static, so a context can be registered without
	 * building any descriptors.
	 */
	public static void registerNewEndpointContext(CloudAdapterEndpointContext endpointContext) {
		synchronized (s_Lock) {
			s_endpointContexts.put(endpointContext.getContextURI(), endpointContext);
		}
	}
}
