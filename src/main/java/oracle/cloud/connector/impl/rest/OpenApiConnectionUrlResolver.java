package oracle.cloud.connector.impl.rest;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.converter.SwaggerConverter;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves the server (base) URL from the text of an OpenAPI document, as read from the
 * connection URL.
 * <p/>
 * The first entry of {@code servers} is used, with each {@code {variable}} replaced by its
 * default value and any trailing "/" removed, so that a resource path can be appended. A Swagger
 * 2.0 document is converted first, its server being built from schemes, host and basePath.
 * References are not resolved, so nothing besides the given text is read.
 */
public class OpenApiConnectionUrlResolver {
    /**
     * Logs under the adapter's common logger name, so that logger's level settings apply here.
     */
    private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

    private final OpenAPI openAPI;
    private final List<String> messages;

    /**
     * Parses the document text. A document that cannot be parsed is only reported when
     * {@link #getBaseUrl()} is called.
     *
     * @param definition the OpenAPI (JSON or YAML) document text.
     */
    public OpenApiConnectionUrlResolver(String definition) {
        OpenAPI parsed = null;
        List<String> parseMessages = null;
        // Null or blank text leaves openAPI null, and getBaseUrl() then reports the failure with
        // no parser messages.
        if (definition != null && definition.trim().length() > 0) {
            ParseOptions options = new ParseOptions();
            options.setResolve(false);
            SwaggerParseResult result = new OpenAPIV3Parser().readContents(definition, null, options);
            if (result != null) {
                parsed = result.getOpenAPI();
                parseMessages = result.getMessages();
            }
            // The Swagger 2.0 result replaces the OpenAPI 3 messages only when conversion
            // succeeds, so a failed conversion keeps the first parser's messages for the error
            // text.
            if (parsed == null) {
                // Not an OpenAPI 3 document; try it as Swagger 2.0.
                SwaggerParseResult converted = new SwaggerConverter().readContents(definition, null, options);
                if (converted != null && converted.getOpenAPI() != null) {
                    parsed = converted.getOpenAPI();
                    parseMessages = converted.getMessages();
                }
            }
        }
        this.openAPI = parsed;
        this.messages = parseMessages;
        if (parseMessages != null && !parseMessages.isEmpty()) {
            logger.log(Level.FINE, "[OpenApiConnectionUrlResolver] parse messages: " + parseMessages);
        }
    }

    /**
     * Returns the URL of the first server, with server variables replaced by their defaults and
     * without a trailing "/". A server URL that is relative in the document stays relative, and a
     * server URL of "/" gives an empty string.
     *
     * @throws Exception if the document could not be parsed or declares no server URL.
     */
    public String getBaseUrl() throws Exception {
        if (openAPI == null) {
            throw new IllegalStateException("The OpenAPI definition could not be parsed" +
                                            (messages == null ? "" : ": " + messages));
        }
        List<Server> servers = openAPI.getServers();
        // A null first entry or URL is treated like an empty list; later servers are never
        // considered.
        if (servers == null || servers.isEmpty() || servers.get(0) == null || servers.get(0).getUrl() == null) {
            throw new IllegalStateException("The OpenAPI definition declares no server URL");
        }
        Server server = servers.get(0);
        // Variables are substituted before trailing slashes are removed, so "{base}/" with base
        // default "/api/" gives "/api".
        String url = substituteVariables(server.getUrl().trim(), server.getVariables());
        // Every trailing "/" is removed, so "/" alone becomes "".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        logger.log(Level.FINE, "[OpenApiConnectionUrlResolver] base URL: " + url);
        return url;
    }

    /**
     * Replaces each {name} with the variable's default value; names without a variable or a
     * default are left as written.
     */
    private static String substituteVariables(String url, ServerVariables variables) {
        if (variables == null || variables.isEmpty()) {
            return url;
        }
        String resolved = url;
        for (Map.Entry<String, ServerVariable> entry : variables.entrySet()) {
            ServerVariable variable = entry.getValue();
            if (variable != null && variable.getDefault() != null) {
                // String.replace changes every occurrence; when a default itself contains another
                // "{name}", whether that is substituted depends on the map's iteration order.
                resolved = resolved.replace("{" + entry.getKey() + "}", variable.getDefault());
            }
        }
        return resolved;
    }
}
