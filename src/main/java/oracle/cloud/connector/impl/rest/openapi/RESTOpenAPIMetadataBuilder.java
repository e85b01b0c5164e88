/*
 * Turns a Swagger 2.0 model into an OpenAPI 3 model, then rewrites its multipart and error content
 * using the REST configuration list given at construction. toOpenAPI serializes the Swagger model
 * to JSON and converts it. It replaces the servers with a single URL, and unless version is
 * "legacy" it runs processMultipart and then fixErrorMediaType. Multipart handling finds each
 * configured operation with findOperation. It either builds a new multipart/mixed body from an
 * element schema, which is fetched through the shared swagger builder and registered by
 * addDefinition, or it reshapes existing multipart/form-data content. showExamples and version
 * must be set before toOpenAPI for them to take effect.
 */
package oracle.cloud.connector.impl.rest.openapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.RefUtils;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BinarySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.converter.SwaggerConverter;
import io.swagger.v3.parser.core.models.ParseOptions;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.RESTConfiguration;
import oracle.soa.rest.converters.RESTConverterException;

/**
 * Build OpenAPI models from Swagger models;
 */
public class RESTOpenAPIMetadataBuilder {

  private CloudAdapterLoggingService logger;
  private List<RESTConfiguration> restConfigurationList;
  private RESTSwaggerMetadataBuilder swaggerBuilder;
  /**
   * False by default; when true, addDefinition puts a minified example on the registered schema
   * and createMediaType puts the raw example on the media type.
   */
  private boolean showExamples;
  /**
   * Only the value "legacy" changes behaviour: it skips both multipart processing and the error
   * media type fix in toOpenAPI.
   */
  private String version;
  private String sdkVersion;

  /**
   * Creates the definition node handed to the swagger builder in addDefinition.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  public static final String MEDIA_TYPE_MULTIPART_MIXED = "multipart/mixed";
  public static final String MEDIA_TYPE_MULTIPART_FORM_DATA = "multipart/form-data";

  /**
   * Values read from the operation properties "multipartRequestPayloadType" or
   * "multipartResponsePayloadType"; they choose whether the "data" part is a JSON schema reference
   * or a generic XML object.
   */
  public static final String MULTIPART_PAYLOAD_TYPE_JSON = "multipart+json";
  public static final String MULTIPART_PAYLOAD_TYPE_XML = "multipart+xml";

  /**
   * Leaves every field unset, including version, which stays null; toOpenAPI treats a null version
   * as not "legacy".
   */
  public RESTOpenAPIMetadataBuilder() {
  }

  /**
   * Constructor.
   *
   * @param restConfigurationList   RESTConfiguration list.
   * @param swaggerBuilder          RESTSwaggerMetadataBuilder instance.
   */
  public RESTOpenAPIMetadataBuilder(CloudInvocationContext context,
                                    List<RESTConfiguration> restConfigurationList,
                                    RESTSwaggerMetadataBuilder swaggerBuilder) {
    this.logger = context.getLoggingService();
    this.restConfigurationList = restConfigurationList;
    this.swaggerBuilder = swaggerBuilder;

    this.swaggerBuilder.setTargetOpenAPI(true);
    sdkVersion = (String) context.getCloudConnectionProperties().get("cloud.adapter.sdk.version");
    // Any value other than "legacy" keeps multipart and error processing on; setVersion replaces
    // this only with a non-empty value.
    version = "latest"; // default
  }

  /**
   * Convert a Swagger instance into a OpenAPI instance.
   */
  public OpenAPI toOpenAPI(Swagger swagger) {
    // Serialize the Swagger model so the converter can parse it.
    String swaggerAsString = Json.pretty(swagger);

    ParseOptions options = new ParseOptions();
    // With full resolution off, references stay as $ref pointers, so wrapInMultipartSchema can map
    // them back to component names.
    options.setResolveFully(false);

    OpenAPI openAPI = new SwaggerConverter().readContents(swaggerAsString, null, options).getOpenAPI();

    openAPI.getServers().clear();
    String url = String.format("%s://%s%s", swagger.getSchemes().get(0).toValue(), swagger.getHost(), swagger.getBasePath());
    openAPI.getServers().add(new Server().url(url));

    // DON'T process multipart for legacy version;
    if (!"legacy".equals(version)) {
      // Multipart rewriting runs before the error fix, so both work on the same operations located
      // by path and method.
      processMultipart(openAPI);
      fixErrorMediaType(openAPI);
    }

    return openAPI;
  }

