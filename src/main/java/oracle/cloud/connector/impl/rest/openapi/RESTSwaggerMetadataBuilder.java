/*
 * Builds a Swagger 2.0 model of an integration's REST endpoint from its REST configurations and
 * the XML schemas embedded in its WSDL. Construction parses every schema in the WSDL types section
 * with XSOM and converts the element declarations to JSON schema nodes, which are cached per
 * element for later calls. getSwagger fills info, host, base path and scheme from the request URI,
 * then adds security definitions, then adds one path per resource with one operation per HTTP
 * method. Each operation gets parameters read from the parameter and header schemas that the
 * namespace adviser locates, a body and a response that reference collected definitions, and a 500
 * fault response.
 */
package oracle.cloud.connector.impl.rest.openapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.parser.XSOMParser;

import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.FileProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.parser.SwaggerParser;
import io.swagger.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.PortType;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.api.util.RESTNamespaceAdviser;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.RESTConfiguration;
import oracle.cloud.connector.impl.rest.RESTRuntimeNamespaceAdviser;
import oracle.cloud.connector.impl.rest.mvrp.RESTResourceModel;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.BaseSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.ComplexTypeSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaWalker;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SequenceSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.schema.SchemaImpl;
import oracle.soa.rest.converters.RESTConverterException;
import oracle.soa.rest.converters.impl.SchemaFunction;
import oracle.soa.rest.converters.utils.JSONUtils;
import oracle.xml.jaxp.JXTransformer;

