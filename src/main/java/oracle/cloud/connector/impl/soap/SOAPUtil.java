/*
 * Static helpers that pick DOM elements out of a SOAP header or body by XPath, and that resolve
 * the target WSDL definition, service, port and endpoint URL from an invocation context.
 * getElements evaluates each query using a namespace context built from a prefix map, and both
 * getAllElements variants feed it. getEndpointURL tries several context sources in a fixed order
 * and then falls back to getEndpointURLFromWSDL, which goes through getTargetDefinition,
 * getTargetWSDLService and getTargetWSDLPort. The parsed Definition is cached on the context under
 * "wsdlDefinition", so later calls on the same context reuse it.
 */
package oracle.cloud.connector.impl.soap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import oracle.cloud.adapter.common.model.RuntimeIntegrationModel;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.xml.xpath.JXPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SOAP Utility class
 *
 */
public class SOAPUtil {

    public SOAPUtil() {

    }

    // return XPath Object
    public static XPath getXPath(NamespaceContext nsContext) {
        // Each call builds a new factory and XPath, so no XPath instance is shared between calls.
        // A null nsContext leaves the factory's default namespace handling in place.
        JXPathFactory xpfac = new JXPathFactory();
        XPath xpath = xpfac.newXPath();
        if (nsContext != null) {
            xpath.setNamespaceContext(nsContext);
        }
        return xpath;
    }
    

    /**
     * This method returns list of elements based on TIP node location syntax
     * @param rootElm soapHeader/SOAPBody element where Binary element residing
     * @param nodeLocationList List of TIP node location
     * @param prefixNSMap A Map which contains Namespace URI to Prefix mapping 
     *        Prefix is a key in map
     * @return List containing DOM Element objects
     */

    public static List<Element> getElements(Element rootElm, List<String> nodeLocationList, 
                                            Map prefixNSMap) {

        // A null root, a null list or an empty list yields null rather than an empty list. Callers
        // therefore check for null before adding the result.
        if (rootElm == null || nodeLocationList == null || 
            nodeLocationList.isEmpty()) {
            return null;
        } else {
            ArrayList<Element> elemList = new ArrayList<Element>();
            // Prefixes in every query are resolved through prefixNSMap, whose keys are prefixes,
            // and one XPath serves the whole list.
            XPath xpath = getXPath(new SimpleNamespaceContext(prefixNSMap));
            for (String query : nodeLocationList) {
                Node result = null;
                NodeList list = null;
                try {
                    list = 
                            (NodeList)xpath.evaluate(query, rootElm, XPathConstants.NODESET);

                } catch (Exception e) {
                    // A query that fails is printed and leaves list null, so it adds nothing and
                    // the remaining queries still run.
                    e.printStackTrace();
                }
                if (list != null) { 
                    for (int i = 0; i < list.getLength(); i++) {
                        result = list.item(i);
                        // Only Element nodes are kept, so attribute or text matches are dropped. A
                        // node matched by two queries is added twice.
                        if (result != null && result instanceof Element) {
                                elemList.add((Element)result);
                        }
                    }
                }
            }
            return elemList;
        }

    }

    /**
     * Runs each list of queries held in the expression map's values and concatenates the matches;
     * the map keys are not used. Returns null when there are no expressions. A list whose
     * getElements result is null, for example because rootElm is null, adds nothing, so the result
     * may be empty.
     */
    public static List<Element> getAllElements(Element rootElm,
                                               BinaryElementPathInfo binaryElementPathInfo) {
        List<Element> binElemList = new ArrayList<Element>();
        if (binaryElementPathInfo == null ||
            binaryElementPathInfo.getXpathExpressions() == null ||
            binaryElementPathInfo.getXpathExpressions().isEmpty()) {
            return null;
        }
        Map<String, List> xPathExpnMap =
            binaryElementPathInfo.getXpathExpressions();
        Collection<List> valList = xPathExpnMap.values();
        for (List nodeLocationList : valList) {
            List result =
                getElements(rootElm, nodeLocationList, binaryElementPathInfo.getNamespacePrefixes());
            if (result != null) {
                binElemList.addAll(result);
            }
        }
        return binElemList;

    }
    