  public String toOpenAPIAsString(Swagger swagger) {
    // Returns the converted model as pretty-printed JSON.
    return Json.pretty(toOpenAPI(swagger));
  }

  /**
   * A configuration can trigger request and response handling independently, so one operation may
   * be changed up to four times. A RESTConverterException is logged and the loop moves on to the
   * next configuration. Runtime exceptions, such as the one findOperation throws for an unknown
   * method, are not caught here.
   */
  private void processMultipart(OpenAPI openAPI) {
    for (RESTConfiguration config : restConfigurationList) {
      try {
        if (MEDIA_TYPE_MULTIPART_MIXED.equals(config.getRequestMediaType())) {
          processMultiPartMixedRequest(openAPI, config);
        }

        if (MEDIA_TYPE_MULTIPART_MIXED.equals(config.getResponseMediaType())) {
          processMultipartMixedResponse(openAPI, config);
        }

        if (MEDIA_TYPE_MULTIPART_FORM_DATA.equals(config.getRequestMediaType())) {
          Operation operation = findOperation(openAPI, config.getResourceURI(), config.getHttpMethod());
          String payloadType = (String) config.getOperationProperties().get("multipartRequestPayloadType");
          processMultiPartFormDataRequest(openAPI, operation, payloadType);
        }

        if (MEDIA_TYPE_MULTIPART_FORM_DATA.equals(config.getResponseMediaType())) {
          Operation operation = findOperation(openAPI, config.getResourceURI(), config.getHttpMethod());
          String payloadType = (String) config.getOperationProperties().get("multipartResponsePayloadType");
          processMultiPartFormDataResponse(openAPI, operation, payloadType);
        }
      } catch (RESTConverterException err) {
        logger.logError("Fail to process multipart", err);
      }
    }
  }

  private void processMultiPartFormDataRequest(OpenAPI openAPI, Operation operation, String payloadType) {
    // Does nothing unless the converted request body already has a multipart/form-data entry; the
    // request body and its content must be present.
    if (!operation.getRequestBody().getContent().containsKey(MEDIA_TYPE_MULTIPART_FORM_DATA)) {
      return;
    }

    MediaType mediaType = operation.getRequestBody().getContent().get(MEDIA_TYPE_MULTIPART_FORM_DATA);
    processMediaType(openAPI, mediaType, payloadType);
  }

  private void processMultiPartFormDataResponse(OpenAPI openAPI, Operation operation, String payloadType) {
    // Only the default response is examined; responses under explicit status codes are left
    // untouched.
    if (!operation.getResponses().getDefault()
      .getContent().containsKey(MEDIA_TYPE_MULTIPART_FORM_DATA)) {
      return;
    }

    MediaType mediaType = operation.getResponses().getDefault().getContent().get(MEDIA_TYPE_MULTIPART_FORM_DATA);
    processMediaType(openAPI, mediaType, payloadType);
  }

  // For both request and response.
  private void processMediaType(OpenAPI openAPI, MediaType mediaType, String payloadType) {
    // JSON wraps the existing schema. XML replaces it with the files array plus a generic "data"
    // object encoded as application/xml. Any other value, including null, replaces it with only
    // the files array, dropping the previous schema.
    if (MULTIPART_PAYLOAD_TYPE_JSON.equals(payloadType)) {
      // Process JSON payload.
      mediaType.setSchema(wrapInMultipartSchema(openAPI, mediaType.getSchema()));
    } else if (MULTIPART_PAYLOAD_TYPE_XML.equals(payloadType)) {
      mediaType.setSchema(createBaseMultipartSchema()
        .addProperties("data", new ObjectSchema().description("XML part")));
      mediaType.addEncoding("data", new Encoding().contentType("application/xml"));
    } else {
      mediaType.setSchema(createBaseMultipartSchema());
    }
  }

