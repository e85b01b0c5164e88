/* Stand-in for the REST converters' Swagger helpers, on swagger-parser. */
package oracle.soa.rest.converters.utils;

import java.net.URI;
import java.util.List;

import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

import oracle.soa.rest.converters.RESTConverterException;

public class SwaggerUtils {

    private SwaggerUtils() {
    }

    /**
     * The base URL of the API a Swagger 2.0 document describes: scheme, host and basePath (without
     * a trailing "/"). The scheme of the connection URI is used when the document lists it (or
     * lists none), otherwise the document's first scheme; a missing host is taken from the
     * connection URI.
     *
     * @param swaggerText the document (JSON or YAML)
     * @param connectionURI the URI the document was read from
     * @throws RESTConverterException when the text is not a Swagger document or no host is known
     */
    public static String getBaseUrl(String swaggerText, String connectionURI) throws RESTConverterException {
        if (swaggerText == null || swaggerText.trim().length() == 0) {
            throw new RESTConverterException("Empty Swagger document");
        }
        Swagger swagger;
        try {
            swagger = new SwaggerParser().parse(swaggerText);
        } catch (Exception e) {
            throw new RESTConverterException("Cannot parse the Swagger document: " + e.getMessage(), e);
        }
        if (swagger == null) {
            throw new RESTConverterException("The text is not a Swagger document");
        }
        URI connection = null;
        if (connectionURI != null) {
            try {
                connection = URI.create(connectionURI.trim());
            } catch (IllegalArgumentException e) {
                connection = null;
            }
        }
        String scheme = connection != null ? connection.getScheme() : null;
        List<Scheme> schemes = swagger.getSchemes();
        if (schemes != null && !schemes.isEmpty()) {
            boolean listed = false;
            for (Scheme s : schemes) {
                if (s != null && s.toValue().equalsIgnoreCase(scheme)) {
                    listed = true;
                }
            }
            if (!listed) {
                scheme = schemes.get(0).toValue();
            }
        }
        if (scheme == null) {
            scheme = "https";
        }
        String host = swagger.getHost();
        if (host == null || host.trim().length() == 0) {
            if (connection == null || connection.getHost() == null) {
                throw new RESTConverterException("The Swagger document names no host and the connection URI has none");
            }
            host = connection.getHost() + (connection.getPort() > 0 ? ":" + connection.getPort() : "");
        }
        String basePath = swagger.getBasePath();
        if (basePath == null) {
            basePath = "";
        }
        if (basePath.length() > 0 && !basePath.startsWith("/")) {
            basePath = "/" + basePath;
        }
        while (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        return scheme.toLowerCase() + "://" + host + basePath;
    }
}
