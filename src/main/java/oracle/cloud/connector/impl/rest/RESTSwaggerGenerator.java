/*
 * Builds a Swagger 2.0 model for a single REST endpoint from an integration's WSDL and a
 * RESTConfiguration, and returns it as a model or as pretty JSON. In generate, init reads the
 * WSDL, the namespaces and the flow name and version from the invocation context, and setPath
 * registers the resource path. Scheme, host and base path then come from the request URI, and
 * getSwagger builds and attaches one operation. getSwagger runs parse first: each WSDL schema is
 * fed to XSOM and SchemaFunction turns it into Jackson nodes, which fill schemaMap and
 * extraDefinitions. It then builds the operation's path, query and header parameters, body
 * parameter, default response and fault response, and attaches the operation to the configured
 * HTTP method. The swagger model, the XSOM parser, schemaMap and extraDefinitions are shared
 * instance state, so parse must run before any schema lookup.
 */
package oracle.cloud.connector.impl.rest;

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
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.parser.SwaggerParser;
import io.swagger.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.BaseSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.ComplexTypeSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaWalker;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SequenceSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.schema.SchemaImpl;
import oracle.soa.rest.converters.RESTConverterException;
import oracle.soa.rest.converters.impl.SchemaFunction;
import oracle.soa.rest.converters.utils.JSONUtils;
import oracle.xml.jaxp.JXSAXParserFactory;
import oracle.xml.jaxp.JXTransformer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Generates a Swagger document from the WSDL of a RESTful integration.
 */
public class RESTSwaggerGenerator {

    /**
     * Class name that parse loads with Class.forName on every schema to test the DOM element's
     * implementation; a runtime without this class makes parse fail with ClassNotFoundException.
     */
    public static final String XERCES_INTERNAL_DOM_DEFERRED_ELEMENT = "com.sun.org.apache.xerces.internal.dom.DeferredElementNSImpl";
	/**
	 * Turns XSOM components into Jackson nodes; its cache of named definitions is the first place
	 * resolveAll looks when it follows a $ref.
	 */
	private final SchemaFunction schemaFunction;
	/**
	 * Matches a quoted reference such as "#/definitions/Book" in JSON text: group 1 is
	 * #/definitions/Book and group 2 is Book. The lazy group stops at the first closing quote, so
	 * several references in one text are found separately.
	 */
	private final Pattern definitionPattern;
	/**
	 * Collects every schema that parse feeds it; getSchema and populateSchemaMap read its combined
	 * result.
	 */
	private final XSOMParser schemaParser;
	/**
	 * Inline element types stored by getDefinitionsNode under their definition name, checked by
	 * resolveAll when the SchemaFunction cache lacks a name; a later put under the same name
	 * replaces the earlier one.
	 */
	private final Map<String,ObjectNode> extraDefinitions = new HashMap<>();

	private final boolean showExamples; 
	/**
	 * Stays null with the Definition-only constructor, but getSwagger and the request and response
	 * builders read it, so generating needs a constructor that takes a RESTConfiguration.
	 */
	private RESTConfiguration conf = null;

    /**
     * When the WSDL declares exactly one fault and it has this name, setFaultsOnResponse emits the
     * wrapped error schema instead of ErrorModel.
     */
    private final String defaultFaultName = "APIInvocationError";

    //The swagger model object.
	private final Swagger swagger = new Swagger();

	//The WSDL definition.
	private Definition definition;

	//The query & template namespace. 
	private String queryAndTemplateNS;

	//The request header namespace.
	private String requestHeaderNS;

	//The response header namespace.
	private String responseHeaderNS;

    /*
    * QName of the reqeust + response element as key and schema node as the value.
    * This schema node can be used to set the operation request + response object - body
    * parameter and response object.
    */
   private Map<QName, ObjectNode> schemaMap = new HashMap<QName, ObjectNode>();

    /**
     * Factory class of the JDK's internal XSLTC transformer, loaded by name in xercesTransformer.
     */
    private static final String XERCES_TRANSFORMER_FACTORY =
        "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

    //Transformers used to serialize the schema DOM elements.
    private final Transformer xdkTransformer;
    /**
     * Holds either the JDK transformer or a JXTransformer fallback; parse uses it only for
     * deferred Xerces DOM elements.
     */
    private final Transformer xercesTransformer;

    private static final Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");
    /*
	 * Cannot be instantiated from outside, users should instantiate it
	 * through the overloaded constructors.
	 */
	private RESTSwaggerGenerator() {
		this.showExamples=false;
		// An Info is created up front so the description, title and version setters can call
		// getInfo without a null check.
		swagger.setInfo(new Info());
		schemaFunction=new SchemaFunction();
		definitionPattern = Pattern.compile("\\\"(#/definitions/(.*?))\\\"");
		// The XSOM parser reads schemas through a JXSAXParserFactory; one parser instance lasts
		// the generator's lifetime.
		schemaParser = new XSOMParser(new JXSAXParserFactory());
        xdkTransformer=new JXTransformer();
        xercesTransformer = xercesTransformer();
    }