  /**
   * Wrap the json schema in a multi-part json representation that looks like:
   * <pre><code>
   * MultiPartSchema:
   *   properties:
   *     files:
   *       type: array
   *       description: Files uploading part
   *       items:
   *         type: string
   *         format: binary
   *     json:
   *       $ref: '#/components/schemas/<current>'
   * </code></pre>
   */
  private Schema wrapInMultipartSchema(OpenAPI openAPI, Schema current) {
    // The component schemas are read so that a referenced schema is linked only if its name is
    // registered there.
    Map<String, Schema> schemas = openAPI.getComponents().getSchemas();
    Schema multipartSchema = createBaseMultipartSchema();

    if (current != null) {
      if (current.get$ref() != null) {
        // JSON in swagger file has been resolved, so we need find the schema ref
        // again.
        String simpleName = (String) RefUtils.extractSimpleName(current.get$ref()).getLeft();

        // If the referenced component is absent, no "json" property is added and only the files
        // array remains.
        if (schemas.get(simpleName) != null) {
          multipartSchema.addProperties("json", new Schema().$ref(RefUtils.constructRef(simpleName)));
        }
      } else {
        // Inline schema.
        multipartSchema.addProperties("json", current);
      }
    }

    // A null current schema also yields just the files array.
    return multipartSchema;
  }

  private Schema createBaseMultipartSchema() {
    // Built fresh on each call so that callers can add properties without affecting other media
    // types.
    return new ObjectSchema()
      .description("The main schema representing the multipart body.")
      .addProperties("files",
        new ArraySchema()
          .items(new BinarySchema())
          .description("Files uploading part"));
  }

  /**
   * Replaces the whole request body with a non-required one holding only multipart/mixed content.
   * The element is identified by the request namespace and name from the configuration.
   */
  protected void processMultiPartMixedRequest(OpenAPI openAPI,
                                              RESTConfiguration config) throws RESTConverterException {
    Operation operation = findOperation(openAPI,
      config.getResourceURI(), config.getHttpMethod());

    QName name = new QName(config.getRequestElementNamespace(),
      config.getRequestElementName());
    String sample = config.getRequestSample();
    // The payload type decides in createMediaType whether "data" references the registered JSON
    // schema or is a generic XML object.
    String payloadType = (String) config.getOperationProperties().get("multipartRequestPayloadType");

    operation.requestBody(new RequestBody().required(false)
      .description("The configured Rest trigger request body.")
      .content(new Content()
        .addMediaType(MEDIA_TYPE_MULTIPART_MIXED,
          createMediaType(openAPI, name, payloadType, sample))));
  }

  /**
   * Unlike the request case, this adds multipart/mixed to the existing default response content,
   * keeping the other media types; only the description is overwritten.
   */
  protected void processMultipartMixedResponse(OpenAPI openAPI, RESTConfiguration config)
    throws RESTConverterException {
    QName name = new QName(config.getResponseElementNamespace(),
      config.getResponseElementName());
    String sample = config.getResponseSample();
    String payloadType = (String) config.getOperationProperties().get("multipartResponsePayloadType");

    Operation operation = findOperation(openAPI,
      config.getResourceURI(), config.getHttpMethod());
    operation.getResponses().getDefault()
      .description("The configured REST trigger response.")
      .getContent()
      .addMediaType(MEDIA_TYPE_MULTIPART_MIXED,
        createMediaType(openAPI, name, payloadType, sample));
  }

