/*
 * Stand-in for the host's cloud adapter helpers: WSDL reading, writing and re-pointing with wsdl4j,
 * the caller's identity from the JDK's access-control Subject, JWT verification with the trust
 * service, and host-only services (suite tokens) answered as absent.
 */
package oracle.tip.adapter.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.Principal;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.TokenGenerationException;

import org.xml.sax.InputSource;

public final class CloudAdapterUtil {

    /** Connection property naming the adapter plugin. */
    private static final String PLUGIN_ID = "pluginID";
    /** Plugin id of the adapter that runs collocated with the integration. */
    private static final String LOCAL_ADAPTER_PLUGIN_ID = "localCloudAdapter";
    /** Header a parent flow sets when it calls a child flow. */
    private static final String PARENT_FLOW_HEADER = "X-Oracle-OIC-Flow";

    private static final Set<String> ANONYMOUS = Set.of("anonymous", "<anonymous>");

    private CloudAdapterUtil() {
    }

    // ---- WSDL ------------------------------------------------------------------------------

    private static WSDLReader newReader() throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        return reader;
    }

    /** Reads the WSDL at the URL, with its imports. */
    public static Definition parseWSDL(URL url) throws WSDLException, IOException, URISyntaxException {
        if (url == null) {
            throw new IOException("No WSDL URL given");
        }
        return newReader().readWSDL(url.toURI().toString());
    }

    /** Reads a WSDL from text; relative imports are resolved against baseURI (may be null). */
    public static Definition parseWSDL(String baseURI, String wsdl) throws WSDLException {
        return newReader().readWSDL(baseURI, new InputSource(new StringReader(wsdl)));
    }

    /** Writes the WSDL as text. */
    public static String serializeWSDL(Definition definition) throws WSDLException {
        StringWriter out = new StringWriter();
        WSDLFactory.newInstance().newWSDLWriter().writeWSDL(definition, out);
        return out.toString();
    }

    /**
     * Points every SOAP 1.1, SOAP 1.2 and HTTP address of every service port (in the definition and
     * the WSDLs it imports) to the given location. The definition is changed in place and returned.
     */
    public static Definition replaceBindings(Definition definition, String location) {
        replaceAddresses(definition, location, new HashSet<Definition>());
        return definition;
    }

    private static void replaceAddresses(Definition def, String location, Set<Definition> seen) {
        if (def == null || !seen.add(def)) {
            return;
        }
        Map<?, ?> services = def.getServices();
        if (services != null) {
            for (Object s : services.values()) {
                Map<?, ?> ports = ((Service) s).getPorts();
                if (ports == null) {
                    continue;
                }
                for (Object p : ports.values()) {
                    List<?> exts = ((Port) p).getExtensibilityElements();
                    if (exts == null) {
                        continue;
                    }
                    for (Object e : exts) {
                        if (e instanceof SOAPAddress) {
                            ((SOAPAddress) e).setLocationURI(location);
                        } else if (e instanceof SOAP12Address) {
                            ((SOAP12Address) e).setLocationURI(location);
                        } else if (e instanceof HTTPAddress) {
                            ((HTTPAddress) e).setLocationURI(location);
                        }
                    }
                }
            }
        }
        Map<?, ?> imports = def.getImports();
        if (imports != null) {
            for (Object list : imports.values()) {
                for (Object imp : (Collection<?>) list) {
                    replaceAddresses(((Import) imp).getDefinition(), location, seen);
                }
            }
        }
    }

    /**
     * True when the WSDL's operations are all request-response (have an output), which is how a
     * synchronous endpoint is declared; false for one-way operations or a WSDL without operations.
     */
    public static boolean isOperationSync(Definition definition) {
        if (definition == null) {
            return false;
        }
        Map<?, ?> portTypes = definition.getAllPortTypes();
        boolean any = false;
        if (portTypes != null) {
            for (Object pt : portTypes.values()) {
                List<?> operations = ((PortType) pt).getOperations();
                if (operations == null) {
                    continue;
                }
                for (Object o : operations) {
                    Operation op = (Operation) o;
                    if (op.getOutput() == null) {
                        return false;
                    }
                    any = true;
                }
            }
        }
        return any;
    }

    // ---- collocation -----------------------------------------------------------------------

    /** True when the connection's plugin id is that of the collocated local adapter. */
    public static boolean isLocalAdapter(Map connectionProperties) {
        if (connectionProperties == null) {
            return false;
        }
        Object pluginId = connectionProperties.get(PLUGIN_ID);
        return pluginId != null && LOCAL_ADAPTER_PLUGIN_ID.equalsIgnoreCase(pluginId.toString());
    }

    /**
     * The endpoint to call for a collocated invocation. There is no separate local address here, so
     * a valid URL is returned as given.
     * @throws MalformedURLException when the endpoint is not a URL
     */
    public static String getUpdatedEndpoint(String endpoint, CloudInvocationContext context) throws MalformedURLException {
        new URL(endpoint);
        return endpoint;
    }

    /** False: optimized (token-based) collocated calls need the host's suite token service. */
    public static boolean isOptimizedInvocationAllowedForTargetEndpoint(CloudInvocationContext context) {
        return false;
    }

    /** The suite token for a collocated call; null, as there is no suite token service. */
    public static String getIsuiteAuthToken(CloudInvocationContext context) throws TokenGenerationException {
        return null;
    }

    /** True when the request carries the parent-flow header and a bearer token. */
    public static boolean isRequestFromParentFlow(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        String auth = request.getHeader("Authorization");
        return "1".equals(request.getHeader(PARENT_FLOW_HEADER)) && auth != null && auth.startsWith("Bearer ");
    }

    /**
     * Verifies a token's signature (and validity period) against the key under the alias in the
     * trust service; false for a token that cannot be read.
     */
    public static boolean verifyJwtToken(String token, String alias) {
        try {
            return new oracle.security.restsec.jwt.JwtToken(token).verify(alias);
        } catch (oracle.security.restsec.jwt.JwtException e) {
            return false;
        }
    }

    // ---- identity --------------------------------------------------------------------------

    @SuppressWarnings("removal")
    private static Subject currentSubject() {
        return Subject.getSubject(AccessController.getContext());
    }

    /** Name of the first principal of the calling Subject, or null when there is none. */
    public static String getAuthenticatedUserName() {
        Subject subject = currentSubject();
        if (subject == null) {
            return null;
        }
        for (Principal p : subject.getPrincipals()) {
            if (p.getName() != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** True when the caller is an authenticated, non-anonymous user. */
    public static boolean isAuthenticatedUserValid() {
        String name = getAuthenticatedUserName();
        return name != null && !name.isEmpty() && !ANONYMOUS.contains(name.toLowerCase());
    }

    /** The calling Subject's principals, serialised and Base64-encoded; null when there is no Subject. */
    public static String getAuthenticatedSubjectInBase64() {
        Subject subject = currentSubject();
        if (subject == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new Subject(false, subject.getPrincipals(), new HashSet<Object>(), new HashSet<Object>()));
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads an object written by getAuthenticatedSubjectInBase64.
     * @throws IllegalArgumentException when the text is not such an object
     */
    public static Object getObjectFromBase64SerializedString(String base64) {
        if (base64 == null) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not Base64 text", e);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            Object o = in.readObject();
            if (!(o instanceof Subject)) {
                throw new IllegalArgumentException("Not a Subject: " + (o == null ? null : o.getClass().getName()));
            }
            return o;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not a serialised Subject: " + e.getMessage(), e);
        }
    }

    // ---- credentials -----------------------------------------------------------------------

    /** Re-reads the credentials under the key and map: the in-memory store needs no re-reading. */
    public static void refreshCSFCred(String key, String map) throws Exception {
    }
}
