/*
 * Fills a RESTResource from maps of query, template and header values, either through the one-shot
 * build(...) or through chained calls. Content-Type and Accept entries are parsed into media
 * types, and all other headers are passed on as text. The constructor also keeps a separate copy
 * of the resource's URI in a util URIBuilder. host, port, scheme, query and path edit that copy
 * and then overwrite the resource's whole URI text with the result.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.representation.Form;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import oracle.cloud.connector.util.URIBuilder;

/**
 * RESTResourceBuilder to build the RESTResource class
 */
public class RESTResourceBuilder {
    private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

    private RESTResource restResource = null;
    /**
     * Copy of the resource URI taken at construction. It stays null if the resource or its URI is
     * absent or the copy fails, and then host, port, scheme, query and path do nothing.
     */
    private URIBuilder uriBuilder = null;

    public RESTResourceBuilder(RESTResource restResource) {
        this.restResource = restResource;
        if (restResource != null && restResource.getUriBuilder() != null) {
            try {
                uriBuilder =
                        new URIBuilder(restResource.getUriBuilder().toString());
            } catch (Exception e) {
                logger.warning("Exception creating URI from :" +
                               restResource.getUriBuilder());
            }
        }
    }

    public RESTResource build(String httpMethod, Map<String, List<String>> queryParameters,
                              Map<String, String> templateParameters, Map<String, Object> headers,
                              Object entity) {
        // The method is set first because addContent drops the entity under GET. The entity takes
        // the media type known at this point, and a Content-Type from headers is applied after it
        // through type().
        this.httpMethod(httpMethod);
        if (entity != null) {
            this.addContent(entity);
        }

        if (headers != null) {
            this.addHeaders(headers);
        }

        if (templateParameters != null) {
            this.addTemplateParams(templateParameters);
        }

        if (queryParameters != null) {
            this.addQueryParams(queryParameters);
        }

        return restResource;
    }

    public RESTResourceBuilder httpMethod(String method) {
        restResource.setMethod(method);
        return this;
    }

    public RESTResourceBuilder addContent(Object content) {
        restResource.addContent(content);
        return this;
    }

    public RESTResourceBuilder addQueryParams(Map<String, List<String>> queryParameters) {
        Set<String> queryParamKeys = queryParameters.keySet();
        // Each value of a key becomes its own parameter, so a key mapped to [a, b] adds two. The
        // resource's postQueryAsForm setting decides whether they go to the URI or the form.
        for (String key : queryParamKeys)
            for (String value : queryParameters.get(key))
                restResource.addQueryParameter(key, value);
        logger.log(Level.FINE, restResource.toString());
        return this;
    }
    public RESTResourceBuilder addParams(Map<String, List<String>> parameters, boolean sendAsFormData) {
        // Without form data this is exactly addQueryParams; with form data, each pair joins the
        // resource's shared form.
        if(!sendAsFormData)
            return addQueryParams(parameters);
        
        Set<String> queryParamKeys = parameters.keySet();
        for (String key : queryParamKeys)
            for (String value : parameters.get(key))
                restResource.addParameter(key, value, sendAsFormData);
        logger.log(Level.FINE, restResource.toString());
        return this;
    }

    public RESTResourceBuilder addQueryParamsInForm(Map<String, List<String>> queryParameters) {

        // A fresh form, separate from the resource's own, set as the body in a single call, so
        // under GET it is dropped.
        Form formData = new Form();

        Set<String> queryParamKeys = queryParameters.keySet();
        for (String key : queryParamKeys)
            for (String value : queryParameters.get(key))
                formData.add(key, value);

        restResource.addContent(formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE);

        return this;
    }

    public RESTResourceBuilder addTemplateParams(Map<String, String> templateParams) {
        Set<String> tpKeys = templateParams.keySet();
        for (String key : tpKeys) {
            String value = templateParams.get(key);
            restResource.addPathParameter(key, value);
        }
        logger.log(Level.FINE, restResource.toString());
        return this;

    }

    public RESTResourceBuilder addHeaders(Map<String, Object> headers) {
        Set<Map.Entry<String, Object>> h = headers.entrySet();
        for (Map.Entry<String, Object> entry : h) {
            String name = entry.getKey();
            Object value = entry.getValue();
            processHeader(name, value);
        }
        logger.log(Level.FINE, restResource.toString());
        return this;
    }


    private void processHeader(String name, Object value) {
        // Header names are matched case-sensitively against the two constants. Every other name
        // goes through addHeader, and a null value is skipped.
        if (RESTConstants.Header.CONTENT_TYPE.getName().equals(name)) {
            processContentTypeHeader(value);
        } else if (RESTConstants.Header.ACCEPT.getName().equals(name)) {
            processAcceptHeader(value);
        } else {
            if (value != null)
                restResource.addHeader(name, value.toString());
        }
    }

    private void processAcceptHeader(Object value) {
        if (value != null) {
            // MediaType.valueOf throws IllegalArgumentException for text it cannot parse, and that
            // exception reaches the caller.
            restResource.accepts(MediaType.valueOf(value.toString()));
        }
    }

    private void processContentTypeHeader(Object value) {
        if (value != null) {
            restResource.type(MediaType.valueOf(value.toString()));
        }
    }

    public RESTResourceBuilder type(MediaType type) {
        // Takes the same path as a Content-Type header, so the media type is turned into text and
        // parsed back; null is ignored.
        processContentTypeHeader(type);
        return this;
    }

    public RESTResourceBuilder endpointUrl(String endpointUrl) {
        // Replaces the resource's entire URI text but not the copy in uriBuilder. A later host,
        // port, scheme, query or path call therefore rebuilds from the copy.
        restResource.getUriBuilder().setUrl(endpointUrl);
        return this;
    }

    public RESTResourceBuilder host(String host) throws URISyntaxException {
        if (this.uriBuilder != null)
            restResource.getUriBuilder().setUrl(this.uriBuilder.setHost(host).build().toString());
        return this;
    }

    public RESTResourceBuilder port(int port) throws URISyntaxException {
        if (this.uriBuilder != null)
            restResource.getUriBuilder().setUrl(this.uriBuilder.setPort(port).build().toString());
        return this;
    }

    public RESTResourceBuilder scheme(String scheme) throws URISyntaxException {
        if (this.uriBuilder != null)
            restResource.getUriBuilder().setUrl(this.uriBuilder.setScheme(scheme).build().toString());
        return this;
    }

    public RESTResourceBuilder query(String query) throws URISyntaxException {
        if (this.uriBuilder != null)
            restResource.getUriBuilder().setUrl(this.uriBuilder.setQuery(query).build().toString());
        return this;
    }

    public RESTResourceBuilder path(String path) throws URISyntaxException {
        if (this.uriBuilder != null)
            restResource.getUriBuilder().setUrl(this.uriBuilder.setPath(path).build().toString());
        return this;
    }

    public RESTResource build() {
        // Returns the same instance that was passed in, with every change already applied to it.
        return restResource;
    }

}