    /**
     * Sources are tried in this order: the context object "endpointURL", the connection property
     * "endpointURL", the property of a valid session, the runtime model's source WSDL metadata
     * when no target WSDL URL is set, and the target WSDL port address. The first non-null value
     * wins, and when every source gives null an exception is thrown. When isLitmusPlayback is
     * true, a fixed URL is returned without any lookup.
     */
    public static String getEndpointURL(CloudInvocationContext context) throws CloudInvocationException {
        String endpointURL = null;
        // hack
        if (CloudAdapterUtil.isLitmusPlayback(context)) {
            endpointURL = "https://dummyhost.example:10614/dummy/dummyservice?WSDL";     	
        } else {
            endpointURL = (String)context.getContextObject("endpointURL");
            if (endpointURL == null) {
                endpointURL = 
                        (String)context.getCloudConnectionProperties().get("endpointURL");
            }
            if (endpointURL == null) {
                Session session = context.getSession();
                if (session != null && session.isValid()) {
                    endpointURL = 
(String)session.getSessionProperty("endpointURL");
                }
            }
            if (endpointURL == null) {
                RuntimeIntegrationModel rim = 
                    context.getRuntimeIntegrationModel();
                String targetWSDLURL =
                    SOAPUtil.getTargetWSDLURL(context);
                if (targetWSDLURL == null && rim != null) {
                    if (rim.getSourceWSDLMetadata() != null) {
                        endpointURL =
                                rim.getSourceWSDLMetadata().getEndpointURL();
                    }
                }
            }
            if (endpointURL == null) {
                endpointURL = getEndpointURLFromWSDL(context);
            }
            if (endpointURL == null) {
                throw new CloudInvocationException("Unable to find endpoint url");
            }
            

        }  
        return endpointURL;
    }
    
    private static String getEndpointURLFromWSDL(CloudInvocationContext context) throws CloudInvocationException {
        Definition def = getTargetDefinition(context);
        Service targetService = getTargetWSDLService(context, def);
        // When "inboundAsyncEnabled" is "true" in the operation properties and no service is
        // found, a fixed URL is returned instead of an exception.
        boolean isCallbackEnabled = Boolean.parseBoolean((String)context.getCloudOperationProperties().get("inboundAsyncEnabled"));
        if (isCallbackEnabled && targetService == null) {
            return "https://dummyhost.example:10614/dummy/dummyservice?WSDL";     	
        }        if (targetService == null) {
            throw new CloudInvocationException("Unable to find service in target WSDL");
        }
        Port targetPort = getTargetWSDLPort(context, def, targetService);
        if (targetPort == null) {
            throw new CloudInvocationException("Unable to find a port in service "+targetService.getQName().toString());

        }
        String address = null;
        List extensions = targetPort.getExtensibilityElements();
        // A SOAP 1.1 address ends the search at once. A SOAP 1.2 address is kept while the search
        // continues, so a later SOAP 1.1 address replaces it, and among several SOAP 1.2 addresses
        // the last one wins. The result is null when the port has neither.
        for (Object o : extensions) {
            if (o instanceof SOAPAddress) {
                address = ((SOAPAddress)o).getLocationURI();
                break;
            } else if (o instanceof SOAP12Address) {
                address = ((SOAP12Address)o).getLocationURI();
            }
        }

        return address;
        
    }
    /**
     * A "targetPort" connection property is looked up as a port name; otherwise the first key in
     * the port map's iteration order is used. The result is null when that name is absent or the
     * service has no ports.
     */
    private static Port getTargetWSDLPort(CloudInvocationContext context, Definition def,
                                   Service service) {
        Port targetPort = null;
        String portName = (String)context.getCloudConnectionProperties().get("targetPort");
        if (portName != null) {
            targetPort = service.getPort(portName);
        } else {
            Map allPorts = service.getPorts();
            if (allPorts != null && allPorts.size() > 0){
                portName = (String) allPorts.keySet().toArray()[0];
                targetPort = service.getPort(portName);
            }
        }  
        return targetPort;
    }