    /**
     * Returns an identity transformer from the named JDK factory; on
     * TransformerConfigurationException it logs the stack at INFO and falls back to a
     * JXTransformer, so the field is still set.
     */
    private Transformer xercesTransformer() {
        try {
            return TransformerFactory.newInstance
                (XERCES_TRANSFORMER_FACTORY, null).newTransformer();
        } catch (TransformerConfigurationException e) {
            CommonUtils.logExceptionStack(Level.INFO, e);
        }

        return new JXTransformer();
    }

    //Constructor for the Swagger generator.
	public RESTSwaggerGenerator(RESTConfiguration c) {
		// Delegates with showExamples set to false.
		this(c,false);
	}

	public RESTSwaggerGenerator(RESTConfiguration c, boolean showExamples) {
		this();
		// The definition is not set here; init or parseWSDL must supply it before parse runs.
		conf=c;
		// A missing endpoint description becomes an empty string.
		swagger.getInfo().setDescription((conf.getEndpointDescription() != null) ? conf.getEndpointDescription() : "");
	}

	public RESTSwaggerGenerator(Definition definition) {
		this();
		// No configuration is set, so this instance can serve parseWSDL, getParameters and schema
		// lookups but not getSwagger.
		this.definition=definition;
	}

	/**
	 * Constructor taking both the configuration and the WSDL definition.
	 */
	public RESTSwaggerGenerator(RESTConfiguration c, Definition definition)
        throws TransformerConfigurationException {
		this(c);
		// Runs the configuration constructor first, which also sets the Info description, then
		// stores the WSDL definition.
		this.definition=definition;
	}

	private void setPropertiesFromUri(String requestURI) throws java.net.URISyntaxException {
		// A malformed request URI throws URISyntaxException before any Swagger property is
		// changed.
		java.net.URI uri=new java.net.URI(requestURI);
		setScheme(uri);
		setHost(uri);
		setBasePath(uri);
	}

	private void setBasePath(java.net.URI uri) {
		// getPath is null for an opaque URI, so the base path falls back to the root.
		String basePath = uri.getPath();
		if (basePath == null) {
		    basePath = "/";
		}

		basePath = basePath.trim();
		// Cuts the metadata suffix so the base path points at the API itself; for example,
		// /app/v1/metadata/swagger/ matches the trailing-slash form, and lastIndexOf keeps
		// /app/v1.
		if (basePath.endsWith("/metadata/swagger") || basePath.endsWith("/metadata/swagger/")) {
			basePath=basePath.substring(0, basePath.lastIndexOf("/metadata/swagger"));
		}

		// Same trimming for the openapi metadata suffix; a path that matched the swagger suffix no
		// longer ends with this one.
		if (basePath.endsWith("/metadata/openapi") || basePath.endsWith("/metadata/openapi/")) {
			basePath=basePath.substring(0, basePath.lastIndexOf("/metadata/openapi"));
		}

		// Drops one trailing slash but leaves the root path / intact, since its length is 1.
		if (basePath.length() > 1 && basePath.endsWith("/")) {
		    basePath = basePath.substring(0, basePath.length()-1);
		}

		basePath(basePath);
	}

	/**
	 * Public so callers can override the base path taken from the request URI.
	 */
	public void basePath(String basePath) {
		swagger.setBasePath(basePath);
	}

	private void setHost(java.net.URI uri) {
		// getPort returns -1 when the URI has no explicit port; host h with port 8443 becomes
		// h:8443, and without a port only h is stored.
		String host=uri.getHost();
		int port=uri.getPort();
		if(port!=-1){
			host(host+":"+port);
		}
		else{
			host(host);
		}
	}

	public void host(String host) {
		swagger.setHost(host);
	}

	private void setScheme(java.net.URI uri) {
		// The scheme text of the request URI, such as https, is what gets mapped.
		scheme(uri.getScheme());
	}

	public void scheme(String scheme) {
		// Converts the text through Swagger's Scheme lookup and adds it to the model's scheme
		// list, so each call adds another scheme.
		swagger.addScheme(Scheme.forValue(scheme));
	}

	public Swagger getSwagger() throws Exception {
		// parse must come first because the request and response schema lookups read the XSOM
		// result and schemaMap that it fills.
		parse();
		Operation operation=buildOperation(conf.getRequestMediaType(),
				qName(conf.getRequestElementNamespace(), conf.getRequestElementName()),
				conf.getResponseMediaType(),
				qName(conf.getResponseElementNamespace(), conf.getResponseElementName()));
		// The Path for the resource URI must already be registered, as generate does through
		// setPath, because setOperationOnPath fetches it from the model.
		setOperationOnPath(operation, getResourceUri(), conf.getHttpMethod());
		return this.swagger;
	}

	private QName qName(String ns, String localPart) {
		// A missing element name gives null, which makes processRequest add no body parameter and
		// processResponse emit a 204 response.
		if (localPart == null) {
			return null;
		}

		return new QName(ns, localPart);
	}

	public String getSwagger(CloudInvocationContext c, String requestURI) throws Exception {
		// Runs the full generation and serializes the resulting model as indented JSON.
		return Json.pretty(generate(c, requestURI));
	}

