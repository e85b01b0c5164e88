/* Stand-in for the adapters' common utilities: string checks, DOM serialisation, WSDL walking, environment look-ups. */
package oracle.cloud.adapter.common.api.util;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.cloud.adapter.common.CommonConstants;
import oracle.cloud.adapter.common.model.RuntimeIntegrationModel;
import oracle.cloud.adapter.common.model.SourceWSDLMetadata;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CommonUtils {

    private static final Logger LOGGER = Logger.getLogger("oracle.cloud.adapter.common");

    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String SOAP12_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";

    /** "v01", "v1", "v01.02.0000", "v01_02" and the like. */
    private static final Pattern ICS_VERSION = Pattern.compile("^[vV](\\d+)(?:[._](\\d+))?(?:[._]\\d+)*$");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CommonUtils() {
    }

    /** True for null and for blank text (same rule as RESTUtil.isNull). */
    public static boolean isNull(String s) {
        return RESTUtil.isNull(s);
    }

    /** Text without control characters (line breaks, tabs, etc.), so it is safe as a path or in a log line. */
    public static String getValidString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** True when the schema element has child elements. */
    public static boolean elementHasChildren(XSDElement element) {
        if (element == null) {
            return false;
        }
        XSDNode[] children = element.getChildElements();
        return children != null && children.length > 0;
    }

    /**
     * Serialises a DOM node. A Document keeps its XML declaration, any other node is written
     * without one.
     *
     * @param encoding output encoding, UTF-8 when null
     * @param pretty indent the output
     * @return the text, or null when the node is null or cannot be written
     */
    public static String getDomAsString(Node node, String encoding, boolean pretty) {
        if (node == null) {
            return null;
        }
        try {
            StringWriter writer = new StringWriter();
            newTransformer(node, encoding, pretty).transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Cannot serialise the DOM node", e);
            return null;
        }
    }

    /** Same as getDomAsString, as bytes in the encoding (UTF-8 when null). */
    public static byte[] getDomAsBytes(Node node, String encoding) {
        if (node == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            newTransformer(node, encoding, false).transform(new DOMSource(node), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Cannot serialise the DOM node", e);
            return null;
        }
    }

    private static Transformer newTransformer(Node node, String encoding, boolean pretty) throws Exception {
        String enc = encoding == null ? "UTF-8" : Charset.forName(encoding).name();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, enc);
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
        if (pretty) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        return transformer;
    }

    /** Indented JSON; text that is not JSON (or null) is returned unchanged. */
    public static String prettyJson(String json) {
        if (json == null || json.trim().length() == 0) {
            return json;
        }
        try {
            JsonNode tree = MAPPER.readTree(json);
            if (tree == null) {
                return json;
            }
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
        } catch (Exception e) {
            return json;
        }
    }

    /** The innermost cause of the chain (the throwable itself when it has no cause). */
    public static Throwable getRootCause(Throwable t) {
        if (t == null) {
            return null;
        }
        Set<Throwable> seen = new HashSet<Throwable>();
        Throwable current = t;
        while (current.getCause() != null && seen.add(current)) {
            current = current.getCause();
        }
        return current;
    }

    public static void logExceptionStack(Level level, Throwable t) {
        if (t != null && LOGGER.isLoggable(level)) {
            LOGGER.log(level, t.getMessage(), t);
        }
    }

    /**
     * A setting of the environment: the system property of that name, else the environment
     * variable of that name, else the environment variable with dots as underscores in upper case.
     * Null when none is set.
     */
    public static String discoverProperty(String name) {
        if (name == null) {
            return null;
        }
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name);
        }
        if (value == null) {
            value = System.getenv(name.replace('.', '_').replace('-', '_').toUpperCase(Locale.ROOT));
        }
        return value;
    }

    /** A feature flag: true only when the setting of that name (see discoverProperty) reads "true". */
    public static boolean isFeatureEnabled(String featureName) {
        return Boolean.parseBoolean(discoverProperty(featureName));
    }

    /** Government-region mode (setting "adapter.gov.mode"); payloads are then kept out of logs. */
    public static boolean isGovMode() {
        return isFeatureEnabled("adapter.gov.mode");
    }

    /** Running outside the cloud service (setting "adapter.onprem"). */
    public static boolean isOnPremContext() {
        return isFeatureEnabled("adapter.onprem");
    }

    /** Single-tenant pod (setting "adapter.single.tenant.pod"). */
    public static boolean isSingleTenantPoD() {
        return isFeatureEnabled("adapter.single.tenant.pod");
    }

    /** Internal compute node that skips user authorization (setting "adapter.internal.compute"). */
    public static boolean isInternalCompute() {
        return isFeatureEnabled("adapter.internal.compute");
    }

    /**
     * The server's base URL, ending with "/": the setting "adapter.base.url.https" (secure) or
     * "adapter.base.url.http", else the scheme with this host's name.
     */
    public static String getBaseURLs(boolean secure) {
        String url = discoverProperty(secure ? "adapter.base.url.https" : "adapter.base.url.http");
        if (isNull(url)) {
            String host;
            try {
                host = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Exception e) {
                host = "localhost";
            }
            url = (secure ? "https://" : "http://") + host;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Turns an old-style flow version segment into the current form: "v01" gives "1.0",
     * "v01.02.0000" gives "1.2". Anything else is returned unchanged.
     */
    public static String getFormattedFlowVersion(String version) {
        if (version == null) {
            return null;
        }
        Matcher m = ICS_VERSION.matcher(version);
        if (!m.matches()) {
            return version;
        }
        int major = Integer.parseInt(m.group(1));
        int minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        return major + "." + minor;
    }

    /**
     * TLS protocol selection for outbound connections. The JDK's default protocols apply; the
     * connection properties are left as they are.
     */
    public static void setupTlsProtocolVersion(Map properties) {
        // JDK defaults apply
    }

    /**
     * Client-certificate alias for two-way SSL. The JDK's default key selection applies; the
     * connection properties are left as they are.
     */
    public static void setupCertificateAliasForTwoWaySSL(Map properties) {
        // JDK defaults apply
    }

    /**
     * The target service of a WSDL: the named service and port (either may be null, then the first
     * one with a SOAP address is taken; names may be local or "{ns}local").
     *
     * @return the metadata, or null when the WSDL has no such service or port
     */
    public static SourceWSDLMetadata createEndpointMetadataFromDefinition(Definition def, String serviceName,
                                                                          String portName) {
        if (def == null) {
            return null;
        }
        Map services = def.getAllServices();
        if (services == null || services.isEmpty()) {
            return null;
        }
        for (Object s : services.values()) {
            Service service = (Service) s;
            if (!isNull(serviceName) && !nameMatches(service.getQName(), serviceName)) {
                continue;
            }
            Map ports = service.getPorts();
            if (ports == null) {
                continue;
            }
            for (Object p : ports.values()) {
                Port port = (Port) p;
                if (!isNull(portName) && !nameMatches(new QName(def.getTargetNamespace(), port.getName()), portName)) {
                    continue;
                }
                SourceWSDLMetadata swm = toMetadata(def, service, port);
                if (swm != null) {
                    return swm;
                }
            }
        }
        return null;
    }

    /**
     * The runtime model of an integration WSDL; its source metadata is the WSDL's first SOAP
     * service (null when it declares none).
     *
     * @throws WSDLException when the definition is null
     */
    public static RuntimeIntegrationModel getRuntimeIntegrationModel(Definition def) throws WSDLException {
        if (def == null) {
            throw new WSDLException(WSDLException.INVALID_WSDL, "No WSDL definition");
        }
        return new RuntimeIntegrationModel(createEndpointMetadataFromDefinition(def, null, null));
    }

    private static boolean nameMatches(QName qname, String name) {
        if (qname == null) {
            return false;
        }
        if (name.startsWith("{")) {
            return QName.valueOf(name).equals(qname);
        }
        return name.equals(qname.getLocalPart());
    }

    private static SourceWSDLMetadata toMetadata(Definition def, Service service, Port port) {
        String soapVersion = null;
        String location = null;
        List ext = port.getExtensibilityElements();
        if (ext != null) {
            for (Object o : ext) {
                if (o instanceof SOAPAddress) {
                    soapVersion = CommonConstants.SOAP_VERSION.SOAP11.toString();
                    location = ((SOAPAddress) o).getLocationURI();
                } else if (o instanceof SOAP12Address) {
                    soapVersion = CommonConstants.SOAP_VERSION.SOAP12.toString();
                    location = ((SOAP12Address) o).getLocationURI();
                } else if (o instanceof ExtensibilityElement) {
                    QName type = ((ExtensibilityElement) o).getElementType();
                    if (type != null && "address".equals(type.getLocalPart())) {
                        if (SOAP11_NS.equals(type.getNamespaceURI())) {
                            soapVersion = CommonConstants.SOAP_VERSION.SOAP11.toString();
                        } else if (SOAP12_NS.equals(type.getNamespaceURI())) {
                            soapVersion = CommonConstants.SOAP_VERSION.SOAP12.toString();
                        } else {
                            continue;
                        }
                        if (o instanceof UnknownExtensibilityElement &&
                            ((UnknownExtensibilityElement) o).getElement() != null) {
                            location = ((UnknownExtensibilityElement) o).getElement().getAttribute("location");
                        }
                    }
                }
                if (soapVersion != null) {
                    break;
                }
            }
        }
        if (soapVersion == null) {
            return null;
        }
        SourceWSDLMetadata swm = new SourceWSDLMetadata();
        swm.setSOAPVersion(soapVersion);
        swm.setEndpointURL(location);
        swm.setWsdlTargetNamespace(def.getTargetNamespace());
        swm.setServiceName(service.getQName());
        swm.setPortName(port.getName());
        Binding binding = port.getBinding();
        if (binding != null && binding.getPortType() != null) {
            swm.setWsdlPortType(binding.getPortType().getQName());
        }
        return swm;
    }
}