  protected Operation findOperation(OpenAPI openAPI, String path,
                                    String method) {
    // The path must match a key in the paths map exactly. The method is matched
    // case-insensitively, so "post" finds the POST operation. HEAD, TRACE or any other method
    // throws UnsupportedOperationException. The result is null when the path item has no operation
    // for that method.
    PathItem pathItem = openAPI.getPaths().get(path);
    Operation operation;

    if ("GET".equalsIgnoreCase(method)) {
      operation = pathItem.getGet();
    } else if ("PUT".equalsIgnoreCase(method)) {
      operation = pathItem.getPut();
    } else if ("POST".equalsIgnoreCase(method)) {
      operation = pathItem.getPost();
    } else if ("DELETE".equalsIgnoreCase(method)) {
      operation = pathItem.getDelete();
    } else if ("OPTIONS".equalsIgnoreCase(method)) {
      operation = pathItem.getOptions();
    } else if ("PATCH".equalsIgnoreCase(method)) {
      operation = pathItem.getPatch();
    } else {
      throw new UnsupportedOperationException("Unsupported method: " + method);
    }

    return operation;
  }

  private String addDefinition(OpenAPI openAPI, ObjectNode objNode, String example) {
    ObjectNode defNode = objectMapper.createObjectNode();
    // The swagger builder fills defNode with one entry per definition name. Jackson object nodes
    // keep insertion order, so the first entry is taken as the main schema.
    swaggerBuilder.resolveAll(objNode, defNode);

    ObjectNode jsonSchema = (ObjectNode) defNode.elements().next();

    if (showExamples && example != null) {
      // The example is attached to the main JSON schema in minified form before parsing, so it is
      // carried into the parsed Schema.
      jsonSchema.put("example", minifyExample(example));
    }

    ObjectNode node = new ObjectMapper().createObjectNode();
    // Wraps the definitions in a minimal OpenAPI 3.0.0 document so the V3 parser turns the raw
    // JSON schemas into Schema model objects; each with() call creates any missing intermediate
    // node.
    node.put("openapi", "3.0.0").with("components").with("schemas").setAll(defNode);
    OpenAPIV3Parser parser = new OpenAPIV3Parser();
    Map<String, Schema> defMap = parser.readContents(node.toString())
      .getOpenAPI()
      .getComponents()
      .getSchemas();

    // Merges without overwriting: names already in the model keep their schema, and new names are
    // added. If the model had no schemas yet, the parsed map is installed whole.
    if (defMap != null) {
      Map<String, Schema> existing = openAPI.getComponents().getSchemas();

      if (existing == null) {
        openAPI.getComponents().schemas(defMap);
      } else {
        for (String defName : defMap.keySet()) {
          if (!existing.containsKey(defName)) {
            existing.put(defName, defMap.get(defName));
          }
        }
      }
    }

    // Returns the first definition name, which createMediaType uses as the key for its $ref.
    return defNode.fieldNames().next();
  }

  private String minifyExample(String example) {
    if (example == null || example.trim().isEmpty()) {
      return example;
    }

    // Only text that, once trimmed, starts with "{" and ends with "}", or starts with "[" and ends
    // with "]", is reparsed. An example like " { "a" : 1 } " becomes {"a":1}. A parse failure logs
    // a warning and returns the example unchanged.
    if (Pattern.matches("^\\{.*}$|^\\[.*]$", example.trim())) {
      try {
        return new ObjectMapper().readTree(example).toString();
      } catch (Exception err) {
        logger.logWarning("Fail to minify example: " + err.getMessage(), err);
        return example;
      }
    } else {
      return example;
    }
  }

  private String getSchemaRef(ObjectNode objNode, ObjectNode defNode, String nodeName) {
    String value;

    if (objNode.has("$ref")) {
      value = objNode.get("$ref").textValue();

      // A Swagger 2 pointer "#/definitions/Order" becomes "#/components/schemas/Order"; other $ref
      // values are returned as they are.
      if (value.startsWith("#/definitions")) {
        value = value.replace("#/definitions", "#/components/schemas");
      }
    } else {
      // Without a $ref, the node name is turned into a components/schemas reference.
      value = RefUtils.constructRef(nodeName);
    }

    return value;
  }