	public Swagger generate(CloudInvocationContext c, String requestURI) throws Exception {
		// Order matters: init loads the WSDL and namespaces that parse and the parameter lookups
		// need, and setPath registers the Path before getSwagger attaches the operation to it.
		init(c);
		setPath(getResourceUri());
		// Fills scheme, host and base path from the URI the document was requested with.
		setPropertiesFromUri(requestURI);
		return this.getSwagger();
	}

	//This method builds the entire operation object as a json object.
	private Operation buildOperation(String requestMediaType, QName reqQName, String responseMediaType, QName resQName) throws Exception {
		Operation operation = new Operation();
		// consumes and produces are added only when a media type is configured, so an absent type
		// leaves the list empty.
		if (requestMediaType != null) {
		    operation.addConsumes(requestMediaType);
		}

		if (responseMediaType != null) {
            operation.addProduces(responseMediaType);
        }

		// Parameters go on in this order, path, query and headers first and then the body, which
		// fixes their order in the output; responses are added last.
		configureOperation(operation);
		processRequest(operation, reqQName);
		processResponse(operation, resQName);
		return operation;
	}

	private Operation configureOperation(Operation operation) {
	    // Each call looks up a complexType by name in the given namespace; template and query
	    // parameters share one namespace, and standard and custom request headers share the
	    // request header namespace.
	    setParamsOnOperationObject(queryAndTemplateNS, "TemplateParameters", operation, ParameterType.PATH);
	    setParamsOnOperationObject(queryAndTemplateNS, "QueryParameters", operation, ParameterType.QUERY);
	    setParamsOnOperationObject(requestHeaderNS, "StandardHTTPHeaders", operation, ParameterType.HEADER);
	    setParamsOnOperationObject(requestHeaderNS, "CustomHTTPHeaders", operation, ParameterType.HEADER);

		return operation;
	}

	private void processResponse(Operation oper, QName name) throws Exception {

		// With a response element the operation gets a default response plus a 500 fault response;
		// without one it gets only a 204 response and no fault entry.
		if (name != null) {
			ObjectNode objNode = getSchema(name);
			// Registers every definition that the response schema references before the response
			// points at one of them.
			ObjectNode defNode = addDefinition(objNode);
			Response resp = getResponse(name, objNode, defNode);

			/**
			 * Always add the response object with key "default". The "default" key
			 * indicates that whatever is the HTTP response status code, it should be
			 * handled or mapped to this response schema.
			 */
			oper.addResponse("default", resp);
			// The fault response is added to the operation, not to resp.
			setFaultsOnResponse(oper, resp);
		} else {
			Response resp = new Response();
			resp.setDescription("No content defined for this response");
			oper.addResponse("204", resp);
		}
	}

	/**
	 * Fills a fresh node with every definition reachable by $ref from objNode, merges it into the
	 * model, and returns it so getDefinitionNode can tell whether anything was referenced.
	 */
	private ObjectNode addDefinition(ObjectNode objNode) {
		ObjectNode defNode = JSONUtils.getObjectNode();
		resolveAll(objNode, defNode);
		addDefinitionsToSwagger(defNode);
		return defNode;
	}

	private Response getResponse(QName name, ObjectNode objNode, ObjectNode defNode)
			throws Exception {
		Response resp = new Response();
		// The configured response sample becomes the example for the response media type and is
		// repeated on the schema model.
		resp.example(conf.getResponseMediaType(), conf.getResponseSample());
		resp.setDescription("A sample description of the Response");
		// The reference comes from getDefinitionNode, which uses the element's local part when
		// resolveAll found no definitions.
		RefModel schema = new RefModel(getDefinitionNode(objNode, defNode, name.getLocalPart()));
		schema.setExample(conf.getResponseSample());
		resp.responseSchema(schema);
		// Response headers come from the StandardHTTPHeaders and CustomHTTPHeaders complexTypes in
		// the response header namespace.
		setHeadersOnResponseObject(responseHeaderNS, "StandardHTTPHeaders", resp);
		setHeadersOnResponseObject(responseHeaderNS, "CustomHTTPHeaders", resp);
		return resp;
	}

	private void processRequest(Operation operation, QName name) throws RESTConverterException {
	    // Without a request element, for example a bodiless GET, no body parameter is added.
	    if (name != null) {
			ObjectNode objNode = getSchema(name);
			ObjectNode defNode = addDefinition(objNode);
			operation.addParameter(getBodyParameter(name, objNode, defNode));
		}
	}

	//Construct a body parameter for the request.
	private BodyParameter getBodyParameter(QName name, ObjectNode objNode, ObjectNode defNode) {

		BodyParameter bodyParameter=new BodyParameter();
		bodyParameter.addExample(conf.getRequestMediaType(), conf.getRequestSample());
		// The body parameter is named after the request element's local part.
		bodyParameter.setName(name.getLocalPart());
		RefModel schema = new RefModel(getDefinitionNode(objNode, defNode, name.getLocalPart()));
		schema.setExample(conf.getRequestSample());
		bodyParameter.setSchema(schema);
		return bodyParameter;
	}