import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RESTSwaggerMetadataBuilder {


    /**
     * Class name of the JDK's internal deferred DOM element; parseSchemaDefinitions tests each
     * schema DOM element against it to choose between xercesTransformer and xdkTransformer.
     */
    public static final String XERCES_INTERNAL_DOM_DEFERRED_ELEMENT = "com.sun.org.apache.xerces.internal.dom.DeferredElementNSImpl";
    /**
     * Operation name that is given no operationId in buildSwaggerOperation; the comparison ignores
     * case.
     */
    public static final String DEFAULT_OP = "default";
    private final CloudAdapterLoggingService logger;
    private final CloudInvocationContext context;
    private RESTNamespaceAdviser nsAdviser;
    /**
     * Name under which the shared fault schema is stored among the definitions and referenced from
     * each 500 response.
     */
    private final String defaultFaultName = "APIInvocationError";
    private Swagger swagger;
    /**
     * Inline schemas registered by getDefinitionsNode under their definition name; resolveAll
     * looks here when a referenced name is not in the schema function's cache.
     */
    private final Map<String, ObjectNode> extraDefinitions = new HashMap<String, ObjectNode>();
    private Definition definition;
    private final SchemaFunction schemaFunction;
    /**
     * Matches a quoted definition reference: group 1 is the whole reference and group 2 the
     * definition name, so "#/definitions/Order" yields Order.
     */
    private final Pattern definitionPattern;
    private final XSOMParser schemaParser;
    /**
     * Element QName mapped to its converted JSON node; filled once by populateSchemaMap and read
     * first by getSchema.
     */
    private Map<QName, ObjectNode> schemaMap = new HashMap<>();
    private RESTResourceModel resourceModel;
    private RESTConfiguration singleResourceConfig;
    private String swaggerRequestURI;
    private String swaggerDescription;
    private SwaggerAnalysis swaggerAnalysis;
    /**
     * Transformer factory class that xercesTransformer() asks JAXP for by name.
     */
    private static final String XERCES_TRANSFORMER_FACTORY = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    private final Transformer xdkTransformer = new JXTransformer();
    private final Transformer xercesTransformer;
    /**
     * When set through showExamples, request and response samples are minified and attached as
     * examples.
     */
    private boolean showExamples;
    private static final String PROPERTIES = "properties";
    /**
     * When true, multipart/mixed requests and responses are accepted instead of raising an
     * exception; set through setTargetOpenAPI.
     */
    private boolean targetOpenAPI = false;

    /**
     * Shared setup for both public constructors. parseSchemaDefinitions reads the WSDL definition,
     * the XSOM parser, the schema function and the transformers, so all of them are assigned
     * before that final call. Any parsing failure makes construction throw.
     */
    private RESTSwaggerMetadataBuilder(CloudInvocationContext context, String requestURI) throws Exception {
        this.context = context;
        this.logger = context.getLoggingService();
        this.swagger = new Swagger();
        this.swagger.setInfo(new Info());
        this.schemaFunction = new SchemaFunction();
        this.definition = context.getIntegrationWSDL();
        this.definitionPattern = Pattern.compile("\\\"(#/definitions/(.*?))\\\"");
        this.schemaParser = new XSOMParser(SAXParserFactory.newInstance());
        this.nsAdviser = RESTRuntimeNamespaceAdviser.getInstance(context);
        this.swaggerRequestURI = requestURI;
        this.xercesTransformer = xercesTransformer();
        this.swaggerAnalysis = new SwaggerAnalysis();
        parseSchemaDefinitions();

    }

    /**
     * Asks JAXP for the JDK's internal XSLTC factory by class name. If that factory cannot build a
     * transformer, the exception stack is logged at INFO and a JXTransformer is used instead.
     */
    private Transformer xercesTransformer() {
        try {
            return TransformerFactory.newInstance(XERCES_TRANSFORMER_FACTORY, null).newTransformer();
        } catch (TransformerConfigurationException e) {
            CommonUtils.logExceptionStack(Level.INFO, e);
            return new JXTransformer();
        }
    }




    /**
     * Builds a document for a single resource configuration: addPaths emits one path keyed by its
     * resource URI, and the configuration's endpoint description becomes the info description.
     */
    public RESTSwaggerMetadataBuilder(RESTConfiguration configuration, String requestURI, CloudInvocationContext context)
            throws Exception {
        this(context, requestURI);
        this.singleResourceConfig = configuration;
        this.swaggerDescription = configuration.getEndpointDescription();

    }

    /**
     * Builds a document for a resource model that holds many paths, each with its list of
     * configurations; the model's description becomes the info description.
     */
    public RESTSwaggerMetadataBuilder(RESTResourceModel model, String requestURI, CloudInvocationContext context)
            throws Exception {
        this(context, requestURI);
        this.resourceModel = model;
        this.swaggerDescription = model.getDescription();
    }

    /**
     * Fills the shared Swagger object in a fixed order and returns it. addPaths must run after
     * addSecurityDefinition, because addOperationSecurity iterates the security definitions
     * already on the document. Each call adds onto the same object rather than starting over.
     */
    public Swagger getSwagger() throws Exception {
        addSwaggerInfo(context);
        addMisc(context);
        addSecurityDefinition(context);
        addPaths(context);
        return swagger;
    }

    public SwaggerAnalysis getSwaggerAnalysis() {
        return swaggerAnalysis;
    }

    /**
     * Serializes the fully built model as indented JSON through the Swagger library's Json helper.
     */
    public String getSwaggerAsString() throws Exception {

        return Json.pretty(getSwagger());

    }

    public void addSwaggerInfo(CloudInvocationContext context) {
        Info info = swagger.getInfo();
        if (info == null) {
            info = new Info();
        }
        // The unchecked cast assumes this context object, when present, maps strings to strings;
        // when it is absent, title and version stay unset.
        Map<String, String> endpointProperties = (Map<String, String>) context.getContextObject("endpointProperties");

        if (endpointProperties != null) {
            info.setTitle(endpointProperties.get("flow.name"));
            info.setVersion(endpointProperties.get("flow.version"));
        }

        info.setDescription(this.swaggerDescription);
        swagger.setInfo(info);

    }

    /**
     * Derives host, base path and scheme from the URI the metadata was requested at; a malformed
     * URI throws URISyntaxException to the caller.
     */
    public void addMisc(CloudInvocationContext context) throws URISyntaxException {

        URI uri = new URI(swaggerRequestURI);
        swagger.setHost(getHost(uri));
        swagger.setBasePath(getBasePath(uri));
        swagger.addScheme(this.getScheme(uri));

    }

    /**
     * OAUTH_INBOUND adds only OAuth2 and BASIC_AUTH adds only basic. MULTI_TOKEN_INBOUND and any
     * other value, including the empty string getPolicy can return, add both.
     */
    public void addSecurityDefinition(CloudInvocationContext context) throws Exception {

        String policy = getPolicy(context);

        switch (policy) {
            case "OAUTH_INBOUND":
                addOauth2SecurityDefinition();
                break;
            case "BASIC_AUTH":
                addBasicAuthSecurityDefinition();
                break;
            case "MULTI_TOKEN_INBOUND":
            default:
                // both basic and oauth
                addOauth2SecurityDefinition();
                addBasicAuthSecurityDefinition();
                break;
        }

    }

    private void addBasicAuthSecurityDefinition() {
        SecuritySchemeDefinition securitySchemeDefinition = getBasicAuthSecurityDef();
        // The key is the scheme type followed by "Authentication"; for the library's basic
        // definition, whose type is "basic", this gives "basicAuthentication".
        String securityName = securitySchemeDefinition.getType() + "Authentication";
        swagger.addSecurityDefinition(securityName, securitySchemeDefinition);

    }

    private void addOauth2SecurityDefinition() {
        SecuritySchemeDefinition securitySchemeDefinition = getOAuth2SecurityDef();
        String securityName = securitySchemeDefinition.getType() + "Authentication";
        swagger.addSecurityDefinition(securityName, securitySchemeDefinition);

    }

    /**
     * When the connection property rest.inbound.security.configurable parses as true, returns the
     * securityPolicy property, or an empty string if that property is absent. Any other value
     * yields MULTI_TOKEN_INBOUND; so does a missing property, since Boolean.parseBoolean(null) is
     * false. The result is never null, which the switch in addSecurityDefinition relies on.
     */
    private String getPolicy(CloudInvocationContext context){
        String policy;
        String inBoundSecurityConfigurable =
                (String)context.getCloudConnectionProperties().get("rest.inbound.security.configurable");

        if(Boolean.parseBoolean(inBoundSecurityConfigurable)) {
            Object policyObj = context.getCloudConnectionProperties().get("securityPolicy");
            policy = (policyObj != null) ? (String) policyObj : "";
        }else {
            policy = "MULTI_TOKEN_INBOUND";
        }

        return policy;
    }

    private SecuritySchemeDefinition getBasicAuthSecurityDef() {
        return new BasicAuthDefinition();
    }

    /**
     * Copies the authorization URL, token URL, flow and scopes from a new
     * SecurityAssistant.AuthorizationFlow; addOperationSecurity later turns the scope names into
     * each operation's OAuth2 requirement.
     */
    private SecuritySchemeDefinition getOAuth2SecurityDef() {
        OAuth2Definition oAuth2SecuritySchemeDef = new OAuth2Definition();
        SecurityAssistant.AuthorizationFlow authFlow = new SecurityAssistant.AuthorizationFlow();
        oAuth2SecuritySchemeDef.setAuthorizationUrl(authFlow.getAuthorizationUrl());
        oAuth2SecuritySchemeDef.setTokenUrl(authFlow.getTokenUrl());
        oAuth2SecuritySchemeDef.setFlow(authFlow.getFlow());

        Map<String,String> scopes = authFlow.getScopes();
        oAuth2SecuritySchemeDef.setScopes(scopes);
        return oAuth2SecuritySchemeDef;
    }

    /**
     * URI.getPort returns -1 when no port is given. A URI with host h and port 8080 yields
     * "h:8080"; without a port it yields just "h".
     */
    private String getHost(URI uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port != -1) {
            host = host + ":" + port;
        }
        return host;
    }

    /**
     * Scheme.forValue maps the URI's scheme text, such as http or https, to the library enum.
     */
    private Scheme getScheme(URI uri) {
        return Scheme.forValue(uri.getScheme());
    }

    /**
     * Worked example: "/api/orders/metadata/swagger/" ends with the swagger suffix plus a slash,
     * so it is cut at the last "/metadata/swagger" to "/api/orders". A path ending in a single
     * slash, such as "/api/", loses that slash, but "/" on its own is kept because of the length
     * check. A null path becomes "/".
     */
    private String getBasePath(URI uri) {
        String basePath = uri.getPath();
        if (basePath == null) {
            basePath = "/";
        }
        // remove /metadata/swagger or /metadata/openapi at the end if exists in the basePath
        basePath = basePath.trim();
        if (basePath.endsWith("/metadata/swagger") || basePath.endsWith("/metadata/swagger/")) {
            basePath = basePath.substring(0, basePath.lastIndexOf("/metadata/swagger"));
        }
        if (basePath.endsWith("/metadata/openapi") || basePath.endsWith("/metadata/openapi/")) {
            basePath = basePath.substring(0, basePath.lastIndexOf("/metadata/openapi"));
        }
        if (basePath.length() > 1 && basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }

        return basePath;
    }

    /**
     * Creates the paths map if the document has none. With a resource model, each resource path
     * maps to one Path that combines all of its configurations; otherwise the single
     * configuration's resource URI is the only key.
     */
    public void addPaths(CloudInvocationContext context) throws Exception {

        Map<String, Path> paths = swagger.getPaths();
        if (paths == null) {
            paths = new HashMap<String, Path>();
            swagger.setPaths(paths);

        }

        if (this.resourceModel != null) {
            Map<String, List<RESTConfiguration>> pathResourceConfig = resourceModel.getPathResourceConfig();
            List<RESTConfiguration> restConfigurationList = null;

            for (String resourcePath : pathResourceConfig.keySet()) {
                restConfigurationList = pathResourceConfig.get(resourcePath);
                paths.put(resourcePath, getSwaggerPath(restConfigurationList));
            }
        } else {
            String resourcePath = this.singleResourceConfig.getResourceURI();
            paths.put(resourcePath, getSwaggerPath(this.singleResourceConfig));
        }

    }

    /**
     * Used for resource models. A configuration that fails, for example with an unsupported HTTP
     * method or with multipart/mixed outside OpenAPI mode, is logged and left out, and the other
     * operations on the path are still built.
     */
    private Path getSwaggerPath(List<RESTConfiguration> restConfigurationList) throws Exception {
        Path path = new Path();
        for (RESTConfiguration restConfig : restConfigurationList) {
            try{
                addSwaggerOperation(restConfig, path);
            }catch (Exception e){
                logger.logError("Can't create operation due to ", e);
            }
        }
        return path;
    }

    /**
     * Single-configuration variant; unlike the list version, any failure propagates to the caller
     * of getSwagger.
     */
    private Path getSwaggerPath(RESTConfiguration restConfig) throws Exception {
        Path path = new Path();
        addSwaggerOperation(restConfig,path);
        return path;
    }


    /**
     * Builds the operation and attaches its security requirements, then stores it in the Path slot
     * that matches the HTTP method, compared without regard to case. Any method other than GET,
     * PUT, POST, DELETE, OPTIONS or PATCH throws, and the operation is not attached. When two
     * configurations on one path share a method, the later operation replaces the earlier one.
     */
    private void addSwaggerOperation(RESTConfiguration restConfig, Path path) throws Exception {
        Operation operation = buildSwaggerOperation(restConfig);
        addOperationSecurity(operation);
        String method = restConfig.getHttpMethod();
        if ("GET".equalsIgnoreCase(method)) {
            path.setGet(operation);
        } else if ("PUT".equalsIgnoreCase(method)) {
            path.setPut(operation);
        } else if ("POST".equalsIgnoreCase(method)) {
            path.setPost(operation);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            path.setDelete(operation);
        } else if ("OPTIONS".equalsIgnoreCase(method)) {
            path.setOptions(operation);
        } else if ("PATCH".equalsIgnoreCase(method)) {
            path.setPatch(operation);
        } else {
            throw new UnsupportedOperationException("Unsupported method " + method);
        }
    }

    /**
     * Registers the configuration with swaggerAnalysis. For a configuration reported as
     * unsupported, the vendor extensions carried by its support level are copied onto the
     * operation, so that state shows in the generated document; a supported configuration adds
     * nothing.
     */
    private void addOperationSupportInfo(Operation operation,
                                         RESTConfiguration restOperationConfig) {

        SwaggerAnalysis.SupportLevel supportLevel = swaggerAnalysis.addSupportLevel(restOperationConfig);

        boolean supported = supportLevel.isSupported();
        if(!supported) {
            String description = supportLevel.getError();

            Map<String, Object> swaggerVendorExtensions = operation.getVendorExtensions();
            SwaggerAnalysis.VendorExtension ve = supportLevel.getVendorExtension();

            Map<String, String> extensions = ve.getExtensions();
            for (String key : extensions.keySet()) {
                swaggerVendorExtensions.put(key, extensions.get(key));
            }
        }

    }

    /**
     * Adds one security requirement for each security definition on the document. An OAuth2
     * requirement lists every scope name of its definition; basic, or OAuth2 without scopes, gets
     * an empty list. The definitions map must already be filled, which the order of calls in
     * getSwagger ensures.
     */
    private void addOperationSecurity(Operation operation){

        Map<String, SecuritySchemeDefinition> securityDefinitions = swagger.getSecurityDefinitions();

        for(String securityName : securityDefinitions.keySet()){
            List<String> scopes = new ArrayList<String>();
            SecuritySchemeDefinition securitySchemeDefinition = securityDefinitions.get(securityName);
            if(securitySchemeDefinition instanceof OAuth2Definition){
                Map<String, String> oauth2Scopes = ((OAuth2Definition)securitySchemeDefinition).getScopes();
                if (oauth2Scopes != null) {
                    Set<String> scopeValues = oauth2Scopes.keySet();
                    scopes = new ArrayList<String>(scopeValues);
                }
            }
            operation.addSecurity(securityName,scopes);
        }



    }

    /**
     * Sets the info description to the configuration's endpoint description, or to an empty string
     * when it has none.
     */
    private void setEndpointDescription(RESTConfiguration conf) {
        swagger.getInfo().setDescription(conf.getEndpointDescription() != null ? conf.getEndpointDescription() : "");
    }

    /**
     * Assembles an operation in this order: an operationId unless the name is "default", support
     * info, description and summary (both from the operation description), consumes and produces,
     * path, query and header parameters, and finally the request body and the responses.
     * Exceptions from request or response processing propagate.
     */
    public Operation buildSwaggerOperation(RESTConfiguration restOperationConfig)
            throws Exception {

        Operation operation = new Operation();

        String opName = restOperationConfig.getOperationName();
        if(!RESTSwaggerMetadataBuilder.DEFAULT_OP.equalsIgnoreCase(opName)) {
            operation.setOperationId(restOperationConfig.getOperationName());
        }

        addOperationSupportInfo(operation, restOperationConfig);
        operation.setDescription(restOperationConfig.getOperationDescription());
        operation.setSummary(restOperationConfig.getOperationDescription());

        /*** Consumes and Produces **/
        String requestMediaType = restOperationConfig.getRequestMediaType();
        // Media types are added only when set, so a configuration without a request media type has
        // no consumes entry.
        if (requestMediaType != null) {
            operation.addConsumes(requestMediaType);
        }

        String responseMediaType = restOperationConfig.getResponseMediaType();
        if (responseMediaType != null) {
            operation.addProduces(responseMediaType);
        }

        /*** RequestParams **/
        String queryAndTemplateNS = nsAdviser.getParametersNamespaceUri(restOperationConfig.getOperationName());
        // Template parameters become path parameters. They and the query parameters come from two
        // complex types in the same namespace, which the adviser returns for this operation name.
        setParamsOnOperationObject(queryAndTemplateNS, "TemplateParameters", operation, ParameterType.PATH);
        setParamsOnOperationObject(queryAndTemplateNS, "QueryParameters", operation, ParameterType.QUERY);

        /*** RequestHeaders **/
        String httpRequestHeaderNamespaceUri= nsAdviser.getHttpRequestHeaderNamespaceUri(restOperationConfig.getOperationName());
        // Standard and custom request headers come from two complex types in the operation's
        // request header namespace, and all of them become header parameters.
        setParamsOnOperationObject(httpRequestHeaderNamespaceUri, "StandardHTTPHeaders", operation,ParameterType.HEADER);
        setParamsOnOperationObject(httpRequestHeaderNamespaceUri, "CustomHTTPHeaders", operation,ParameterType.HEADER);

        processRequest(operation,restOperationConfig);

        processResponse(operation,restOperationConfig);

        return operation;
    }

    /**
     * Adds nothing when CommonUtils.isNull reports the element name or namespace as null. The
     * multipart checks come before the schema lookup because those cases have no JSON body schema.
     * Otherwise the element's schema is converted, its referenced definitions are merged into the
     * document, and a body parameter referencing it is added.
     */
    private void processRequest(Operation operation,RESTConfiguration restOperationConfig) throws Exception {
        String requestElementName = restOperationConfig.getRequestElementName();
        String requestElementNamespace = restOperationConfig.getRequestElementNamespace();
        if (!CommonUtils.isNull(requestElementName) && !CommonUtils.isNull(requestElementNamespace)) {

            QName name = new QName(requestElementNamespace, requestElementName);

            if(isMultiPartFormDataRequest(restOperationConfig, name)){
                processMultiPartFormDataRequest(operation);
                return;
            }
            if(isMultipartMixedRequest(restOperationConfig)){
                processMultiPartMixedRequest(operation);
                return;
            }
            // addDefinition must run before getBodyParameter, because an empty defNode is what
            // tells getDefinitionNode to store an inline schema.
            ObjectNode objNode = getSchema(name);
            ObjectNode defNode = addDefinition(objNode, restOperationConfig.getRequestSample());
            operation.addParameter(getBodyParameter(name, objNode, defNode,restOperationConfig));
        }
    }

    private boolean isMultipartMixedRequest(RESTConfiguration restOperationConfig) {
        return "multipart/mixed".equals(restOperationConfig.getRequestMediaType());
    }

    /**
     * Form data is recognised only when the media type is multipart/form-data and the element is
     * ParameterList in the fixed namespace. Any other element with that media type goes on to the
     * multipart/mixed check and then to normal schema handling.
     */
    private boolean isMultiPartFormDataRequest(RESTConfiguration restOperationConfig, QName name) {
        return "multipart/form-data".equals(restOperationConfig.getRequestMediaType())&&
                new QName("http://xmlns.oracle.com/cloud","ParameterList").equals(name);
    }

    /**
     * Models the form-data request as a single required file form parameter named upFile, with no
     * schema.
     */
    private void processMultiPartFormDataRequest(Operation operation) {
        FormParameter form = new FormParameter();
        form.setType("file");
        form.setName("upFile");
        form.required(true);
        operation.addParameter(form);
    }

    /**
     * With targetOpenAPI set, the operation gets no body parameter. Otherwise this throws
     * RESTConverterException, which drops the operation when it is built through a resource model.
     */
    private void processMultiPartMixedRequest(Operation operation) throws RESTConverterException {
        if(targetOpenAPI){
            return;
        }
        throw new RESTConverterException("Multipart/Mixed is not supported media type for attachments in swagger. Operation " +
                operation.getOperationId() + " will not be created");
    }

    /**
     * Names the body after the element's local part and references its schema. With examples on
     * and a sample present, the sample is minified through JSONObject; if it is not a JSON object,
     * the original text is kept and a warning is logged. The example is set both on the schema
     * reference and on the parameter under the request media type.
     */
    private BodyParameter getBodyParameter(QName name, ObjectNode objNode, ObjectNode defNode, RESTConfiguration config) {
        BodyParameter bodyParameter = new BodyParameter();
        bodyParameter.setName(name.getLocalPart());
        RefModel schema = new RefModel(getDefinitionNode(objNode,defNode,name.getLocalPart()));
        if(showExamples && config.getRequestSample() != null) {
            String sample = config.getRequestSample();
            try {
                sample = new JSONObject(sample).toString();
            } catch (Exception err) {
                logger.logWarning("Fail to minify request sample: " + err.getMessage(), err);
            }
            schema.setExample(sample);
            bodyParameter.example(config.getRequestMediaType(),sample);
        }
        bodyParameter.setSchema(schema);
        return bodyParameter;
    }

    /**
     * Chooses the $ref target. An empty defNode means resolveAll found no referenced definitions,
     * so objNode is stored in defNode under nodeName and "#/definitions/" plus nodeName is
     * returned, for example "#/definitions/Order". Otherwise objNode is taken to be a {"$ref":
     * ...} node, and its text is returned.
     */
    private String getDefinitionNode(ObjectNode objNode, ObjectNode defNode, String nodeName) {
        String value = "";
        if(defNode.size() == 0){
            defNode.put(nodeName, objNode);
            value = "#/definitions/" + nodeName ;
        }else{
            JsonNode ref = objNode.get("$ref");
            value = ref.textValue();
        }
        return value;
    }


    /**
     * Mirrors processRequest for the response element. A typed response becomes the "default"
     * response, with a schema reference, an optional minified example and response headers,
     * followed by a 500 fault response. Without a response element, only a 204 response is added
     * and no fault response.
     */
    private void processResponse(Operation operation,RESTConfiguration restOperationConfig) throws Exception {
        String responseElementName = restOperationConfig.getResponseElementName();
        String responseElementNamespace = restOperationConfig.getResponseElementNamespace();
        if (!CommonUtils.isNull(responseElementName) && !CommonUtils.isNull(responseElementNamespace)) {
            QName name = new QName(responseElementNamespace, responseElementName);
            if(isMultiPartFormDataResponse(restOperationConfig,name)){
                processMultiPartFormDataResponse(operation);
                return;
            }
            if(isMultipartMixedResponse(restOperationConfig)){
                processMultipartMixedResponse(operation);
                return;
            }
            ObjectNode objectNode = getSchema(name);
            ObjectNode defNode = addDefinition(objectNode, restOperationConfig.getResponseSample());
            Response resp = new Response();
            resp.setDescription("A sample description of the Response");
            RefModel schema =new RefModel(getDefinitionNode(objectNode,defNode, name.getLocalPart()));
            if(showExamples && restOperationConfig.getResponseSample() != null){
                String sample = restOperationConfig.getResponseSample();
                try{
                    sample = new JSONObject(restOperationConfig.getResponseSample()).toString();
                }catch(Exception err){
                    logger.logWarning("Fail to minify response sample: " + err.getMessage(),err);
                }
                schema.setExample(sample);
                resp.example(restOperationConfig.getResponseMediaType(),sample);
            }
            resp.responseSchema(schema);
            // Response headers come from the standard and custom header complex types in the
            // operation's response header namespace.
            String responseHeaderNS = nsAdviser.getHttpResponseHeaderNamespaceUri(restOperationConfig.getOperationName());
            setHeadersOnResponseObject(responseHeaderNS, "StandardHTTPHeaders", resp);
            setHeadersOnResponseObject(responseHeaderNS, "CustomHTTPHeaders", resp);
            operation.addResponse("default",resp);
            setDefaultFaultResponse(operation,resp);
        }
        else {
            Response resp = new Response();
            resp.setDescription("No content defined for this response");
            operation.addResponse("204",resp);
        }
    }

    private boolean isMultipartMixedResponse(RESTConfiguration restOperationConfig) {
        return "multipart/mixed".equals(restOperationConfig.getResponseMediaType());
    }

    private boolean isMultiPartFormDataResponse(RESTConfiguration restOperationConfig, QName name) {
        return "multipart/form-data".equals(restOperationConfig.getResponseMediaType()) &&
                name.equals(new QName("http://xmlns.oracle.com/cloud","ParameterList"));
    }

    /**
     * In OpenAPI mode, adds a default response without a schema plus the 500 fault response;
     * otherwise throws as the request variant does.
     */
    private void processMultipartMixedResponse(Operation operation) throws Exception {
        if(targetOpenAPI){
            Response resp = new Response().description("A sample description of the Response");
            operation.addResponse("default", resp);
            setDefaultFaultResponse(operation,resp);
            return;
        }
        throw new RESTConverterException("Multipart/Mixed is not supported media type for attachments in swagger. Operation " +
                operation.getOperationId() + " will not be created");
    }

    /**
     * A file response gets a FileProperty schema as the default response, plus the 500 fault
     * response.
     */
    private void processMultiPartFormDataResponse(Operation operation) throws Exception{
        Response resp = new Response();
        resp.setDescription("A sample description of the Response");
        Property prop =  new FileProperty();
        resp.setSchema(prop);
        operation.addResponse("default",resp);
        setDefaultFaultResponse(operation,resp);
    }


    public Definition getDefinition() {
        return definition;
    }


    /**
     * Adds the fixed fault schema as definition APIInvocationError and a 500 response that
     * references it. addDefinitionsToSwagger keeps a name that already exists, so only the first
     * call stores the schema; later calls only add the response.
     */
    private void setDefaultFaultResponse(Operation oper,Response resp) throws Exception {
        ObjectNode dNode = JSONUtils.getObjectNode();
        ObjectNode oNode = getDefaultFaultNode();
        dNode.set(defaultFaultName,oNode);
        String defName = "#/definitions/"+defaultFaultName;
        addDefinitionsToSwagger(dNode);
        Response resFault =new Response();
        resFault.setDescription("Faults");
        resFault.setSchema(new RefProperty(defName));
        oper.addResponse("500",resFault);
    }




    /**
     * Gathers every fault of every operation in every WSDL port type. Exactly one fault named
     * APIInvocationError gives the same 500 response as setDefaultFaultResponse; any other count
     * or name builds an ErrorModel definition instead.
     */
    private void setFaultsOnResponse(Operation oper,Response resp) throws Exception{
        Definition def = getDefinition();
        Map allPortTypes = def.getPortTypes();
        List<Fault> faults = new ArrayList<>();
        if (allPortTypes != null) {
            for(Object key :allPortTypes.keySet()){
                PortType portType= (PortType)allPortTypes.get(key);
                if (portType != null) {
                    List operList = portType.getOperations();
                    if (operList != null) {
                        for(int i=0;i<operList.size();i++){
                            javax.wsdl.Operation opn = (javax.wsdl.Operation) operList.get(i);
                            if(opn != null){
                                Map allFaults = opn.getFaults();
                                for(Object ftKey :allFaults.keySet()){
                                    Fault fault = (Fault)allFaults.get(ftKey);
                                    faults.add(fault);
                                }
                            }
                        }
                    }
                }
            }
        }


        if(faults.size() == 1 && faults.get(0).getName().equals(defaultFaultName)){
            ObjectNode dNode = JSONUtils.getObjectNode();
            ObjectNode oNode = getDefaultFaultNode();
            dNode.set(defaultFaultName,oNode);
            String defName = "#/definitions/"+defaultFaultName;
            addDefinitionsToSwagger(dNode);
            Response resFault =new Response();
            resFault.setDescription("Faults");
            resFault.setSchema(new RefProperty(defName));
            oper.addResponse("500",resFault);
        }else{
            // ErrorModel has one property per collected fault, named by position: two faults give
            // Fault1 and Fault2, each a faultCode and faultString object from getFaultNode.
            ObjectNode errorModelNode =JSONUtils.getObjectNode();
            ObjectNode containerNode = JSONUtils.getObjectNode();
            ObjectNode properties = JSONUtils.getObjectNode();
            int i =1;
            for(Fault f:faults){
                String name = "Fault"+i;
                i++;
                properties.set(name,getFaultNode());
            }
            containerNode.set(PROPERTIES,properties);
            errorModelNode.set("ErrorModel",containerNode);
            addDefinitionsToSwagger(errorModelNode);
            Response resFault =new Response();
            resFault.setDescription("Faults");
            resFault.setSchema(new RefProperty("#/definitions/ErrorModel"));
            oper.addResponse("500",resp);
        }
    }

    /**
     * Wraps defs as {"definitions": defs} and lets SwaggerParser turn them into Model objects. If
     * the document has no definitions yet, the parsed map is installed as it is; otherwise only
     * new names are added, so the first definition stored under a name wins and later ones with
     * that name are dropped.
     */
    private void addDefinitionsToSwagger(ObjectNode defs) {
        ObjectNode node = JSONUtils.getObjectNode();
        node.put("definitions", defs);
        SwaggerParser parser = new SwaggerParser();
        Swagger swag = parser.read(node);
        Map<String, Model> defMap = swag.getDefinitions();

        if (defMap != null) {


            Map<String, Model> existing = swagger.getDefinitions();
            if (existing == null) {
                swagger.setDefinitions(defMap);

                return;
            }

            for (String defName : defMap.keySet()) {

                if (existing.containsKey(defName)) {
                    continue;
                } else {

                    swagger.addDefinition(defName, defMap.get(defName));

                }
            }
        }
    }


    /**
     * Builds the fault schema: an object that requires type, title, detail, errorCode and
     * errorDetails. All are strings except errorDetails, an array of at least one object that
     * requires the string fields type, instance, title, errorPath and errorCode.
     */
    ObjectNode getDefaultFaultNode(){
        ObjectNode inner = JSONUtils.getObjectNode();
        inner.set("type",getStringType());
        inner.set("instance",getStringType());
        inner.set("title",getStringType());
        inner.set("errorPath",getStringType());
        inner.set("errorCode",getStringType());

        ObjectNode innerProperties =getObjectType();
        ArrayNode innerReq =JSONUtils.getArrayNode();
        innerReq.add("type");
        innerReq.add("instance");
        innerReq.add("title");
        innerReq.add("errorPath");
        innerReq.add("errorCode");
        innerProperties.set(PROPERTIES,inner);
        innerProperties.set("required",innerReq);

        ObjectNode errorDetails =JSONUtils.getObjectNode();
        errorDetails.put("type","array");
        errorDetails.put("minItems",1);
        errorDetails.set("items",innerProperties);

        ObjectNode outerProp =JSONUtils.getObjectNode();
        outerProp.set("type",getStringType());
        outerProp.set("title",getStringType());
        outerProp.set("detail",getStringType());
        outerProp.set("errorCode",getStringType());
        outerProp.set("errorDetails",errorDetails);

        ArrayNode outerReq =JSONUtils.getArrayNode();
        outerReq.add("type");
        outerReq.add("title");
        outerReq.add("detail");
        outerReq.add("errorCode");
        outerReq.add("errorDetails");

        ObjectNode errorNode = getObjectType();
        errorNode.set(PROPERTIES, outerProp);
        errorNode.set("required", outerReq);
        return errorNode;
    }

    /**
     * Per-fault entry for ErrorModel: faultCode and faultString, both strings and both required;
     * unlike the nodes from getObjectType, it sets no type.
     */
    private ObjectNode getFaultNode() {
        ObjectNode properties = JSONUtils.getObjectNode();
        properties.set("faultCode", getStringType());
        properties.set("faultString", getStringType());
        ArrayNode required =JSONUtils.getArrayNode();
        required.add("faultCode");
        required.add("faultString");
        ObjectNode fault = JSONUtils.getObjectNode();
        fault.set(PROPERTIES, properties);
        fault.set("required", required);
        return fault;
    }


    /**
     * Each call returns a new node, so no field node is shared between schemas.
     */
    private ObjectNode getStringType() {
        ObjectNode faultNode = JSONUtils.getObjectNode();
        faultNode.put("type", "string");
        return faultNode;
    }

    private ObjectNode getObjectType() {
        ObjectNode faultNode = JSONUtils.getObjectNode();
        faultNode.put("type", "object");
        return faultNode;
    }



    /**
     * Converts an element to its JSON schema: a {"$ref"} node for a named definition, or a plain
     * object schema when the element is not declared.
     */
    ObjectNode getSchema(QName element) throws RESTConverterException {
        return getSchema(element, false);
    }

    /**
     * Returns the node cached in schemaMap when present, the same object each time and not a copy.
     * Otherwise the element is looked up in the parsed XSOM schema set and converted. A
     * SAXException from the parser result becomes RESTConverterException.
     */
    private ObjectNode getSchema(QName element, boolean fromJsonSample) throws RESTConverterException {
        if (schemaMap.get(element) != null) {
            return schemaMap.get(element);
        }
        String nameSpace = element.getNamespaceURI();
        String typeName = element.getLocalPart();
        try {
            XSElementDecl eDecl = schemaParser.getResult().getElementDecl(nameSpace,typeName);
            return getJsonNode(eDecl) ;
        }catch (SAXException saxEx) {
            throw new RESTConverterException("Error during Schema parsing");
        }
    }

    /**
     * When examples are on, the example is put on the first collected definition. If defNode is
     * empty, as with an inline schema, no example is put there.
     */
    ObjectNode addDefinition(ObjectNode objNode,String sample) {
        ObjectNode defNode = JSONUtils.getObjectNode();
        resolveAll(objNode,defNode);
        if(showExamples && sample != null && defNode.size() > 0) {
            try{
                sample = new JSONObject(sample).toString();
            } catch(Exception err){
                logger.logWarning("Fail to minify sample: " + err.getMessage(),err);
            }
            ((ObjectNode)defNode.elements().next()).put("example",sample);
        }
        // Collected definitions are merged even when examples are off; defNode is returned so
        // callers can tell whether any were found.
        addDefinitionsToSwagger(defNode);
        return defNode;
    }

    /**
     * Depth-first walk that collects into def every definition reachable from a schema node. Type
     * values are compared through toString, which yields quoted JSON text, hence the quoted
     * literals. Objects recurse into each property and arrays into each items field; a $ref is
     * looked up in the schema function's cache, then in extraDefinitions; any other node recurses
     * into its child values.
     */
    public void resolveAll(JsonNode response, ObjectNode def) {

        if (response == null) return;

        if (response.get("type") != null) {
            if (response.get("type").toString().equalsIgnoreCase("\"object\"")) {

                JsonNode properties = response.get(PROPERTIES);
                if (properties != null) {
                    Iterator<String> props = properties.fieldNames();
                    while (props.hasNext()) {
                        String propName = props.next();
                        JsonNode prop = properties.get((propName));
                        resolveAll(prop, def);
                    }
                }
            } else if (response.get("type").toString().equalsIgnoreCase("\"array\"")) {
                // Each field of items is wrapped in its own one-field object before the recursion,
                // so an items node {"$ref": X} is walked as a reference node and X is collected.
                JsonNode items = response.get("items");
                Iterator<String> iter = items.fieldNames();
                while (iter.hasNext()) {
                    String fn = iter.next();
                    JsonNode val = items.get(fn);
                    ObjectNode objNode = JSONUtils.getObjectNode();
                    objNode.set(fn, val);
                    resolveAll(objNode, def);
                }

            }

        } else if (response.get("$ref") != null) {

            JsonNode refObj = response.get("$ref");

            // toString on the reference text node includes the surrounding quotes, which
            // definitionPattern requires; for "#/definitions/Order", group 2 is Order.
            Matcher match = definitionPattern.matcher(refObj.toString());


            while (match.find()) {

                String ref = match.group(1);
                String name = match.group(2);


                // A name already collected is skipped, which also ends the recursion when
                // definitions refer to each other in a cycle.
                if (def.get(name) != null) {
                    continue;
                }
                ObjectNode obj = (ObjectNode) schemaFunction.getCache().get(name);
                if (obj == null) {
                    obj = extraDefinitions.get(name);
                }
                // The definition is stored before the recursion into it, so the check above
                // already sees it. An unresolved name stores nothing, and the recursive call
                // returns at once on null.
                if (obj != null) {
                    def.put(name, obj);
                }

                resolveAll(obj, def);
            }
        } else {

            Iterator<JsonNode> elements = response.elements();
            while (elements.hasNext()) {
                resolveAll(elements.next(), def);

            }


        }
    }

    /**
     * Turns a WSDL types entry into a SchemaSchemaElement: one is used directly, while a
     * SchemaImpl or an unknown extensibility element is walked from its DOM element. Any other
     * kind throws IllegalStateException.
     */
    private SchemaSchemaElement getSchemaSchemaElement(Object extensibilityElement) {
        if(extensibilityElement instanceof SchemaSchemaElement)
            return (SchemaSchemaElement)extensibilityElement;
        else if(extensibilityElement instanceof SchemaImpl)
            return SchemaWalker.walkSchema(((SchemaImpl)extensibilityElement).getElement());
        else if(extensibilityElement instanceof UnknownExtensibilityElement)
            return SchemaWalker.walkSchema(((UnknownExtensibilityElement)extensibilityElement).getElement());
        else throw new IllegalStateException("The state of the extensibility element cannot be processed.");
    }


    /**
     * In each schema whose target namespace equals ns, finds the complex types named elementName
     * (case ignored) and maps each element of their sequences to its type attribute text:
     * name="id" type="xsd:string" gives id -> xsd:string. A missing attribute maps to null, a
     * repeated name keeps the last type, and no match gives an empty map. The result is a HashMap,
     * so parameter order is not fixed.
     */
    public Map<String, String> getParameters(String ns, String elementName) {
        Map<String, String> params = new HashMap<String, String>();
        Definition def = getDefinition();
        List extensibilityElements = def.getTypes().getExtensibilityElements();
        if (extensibilityElements != null && extensibilityElements.size() > 0) {

            for (int i = 0; i < extensibilityElements.size(); i++) {
                SchemaSchemaElement schemaElement =getSchemaSchemaElement(extensibilityElements.get(i));

                if(schemaElement.getTargetNamespaceURI().equals(ns)){
                    Iterator iter = schemaElement.getChildElements();
                    while (iter.hasNext()) {
                        BaseSchemaElement complex = (BaseSchemaElement) iter.next();

                        if (complex instanceof ComplexTypeSchemaElement) {
                            if (elementName.equalsIgnoreCase(complex.getAttributeValueOrNull("name"))) {
                                Iterator complexIter = complex.getChildElements();
                                while (complexIter.hasNext()) {
                                    BaseSchemaElement sequence = (BaseSchemaElement) complexIter.next();
                                    if (sequence instanceof SequenceSchemaElement) {
                                        Iterator seqIter = sequence.getChildElements();
                                        while (seqIter.hasNext()) {
                                            BaseSchemaElement headerElement = (BaseSchemaElement) seqIter.next();
                                            params.put(headerElement.getAttributeValueOrNull("name"), headerElement.getAttributeValueOrNull("type"));
                                        }
                                    }
                                }
                            }
                        }

                    }

                }
            }
        }


        return params;
    }




    /**
     * Adds one parameter of paramType per schema entry, its name denormalized through the adapter
     * util CommonUtils and its type mapped by getJsonFormat. Callers here pass only PATH, QUERY or
     * HEADER.
     */
    private void setParamsOnOperationObject(String nameSpace, String name, Operation operation,ParameterType paramType){
        Map<String, String>paramMap = getParameters(nameSpace,name);
        if (paramMap != null && paramMap.size() > 0) {
            for (String paramName : paramMap.keySet()) {
                String headerDataType = paramMap.get(paramName);

                AbstractSerializableParameter param = getParameter(paramType);
                param.setName(oracle.cloud.adapter.util.CommonUtils.denormalize(paramName));
                param.setType(getJsonFormat(headerDataType));
                operation.addParameter(param);
            }
        }
    }

    /**
     * Each header found becomes a response header with the name from the schema, not denormalized;
     * its property is always a string, whatever type the schema gives.
     */
    private void setHeadersOnResponseObject(String nameSpace, String name, Response response) throws Exception{
        Map<String, String>paramMap = getParameters(nameSpace,name);
        if (paramMap != null && paramMap.size() > 0) {
            for (String paramName : paramMap.keySet()) {
                String headerDataType = paramMap.get(paramName);
                AbstractSerializableParameter param = getParameter(ParameterType.HEADER);
                param.setName(paramName);
                param.setType(getJsonFormat(headerDataType));
                response.addHeader(paramName, new StringProperty());
            }
        }
    }



    /**
     * Maps the parameter kind to the matching library parameter class; BODY has no mapping here
     * and yields null.
     */
    private AbstractSerializableParameter getParameter(ParameterType parameterType) {
        if (ParameterType.PATH.equals(parameterType))
            return new PathParameter();
        else if (ParameterType.HEADER.equals(parameterType))
            return new HeaderParameter();
        else if (ParameterType.QUERY.equals(parameterType))
            return new QueryParameter();
        else if (ParameterType.FORM.equals(parameterType))
            return new FormParameter();
        else
            return null;
    }

    enum ParameterType {
        PATH, QUERY, HEADER, BODY, FORM
    }



    /**
     * Drops a single namespace prefix, then maps double and float to number and short to integer.
     * "xsd:double" splits into two parts, keeps "double" and returns "number"; "xsd:short" returns
     * "integer"; "string" passes through unchanged; a value with two colons splits into three
     * parts and is returned whole.
     */
    public String getJsonFormat(String format) {
        String[] arr = format.split(":");
        String sFor = format;
        if (arr.length == 2) sFor = arr[1];
        if ("double".equalsIgnoreCase(sFor)) return "number";
        if ("float".equalsIgnoreCase(sFor)) return "number";
        if ("short".equalsIgnoreCase(sFor)) return "integer";
        return sFor;
    }

    private ObjectNode getJsonNode(XSElementDecl eDecl) {
        return getJsonNode(eDecl, false);
    }

    /**
     * A null declaration becomes a plain {"type":"object"}. Otherwise the schema function's result
     * is keyed by the element name, and a topLevelArray property replaces it with the array schema
     * under that property. An inline schema is registered in extraDefinitions and a $ref node is
     * returned; a schema that is already a $ref is returned unchanged. An element Order whose
     * namespace has no payload operation name gives {"$ref":"#/definitions/Order"}.
     */
    private ObjectNode getJsonNode(XSElementDecl eDecl, boolean fromJsonSample) {
        if (eDecl == null) {
            ObjectNode temp = JSONUtils.getObjectNode();
            temp.put("type", "object");
            return temp;
        }
        ObjectNode objNode = (ObjectNode) eDecl.apply(schemaFunction);
        ObjectNode inner = (ObjectNode) objNode.get(eDecl.getName());
        if (null != inner && null != inner.get(PROPERTIES) && null != inner.get(PROPERTIES).get("topLevelArray")) {
            inner = (ObjectNode) inner.get(PROPERTIES).get("topLevelArray");
        }
        if (inner.get("$ref") == null) {
            if (fromJsonSample) {
                return getDefinitionsNodeFromSample(getDefName(eDecl.getTargetNamespace(), eDecl.getName()), inner);
            }
            return getDefinitionsNode(getDefName(eDecl.getTargetNamespace(), eDecl.getName()), inner);
        }
        return inner;

    }


    /**
     * Prefixes the local part with the payload operation name that RESTNamespaceAdviser derives
     * from the namespace, if there is one: operation op and element Req give "op-Req". Otherwise
     * the local part is used on its own.
     */
    private String getDefName(String ns,String localpart){
        String defName ="";
        String operationNameForPayload= RESTNamespaceAdviser.getOperationNameForPayload(ns);
        if(!CommonUtils.isNull(operationNameForPayload)){
            defName = operationNameForPayload+"-"+localpart;
        }else{
            defName = localpart;
        }

        return defName;
    }


    /**
     * When the schema has exactly one property, that property's name becomes the definition name,
     * since the loop returns on its first pass; otherwise the given name is used.
     */
    private ObjectNode getDefinitionsNodeFromSample(String localPart, ObjectNode inner) {
        JsonNode properties = inner.get(PROPERTIES);
        if (properties != null && properties.size() == 1) {
            Iterator<String> props = properties.fieldNames();
            while (props.hasNext()) {
                String propName = props.next();
                return getDefinitionsNode(propName, inner);
            }
        }
        return getDefinitionsNode(localPart, inner);
    }







    /**
     * Registers the schema in extraDefinitions, replacing any earlier schema of that name, and
     * returns a reference node pointing to it.
     */
    private ObjectNode getDefinitionsNode(String definitionName, ObjectNode inner) {
        ObjectNode retNode = JSONUtils.getObjectNode();
        extraDefinitions.put(definitionName, inner);
        retNode.put("$ref", "#/definitions/" + definitionName);
        return retNode;
    }

    /**
     * Loads every schema of the WSDL types section into the XSOM parser, serializing each DOM
     * element to bytes first because the parser reads streams. After all are parsed, the schema
     * function is applied to each complex type except anyType and to each element declaration, and
     * populateSchemaMap caches the converted elements. This must run before any operation is
     * built, which the constructor ensures.
     */
    public void parseSchemaDefinitions() throws Exception {
        Definition def = getDefinition();
        List extensibilityElements = def.getTypes().getExtensibilityElements();
        if (extensibilityElements != null && extensibilityElements.size() > 0) {

            for (int i = 0; i < extensibilityElements.size(); i++) {
                SchemaSchemaElement schemaElement = getSchemaSchemaElement(extensibilityElements.get(i));

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                Source xmlSource = new DOMSource(schemaElement.getDOMElement());
                Result outputTarget = new StreamResult(outputStream);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(xmlSource, outputTarget);
                InputStream is = new ByteArrayInputStream(outputStream.toByteArray());

                // The transformer is picked by DOM implementation: the JDK's internal deferred
                // element goes to the XSLTC transformer, and any other element to the
                // JXTransformer.
                if (Class.forName(XERCES_INTERNAL_DOM_DEFERRED_ELEMENT).isInstance(
                        schemaElement.getDOMElement()
                )) {
                    xercesTransformer.transform(xmlSource, outputTarget);
                }
                else
                    xdkTransformer.transform(xmlSource, outputTarget);


                schemaParser.parse(is);
            }
        }


        Iterator<XSComplexType> complexTypes = schemaParser.getResult().iterateComplexTypes();
        while (complexTypes.hasNext()) {
            XSComplexType complex = complexTypes.next();
            if (complex.getName().equals("anyType")) {
                continue;
            }
            complex.apply(schemaFunction);
        }
        Iterator<XSElementDecl> elements = schemaParser.getResult().iterateElementDecls();
        while (elements.hasNext()) {
            XSElementDecl element = elements.next();
            element.apply(schemaFunction);
        }
        populateSchemaMap();
    }

    /**
     * Keys are built through buildQName, so an element whose namespace has a payload operation
     * name is stored under the prefixed local part, such as op-Req rather than Req. Declarations
     * without a name are skipped.
     */
    private void populateSchemaMap() throws SAXException {
        Iterator<XSElementDecl> itr = schemaParser.getResult().iterateElementDecls();
        while (itr.hasNext()) {
            XSElementDecl elem = itr.next();
            if (buildQName(elem.getTargetNamespace(),elem.getName()) != null) {
                schemaMap.put(buildQName(elem.getTargetNamespace(),elem.getName()), getJsonNode(elem));
            }
        }
    }





    /**
     * Returns null for a missing local part; otherwise returns a QName whose local part has gone
     * through getDefName.
     */
    private QName buildQName(String ns,String localPart) {
        if (localPart == null) return null;
        localPart=getDefName(ns,localPart);
        return new QName(ns, localPart);
    }

    /**
     * Fluent setter that can be chained after construction, before getSwagger is called.
     */
    public RESTSwaggerMetadataBuilder showExamples(boolean showExamples){
        this.showExamples = showExamples;
        return this;
    }

    /**
     * Turns on the multipart/mixed handling for OpenAPI output; it takes effect only if set before
     * getSwagger.
     */
    public void setTargetOpenAPI (boolean val){
        this.targetOpenAPI = val;
    }
}