  protected MediaType createMediaType(OpenAPI openAPI, QName name,
                                      String payloadType,
                                      String example) throws RESTConverterException {
    ObjectNode objNode = swaggerBuilder.getSchema(name);
    // The element schema is registered before the media type is built, so the lookup by schemaKey
    // below can succeed.
    String schemaKey = addDefinition(openAPI, objNode, example);
    Schema multipartSchema = createBaseMultipartSchema();
    MediaType mediaType = new MediaType().schema(multipartSchema);

    if (MULTIPART_PAYLOAD_TYPE_JSON.equals(payloadType)) {
      // The "data" reference is added only when the schema key is registered; otherwise the part
      // holds just the files array.
      if (openAPI.getComponents().getSchemas().get(schemaKey) != null) {
        multipartSchema
          .addProperties("data", new Schema().$ref(RefUtils.constructRef(schemaKey)));
      }
    } else if (MULTIPART_PAYLOAD_TYPE_XML.equals(payloadType)) {
      multipartSchema.addProperties("data", new ObjectSchema().description("XML payload"));
      mediaType.addEncoding("data", new Encoding().contentType("application/xml"));
    } else {
      // An unknown or null payload type is only logged, and the media type carries just the files
      // array.
      logger.logWarning("Unknown payload type: " + payloadType);
    }

    if (showExamples && example != null) {
      // The raw example is used here, not the minified form placed on the schema.
      mediaType.example(example);
    }

    return mediaType;
  }

  public void showExamples(boolean val) {
    showExamples = val;
  }

  public void setVersion(String version) {
    // Null or empty input is ignored, so the current value (initially "latest") is kept.
    if (version != null && !version.isEmpty()) {
      this.version = version;
    }
  }

  /**
   * Compares dotted numeric versions segment by segment: "2.10" vs "2.9" gives true. A null first
   * argument gives false and a null second gives true. Non-numeric segments throw
   * NumberFormatException; segments missing from the second version count as zero; an equal
   * prefix gives false.
   */
  public boolean versionGreaterThan(String version1, String version2) {
    if (version1 == null) {
      return false;
    } else if (version2 == null) {
      return true;
    }

    String[] v1arr = version1.split("\\.");
    String[] v2arr = version2.split("\\.");

    // Only the first version's segments are walked. For "1.2.1" against "1.2", the segments 1 and
    // 2 are equal, then 1 is compared with 0 and the result is true.
    for (int i = 0; i < v1arr.length; i++) {
      int v1 = Integer.parseInt(v1arr[i]);
      int v2 = i < v2arr.length ? Integer.parseInt(v2arr[i]) : 0;
      if (v1 > v2) {
        return true;
      }
      if (v1 < v2) {
        return false;
      }
    }

    return false;
  }

  // Moves the 500 response content registered under the response media type
  // to "application/json".
  protected void fixErrorMediaType(OpenAPI openAPI) {
    // One try block covers the whole loop, so the first exception, including an unsupported
    // method, stops the remaining configurations and is logged without its cause.
    try {
      for (RESTConfiguration config : restConfigurationList) {
        Operation operation = findOperation(openAPI, config.getResourceURI(), config.getHttpMethod());

        // Operations without a 500 response are skipped.
        if (operation.getResponses() == null || operation.getResponses().get("500") == null) {
          continue;
        }

        Content errorContent = operation.getResponses().get("500").getContent();

        if (errorContent != null) {
          // The content is looked up under the configured response media type. For
          // application/xml, the same MediaType object is put under application/json, replacing
          // any entry already there, and the application/xml key is then removed.
          MediaType mt = errorContent.get(config.getResponseMediaType());

          // Content already under application/json stays where it is.
          if (mt != null && !"application/json".equals(config.getResponseMediaType())) {
            errorContent.addMediaType("application/json", mt);
            errorContent.remove(config.getResponseMediaType());
          }
        }
      }
    } catch (Exception err) {
      logger.logError("Not able to fix error media type");
    }
  }
}