	/**
	 * Initialize the WSDL definition, the query & template parameter, request and
	 * response header namespaces and the flow name & version.
	 */
	private void init(CloudInvocationContext c) {
		// Every schema lookup later reads this WSDL definition.
		setDefinition(c.getIntegrationWSDL());
		setQueryAndTemplateNS(RESTUtil.getNSForQueryAndHeaderElements(c));
		// Flow name and version come from the endpointProperties context object; when that map is
		// missing, both stay null.
		Map<String, String> endpointProperties = (Map<String, String>) c.getContextObject("endpointProperties");
		setFlowName(endpointProperties == null ? null : endpointProperties.get("flow.name"));
		setFlowVersion(endpointProperties == null ? null : endpointProperties.get("flow.version"));
		setRequestHeaderNS(RESTUtil.getRequestNSForTypes(c));
		setResponseHeaderNS(RESTUtil.getResponseNSForTypes(c));
	}

	private void setPath(String path) {
		addPath(path);
	}

	private void addPath(String path) {
		// Registers an empty Path under the resource URI; setOperationOnPath later fetches it and
		// sets the operation for one HTTP method.
		swagger.path(path, new Path());
	}

	private String getResourceUri() {
		// A missing resource URI maps to the root path /.
		return (conf.getResourceURI() != null) ? conf.getResourceURI() : "/";
	}