    /**
     * "targetService" is qualified with the definition's target namespace, so a service declared
     * in another namespace is not found by name. Without the property, the first QName in the
     * services map's iteration order is used.
     */
    private static Service getTargetWSDLService(CloudInvocationContext context, Definition def) {
        Service targetService = null;
        String serviceName =
            (String)context.getCloudConnectionProperties().get("targetService");
        if (serviceName != null) {
            QName serviceQName =
                new QName(def.getTargetNamespace(), serviceName);
            targetService = def.getService(serviceQName);
        } else {
            Map services = def.getServices();
            if (services != null && services.size() > 0) {
                Set serviceKeys = services.keySet();
                QName serviceQName = (QName) serviceKeys.toArray()[0];
                targetService = def.getService(serviceQName);
            }
        }
        return targetService;
    }    

    /**
     * Returns null when nothing is cached and no WSDL URL is configured.
     */
    public static Definition getTargetDefinition(CloudInvocationContext context) throws CloudInvocationException {
        Definition def = (Definition)context.getContextObject("wsdlDefinition");
        context.getLoggingService();
        if (def == null) {
            String wsdlURL = getTargetWSDLURL(context);
            if (wsdlURL != null) {
                // parse WSDL here
                def = CloudAdapterUtil.parseDefinition(wsdlURL, context);
                context.setContextObject("wsdlDefinition", def);
            }
        }
        
        return def;
    }

    /**
     * serviceWSDLURL is read from the operation properties first and the connection properties
     * second, and replaces targetWSDLURL whenever it is set. For example, "a.wsdl" with
     * targetWSDLURL "b.wsdl" gives "a.wsdl", while an unset serviceWSDLURL gives "b.wsdl" or null.
     */
    public static String getTargetWSDLURL(CloudInvocationContext context) {

        String wsdlURL = null;
        CloudAdapterLoggingService logger = context.getLoggingService();
        String serviceWsdlURL = (String)context.getCloudOperationProperties().get("serviceWSDLURL");
        if (serviceWsdlURL == null) {
            serviceWsdlURL = 
                    (String)context.getCloudConnectionProperties().get("serviceWSDLURL");
        }
        wsdlURL = (String)context.getCloudConnectionProperties().get("targetWSDLURL");
        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("SOAPEndpoint#getTargetWSDLURL serviceWSDLURL = ["+serviceWsdlURL+
                                "], targetWSDLURL =["+wsdlURL+"]");
        } 

        // serviceWSDLURL should over-ride targetWSDLURL
        if (serviceWsdlURL != null && !serviceWsdlURL.equals(wsdlURL)) {
            if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                logger.logDebug("SOAPEndpoint#getTargetWSDLURL will use serviceWSDLDURL  = ["+serviceWsdlURL+
                                    "]");
            } 
            wsdlURL = serviceWsdlURL;
        }
        return wsdlURL;
    }
    
    /**
     * The empty prefix map binds no prefix, so SimpleNamespaceContext returns null for any prefix
     * in the queries. The result is null for a null or empty list, and an empty list when rootElm
     * is null.
     */
    public static List<Element> getAllElements(Element rootElm,
                                               List<String> xPathsList) {
        List<Element> binElemList = new ArrayList<Element>();
        if (xPathsList == null || xPathsList.isEmpty()) {
            return null;
        }
        Map<String, String> prefixNameSpaceMap =
            new HashMap<String, String>();
        List result = getElements(rootElm, xPathsList, prefixNameSpaceMap);
                if (result != null) {
                    binElemList.addAll(result);
                }
        
        return binElemList;
    }
    
}