    /*
     * This method is used to set an operation object to the corresponding
     * HTTP method.
     */
	private void setOperationOnPath(Operation operation, String swaggerPath, String method) {
		// Fetches the Path registered under this key; setPath must have run for the same path
		// first.
		Path path = swagger.getPath(swaggerPath);

        // Methods match case-insensitively; a method outside these six, such as HEAD, matches no
        // branch and the operation is not attached.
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
		}
	}

	//Collects the faults of all port type operations and adds a matching 500 response.
	private void setFaultsOnResponse(Operation oper, Response resp) throws Exception {

		// Reads the faults from every operation of every port type in the WSDL, in map iteration
		// order.
		Definition def = getDefinition();
		Map allPortTypes = def.getPortTypes();
		List<Fault> faults = new ArrayList<Fault>();

		if (allPortTypes != null) {
			for (Object key : allPortTypes.keySet()) {
				PortType portType = (PortType) allPortTypes.get(key);
				if (portType != null) {
					List operList = portType.getOperations();
					if (operList != null) {
						for (int i = 0; i < operList.size(); i++) {
							javax.wsdl.Operation opn = (javax.wsdl.Operation) operList
									.get(i);
							if (opn != null) {
								Map allFaults = opn.getFaults();
								for (Object ftKey : allFaults.keySet()) {
									Fault fault = (Fault) allFaults.get(ftKey);
									faults.add(fault);
								}
							}
						}
					}
				}
			}
		}

        /*
         * This is to differentiate default ICS fault name APIInvocationError.
         * If the APIInvocationError is set, then the Swagger file should be on
         * ICS specific wrapped error schema.
         */

        if (faults.size() == 1 && faults.get(0).getName().equals(defaultFaultName)) {

            // Uses the fixed wrapped error schema, registered under APIInvocationError, and points
            // the 500 response at it.
            ObjectNode dNode = JSONUtils.getObjectNode();
            ObjectNode oNode = getDefaultFaultNode();
            dNode.set("APIInvocationError", oNode);
            // The reference text must match the key set just above so the response resolves to
            // that definition.
            String defName = "#/definitions/APIInvocationError";
            addDefinitionsToSwagger(dNode);

            Response resFault = new Response();

            resFault.setDescription("Faults");
            resFault.setSchema(new RefProperty(defName));
            oper.addResponse("500",resFault);

        } else {
            /*
             * For custom faults, we set the errorModel to the responses of the
             * operation object. The custom faults are added in the properties.
             */

            ObjectNode errorModelNode = JSONUtils.getObjectNode();
            ObjectNode containerNode = JSONUtils.getObjectNode();
            ObjectNode properties = JSONUtils.getObjectNode();

            // Names the faults by position only; for example, three faults give Fault1, Fault2 and
            // Fault3, each with the same faultCode and faultString schema. With no faults,
            // ErrorModel has empty properties and the 500 response is still added.
            int i = 1;
            for (Fault f : faults) {
                String name = "Fault"+i;
                i++;
                properties.set(name, getFaultNode());
            }

            containerNode.set("properties", properties);
            errorModelNode.set("ErrorModel", containerNode);

            //Added the Json representation of the ErorModel to the Swagger definitions.
            addDefinitionsToSwagger(errorModelNode);

            Response resFault = new Response();
            resFault.setDescription("Faults");
            resFault.setSchema(new RefProperty("#/definitions/ErrorModel"));
            oper.addResponse("500",resFault);
        }
    }

    private boolean isResponseJsonSample() {
        if (conf.getResponseSample() != null && !"".equals(conf.getResponseSample().trim()))
        {
                return true;
        }
        return false;
    }

    private boolean isRequestJsonSample() {
        if (conf.getRequestSample() != null && !"".equals(conf.getRequestSample().trim()))
        {
                return true;
        }
        return false;
    }

    /**
     * Builds an object schema that requires type, title, detail, errorCode and errorDetails.
     * errorDetails is an array with at least one item, and each item is an object that requires
     * five string fields.
     */
    private ObjectNode getDefaultFaultNode() {

        ObjectNode innerProperties = null;

        ObjectNode inner = JSONUtils.getObjectNode();
        inner.set("type", getStringType());
        inner.set("instance", getStringType());
        inner.set("title", getStringType());
        inner.set("errorPath", getStringType());
        inner.set("errorCode", getStringType());

        innerProperties = getObjectType();
        ArrayNode innerReq = JSONUtils.getArrayNode();
        innerReq.add("type");
        innerReq.add("instance");
        innerReq.add("title");
        innerReq.add("errorPath");
        innerReq.add("errorCode");
        innerProperties.set("properties", inner);
        innerProperties.set("required", innerReq);

        ObjectNode errorDetails= JSONUtils.getObjectNode();
        errorDetails.put("type", "array");
        errorDetails.put("minItems", 1);
        errorDetails.set("items", innerProperties);

        ObjectNode outerProp = JSONUtils.getObjectNode();
        outerProp.set("type", getStringType());
        outerProp.set("title", getStringType());
        outerProp.set("detail", getStringType());
        outerProp.set("errorCode", getStringType());
        outerProp.set("errorDetails", errorDetails);
        ArrayNode outerReq = JSONUtils.getArrayNode();
        outerReq.add("type");
        outerReq.add("title");
        outerReq.add("detail");
        outerReq.add("errorCode");
        outerReq.add("errorDetails");

        ObjectNode errorNode = getObjectType();
        errorNode.set("properties", outerProp);
        errorNode.set("required", outerReq);

        return errorNode;

    }

    /**
     * A schema with two required string properties, faultCode and faultString, and no type
     * keyword.
     */
    private ObjectNode getFaultNode() {

        ObjectNode properties = JSONUtils.getObjectNode();
        properties.set("faultCode", getStringType());
        properties.set("faultString", getStringType());
        ArrayNode required = JSONUtils.getArrayNode();
        required.add("faultCode");
        required.add("faultString");
        ObjectNode fault = JSONUtils.getObjectNode();
        fault.set("properties", properties);
        fault.set("required", required);

        return fault;
    }

    /**
     * A new node on each call, so no node is shared between places in the schema tree.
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
	 * Converts the Jackson definitions into Swagger Model objects by wrapping them as
	 * {"definitions": defs} and parsing that with SwaggerParser.
	 */
	private void addDefinitionsToSwagger(ObjectNode defs){

		ObjectNode node = JSONUtils.getObjectNode();
		node.put("definitions",defs);
		SwaggerParser parser = new SwaggerParser();
		Swagger swag = parser.read(node);
		Map<String,Model> defMap = swag.getDefinitions();

		if (defMap == null) {
		    return;
		}

		Map<String,Model> existing = swagger.getDefinitions();
		// The first batch of definitions becomes the model's map directly.
		if (existing == null) {
            swagger.setDefinitions(defMap);
            return;
        }

		// Merges by name with the first definition winning: if ErrorModel is added twice, the
		// second one is ignored.
		for (String defName : defMap.keySet()) {
			if (existing.containsKey(defName)) {
			    continue;
			}

			swagger.addDefinition(defName, defMap.get(defName));
		}
	}

	//Set parameters on the operation object from the WSDL.
	private void setParamsOnOperationObject(String nameSpace, String name, Operation operation, ParameterType paramType) {

		// getParameters returns an empty map, not null, when nothing matches; paramType must not
		// be BODY because getParameter returns null for it.
		Map<String, String> paramMap = getParameters(nameSpace, name);
		if (paramMap != null && paramMap.size() > 0) {

			for (String paramName : paramMap.keySet()) {
				String headerDataType = paramMap.get(paramName);
				AbstractSerializableParameter param = getParameter(paramType);
				param.setName(paramName);
				// The schema type is converted to a Swagger type, so xsd:int stays int and
				// xsd:double becomes number.
				param.setType(getJsonFormat(headerDataType));
				operation.addParameter(param);
			}
		}
	}

	//Set the headers on the response object from the WSDL.
	private void setHeadersOnResponseObject(String nameSpace, String name, Response response) throws Exception {

		// Every name found in the header complexType becomes a response header typed as a plain
		// string, whatever its schema type.
		Map<String, String> paramMap = getParameters(nameSpace, name);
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
	 * Maps the enum to a new Swagger parameter of the matching kind; BODY and anything else give
	 * null.
	 */
	private AbstractSerializableParameter getParameter(ParameterType parameterType) {

		if (ParameterType.PATH.equals(parameterType)) {
			return new PathParameter();
		} else if (ParameterType.HEADER.equals(parameterType)) {
			return new HeaderParameter();
		} else if (ParameterType.QUERY.equals(parameterType)) {
			return new QueryParameter();
		} else if (ParameterType.FORM.equals(parameterType)) {
			return new FormParameter();
		} else {
			return null;
		}
	}

	public String getJsonFormat(String format){

		// Drops a namespace prefix only when there is exactly one colon: xsd:double becomes double
		// and then number, while a:b:c is kept whole.
		String[] arr = format.split(":");
		String sFor = format;

		if(arr.length==2) {
			sFor = arr[1];
		}

		if("double".equalsIgnoreCase(sFor)) {
			return "number"; 
		} else if ("float".equalsIgnoreCase(sFor)) {
			return "number"; 
		} else if ("short".equalsIgnoreCase(sFor)) {
			return "integer"; 
		}

		// Other names pass through unchanged, so xsd:string gives string and xsd:int gives int.
		return sFor;
	}

	enum ParameterType {
		PATH, QUERY, HEADER, BODY,FORM;
	}

	public Definition getDefinition() {
		return definition;
	}

	/**
	 * Finds, in each WSDL schema whose target namespace equals ns, the complexType named
	 * elementName ignoring case, and maps each element in its sequences from name to type. For
	 * example, QueryParameters holding element limit of type xsd:int gives {limit=xsd:int}.
	 */
	public Map<String, String> getParameters(String ns, String elementName) {

		Map<String, String> params = new HashMap<String, String>();
		Definition def = getDefinition();

		// As in parse, a SchemaImpl or unknown element is walked into a SchemaSchemaElement first.
		List extensibilityElements = def.getTypes().getExtensibilityElements();

		if (extensibilityElements != null && extensibilityElements.size() > 0) {

			for (int i = 0; i < extensibilityElements.size(); i++) {

				SchemaSchemaElement schemaElement = toSchemaElement(extensibilityElements.get(i));

				// Only schemas whose target namespace equals ns are searched; a different
				// namespace adds nothing.
				if (schemaElement.getTargetNamespaceURI().equals(ns)) {
					Iterator iter = schemaElement.getChildElements();
					while (iter.hasNext()) {

						BaseSchemaElement complex = (BaseSchemaElement) iter.next();

						// The complexType name is compared ignoring case, so queryparameters also
						// matches QueryParameters.
						if (complex instanceof ComplexTypeSchemaElement
								&& elementName.equalsIgnoreCase(complex.getAttributeValueOrNull("name"))) {

							Iterator complexIter = complex
									.getChildElements();
							while (complexIter.hasNext()) {

								BaseSchemaElement sequence = (BaseSchemaElement) complexIter
										.next();

								if (sequence instanceof SequenceSchemaElement) {

									Iterator seqIter = sequence.getChildElements();
									while (seqIter.hasNext()) {
										BaseSchemaElement headerElement = (BaseSchemaElement) seqIter
												.next();
										// A HashMap keeps no order, so parameters and headers come
										// out in hash order rather than schema order; a repeated
										// name keeps its last type.
										params.put(headerElement.getAttributeValueOrNull("name"), headerElement.getAttributeValueOrNull("type"));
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
	 * Method to extract nested schema inline in the parent schema part
	 * of the wsdl.
	 * @param response The reference model which represents the schema node
	 * @param def The definition ObjectNode to be added to the Swagger.
	 */
	public void resolveAll(JsonNode response, ObjectNode def) {

		// A null node ends recursion; this happens when a $ref name is found in neither cache.
		if(response==null) {
		    return;
		}

		if (response.get("type")!=null) {
			// toString returns the JSON text including quotes, so a type value of object is
			// compared as "object".
			if (response.get("type").toString().equalsIgnoreCase("\"object\"")) {
				JsonNode properties = response.get("properties");
				if (properties!=null) {
					Iterator<String> props = properties.fieldNames();
					while (props.hasNext()) {
						String propName = props.next();
						JsonNode prop = properties.get(propName);
						resolveAll(prop, def);
					}
				}

			} else if (response.get("type").toString().equalsIgnoreCase("\"array\"")) {
				// Each field of items, such as {"$ref": "#/definitions/Book"}, is wrapped in its
				// own one-field object and resolved, so item references reach the $ref branch.
				JsonNode items=response.get("items");
				Iterator<String> iter = items.fieldNames();

				while (iter.hasNext()) {
					String fn = iter.next();
					JsonNode val = items.get(fn);
					ObjectNode objNode = JSONUtils.getObjectNode();
					objNode.set(fn, val);
					resolveAll(objNode,def);
				}
			}

		} else if (response.get("$ref") != null) {
			JsonNode refObj=response.get("$ref");
			// The pattern needs the quoted JSON text of the reference, which toString supplies.
			Matcher match = definitionPattern.matcher(refObj.toString());
		    while (match.find()) {
		        @SuppressWarnings("unused") String fullName = match.group(1);
		        String name = match.group(2);

		        // Already-collected names are skipped, which also stops endless recursion on
		        // cyclic references.
		        if (def.get(name) != null) {
		            continue;
		        }

		        // Named types come from the SchemaFunction cache first and inline element types
		        // from extraDefinitions second.
		        ObjectNode obj = (ObjectNode)schemaFunction.getCache().get(name);
		        if (obj == null) {
		            obj = extraDefinitions.get(name);
		        }

		        if (obj != null) {
		            def.put(name, obj);
		        }

		        // Follows references nested inside the definition just added; a null obj stops at
		        // the null check.
		        resolveAll(obj,def);
		    }
		} else {
			// A node with neither type nor $ref, such as an element wrapper {"Book": {...}}, is
			// searched through every child value.
			Iterator<JsonNode> elements=response.elements();
			while(elements.hasNext()) {
			    resolveAll(elements.next(), def);
			}
		}
	}

    /**
     * The schema of a WSDL types entry: a SchemaSchemaElement as it is, a SchemaImpl or unknown
     * element walked into one; null for any other entry.
     */
    private static SchemaSchemaElement toSchemaElement(Object extElement) {
        if (extElement instanceof SchemaSchemaElement) {
            return (SchemaSchemaElement) extElement;
        } else if (extElement instanceof SchemaImpl) {
            return SchemaWalker.walkSchema(((SchemaImpl) extElement).getElement());
        } else if (extElement instanceof UnknownExtensibilityElement) {
            return SchemaWalker.walkSchema(((UnknownExtensibilityElement) extElement).getElement());
        }
        return null;
    }

    public void parse() throws Exception {
        Definition def = getDefinition();

        List extensibilityElements = def.getTypes().getExtensibilityElements();

        if (extensibilityElements != null && extensibilityElements.size() > 0) {
            for (int i = 0; i < extensibilityElements.size(); i++) {
                // A types entry that is none of the three kinds gives a null schemaElement, and the
                // next getDOMElement call then throws.
				SchemaSchemaElement schemaElement = toSchemaElement(extensibilityElements.get(i));

				// Each schema DOM is serialized to bytes because XSOM parses from a stream rather
				// than from a DOM.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                Source xmlSource =
    				new DOMSource(schemaElement.getDOMElement());
                Result outputTarget = new StreamResult(outputStream);

				// Deferred Xerces DOM elements are written with the JDK transformer and every
				// other DOM with JXTransformer.
				if (Class.forName(XERCES_INTERNAL_DOM_DEFERRED_ELEMENT).isInstance(schemaElement.getDOMElement())) {
                    xercesTransformer.transform(xmlSource, outputTarget);
				} else {
                    xdkTransformer.transform(xmlSource, outputTarget);
				}

				InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
				// Each schema adds to the same parser, so later schemas can refer to types
				// declared in earlier ones.
				schemaParser.parse(is);
            }
		}

		Iterator<XSComplexType> complexTypes = schemaParser.getResult().iterateComplexTypes();

		while (complexTypes.hasNext()) {

			XSComplexType complex = complexTypes.next();

			// Skips the built-in anyType that XSOM includes with the XML Schema namespace.
			if (complex.getName().equals("anyType")) {
			    continue;
			}

			// Applied for its side effect of filling the SchemaFunction cache; the returned node
			// is not used.
			complex.apply(schemaFunction);
		}

		Iterator<XSElementDecl> elements =
			schemaParser.getResult().iterateElementDecls();

		while (elements.hasNext()) {
			XSElementDecl element = elements.next();
			// Element declarations are applied after all complex types, so their type definitions
			// are already cached.
			element.apply(schemaFunction);
		}

		// Must come after the complex types and elements have been applied, because it converts
		// every element through SchemaFunction.
		populateSchemaMap();
	}


    /**
     * Used to return the body of the definitions object of the swagger. Also adds the complex definition type to the
     * swagger object.
     *
     * @param objNode The inner definition ObjectNode.
     * @param defNode The definitions ObjectNode.
     * @param nodeName The corresponding parent element name.
     * @return the definition of the object node.
     */
	private String getDefinitionNode(ObjectNode objNode, ObjectNode defNode, String nodeName) {

		String value="";

		// An empty defNode means resolveAll found no referenced definitions, so the element's own
		// name is used; element Book gives #/definitions/Book.
		if (defNode.size()==0) {
			defNode.put(nodeName, objNode);
			value="#/definitions/"+nodeName;
		} else { //Re-use the nested complex definition node.
			// Otherwise objNode is a reference node and its text is reused as the schema
			// reference.
			JsonNode ref=objNode.get("$ref");
			value=ref.textValue();
		}

		return value;
	}

	/**
	 * Parse and get the WSDL:Definition object.
	 */
	public Definition parseWSDL(URL url) throws WSDLException, IOException, URISyntaxException {
		// The URI string is the base for resolving imported documents.
		String uri = url.toURI().toString();
		return parseWSDL(uri,new InputSource(url.openStream()));
	}

	/**
	 * Parse and get the WSDL:Definition object.
	 */
	public Definition parseWSDL(String baseURI, InputSource source) throws WSDLException {
		// The WSDL factory implementation is chosen by class name rather than by the default
		// lookup.
		WSDLFactory factory =
    		WSDLFactory.newInstance("oracle.j2ee.ws.wsdl.factory.WSDLFactoryImpl");

		WSDLReader wsdlReader = factory.newWSDLReader();
		wsdlReader.setFeature("javax.wsdl.verbose",false);  //turn off verbose mode
		wsdlReader.setFeature("javax.wsdl.importDocuments", true);
		// The parsed definition replaces the one held by this generator, so later parse and
		// parameter lookups use it.
		definition = wsdlReader.readWSDL(baseURI, source);
		return definition;
	}

	/**
	 * populate hashtable where key = ({target_namespace}element_name) and value
	 * = corresponding schema node
	 * @throws SAXException 
	 */
	private void populateSchemaMap() throws SAXException {

		XSElementDecl elem;
		Iterator<XSElementDecl> itr = schemaParser.getResult().iterateElementDecls();

		while (itr.hasNext()) {
			elem = itr.next();
			// Every element declaration is keyed by namespace and local name; converting it also
			// stores inline types in extraDefinitions.
			if (qName(elem.getTargetNamespace(), elem.getName()) != null) {
			    schemaMap.put(qName(elem.getTargetNamespace(), elem.getName()),getJsonNode(elem));
			}
		}
	}


	/**
	 * Method to probe the ObjectNode given the QName.
	 * @param element the QName
	 * @return the ObjectNode
	 * @throws RESTConverterException
	 */
	public ObjectNode getSchema(QName element, boolean fromJsonSample) throws RESTConverterException {

		// Elements stored by populateSchemaMap are served from the map; any other element is
		// converted directly from the XSOM result.
		if (schemaMap.get(element) != null) {
		    return schemaMap.get(element);
		}

		String nameSpace=element.getNamespaceURI();
		String typeName=element.getLocalPart();
		ObjectNode objNode;
		XSElementDecl eDecl=null;

		try {
			// An unknown element gives a null declaration, which getJsonNode turns into a plain
			// object schema.
			eDecl = schemaParser.getResult().getElementDecl(nameSpace, typeName);
			objNode=getJsonNode(eDecl);
		} catch (SAXException saxEx) {
			// A parser failure reaching the result is wrapped in the converter's own exception
			// type.
			throw new RESTConverterException("Error during Schema parsing");
		}
		return objNode;
	}

	private ObjectNode getJsonNode(XSElementDecl eDecl) {
		return getJsonNode(eDecl, false);
	}
	/**
	 * This method is used to get the json representation of an elementDeclaration and
	 * applies schemaFunction function our object.
	 * @param eDecl The element declaration object.
	 * @return A json representation of the elementDeclaration.
	 */
	private ObjectNode getJsonNode(XSElementDecl eDecl, boolean fromJsonSample) {
		// With no declaration, a bare {"type": "object"} is returned.
		if (eDecl == null){
			ObjectNode temp = JSONUtils.getObjectNode();
			temp.put("type", "object");
			return temp;
		}
		else{

			// SchemaFunction returns a node keyed by the element name; inner is the element's
			// schema under that key.
			ObjectNode objNode= (ObjectNode) eDecl.apply(schemaFunction);
			ObjectNode inner = (ObjectNode) objNode.get(eDecl.getName());
			// An element of a named type already holds a $ref and is returned as is; an inline
			// type is stored in extraDefinitions and replaced by a reference, so element Book
			// gives {"$ref": "#/definitions/Book"}.
			if (inner.get("$ref") == null){
				if (fromJsonSample) {
					return getDefinitionsNodeFromSample(eDecl.getName(), inner);
				}
				return getDefinitionsNode(eDecl.getName(),inner);
			}
			else {
				return inner;
			}
		}
	}

	public ObjectNode getSchema(QName element) throws RESTConverterException {
		return getSchema(element, false);
	}

	private ObjectNode getDefinitionsNodeFromSample(String localPart,ObjectNode inner) {

		JsonNode properties = inner.get("properties");
		// When the inline schema has exactly one property, the definition is named after that
		// property; properties {item: ...} give #/definitions/item.
		if (properties != null && properties.size() == 1) {
			Iterator<String> props = properties.fieldNames();
			if (props.hasNext()) {
				String propName = props.next();
				return getDefinitionsNode(propName,inner);
			}
		}

		return getDefinitionsNode(localPart,inner);
	}

	//Method to return the object node representation of the inner value.
	private ObjectNode getDefinitionsNode(String definitionName,ObjectNode inner){
		ObjectNode retNode = JSONUtils.getObjectNode();
		// The inline schema is stored so resolveAll can find it later; a second element with the
		// same name replaces the first.
		extraDefinitions.put(definitionName, inner);
		retNode.put("$ref", "#/definitions/" + definitionName);
		return retNode;
	}

	//Builds sample Swagger model objects.
	public static void main(String[] args) {
		Model m = new RefModel("#/definitions/Book");
		BodyParameter p = new BodyParameter();
		p.setName("BookElement");
		p.setSchema(m);

		Response resp = new Response();
		resp.setDescription("Some Desc");
		resp.setSchema(new ObjectProperty());
		resp.addHeader("From", new StringProperty());
		resp.addHeader("Server", new StringProperty());
	}

	public void setRequestHeaderNS(String requestHeaderNS) {
		this.requestHeaderNS = requestHeaderNS;
	}

	public void setResponseHeaderNS(String responseHeaderNS) {
		this.responseHeaderNS = responseHeaderNS;
	}

	private void setDefinition(Definition definition) {
		this.definition = definition;
	}

	public void setQueryAndTemplateNS(String queryAndTemplateNS) {
		this.queryAndTemplateNS = queryAndTemplateNS;
	}

	public void setFlowVersion(String flowVersion) {
		// The flow version becomes the Info version; a null value is stored as is.
		swagger.getInfo().setVersion(flowVersion);
	}

	public void setFlowName(String flowName) {
		// The flow name becomes the Info title.
		swagger.getInfo().setTitle(flowName);
	}
}
