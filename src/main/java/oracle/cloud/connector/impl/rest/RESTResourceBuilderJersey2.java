/*
 * Fills a RESTResourceJersey2 from maps of query, template and header values, either through
 * build(...) or through chained calls. Query values are encoded here with the resource's own
 * form-encoding flag before being handed over. A JerseyUriBuilder copy of the resource's URI is
 * taken in the constructor. host, port, scheme, query and path change that copy and then push the
 * rebuilt URI into the resource's own Jersey builder. endpointUrl sets the resource URI directly
 * instead, adding the current scheme when the new value lacks one.
 */
package oracle.cloud.connector.impl.rest;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.glassfish.jersey.uri.internal.JerseyUriBuilder;

/**
 * RESTResourceBuilder to build the RESTResourceJersey2 class
 */
public class RESTResourceBuilderJersey2 {
    private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

    private RESTResourceJersey2 restResource = null;
    /**
     * JAX-RS builder methods change this copy in place, so host, port and the other edits
     * accumulate across calls. It is null when the copy fails, which makes those calls do nothing.
     */
    private JerseyUriBuilder uriBuilder = null;

    public RESTResourceBuilderJersey2(RESTResourceJersey2 restResource) {
        this.restResource = restResource;
        if (restResource != null && restResource.getUriBuilderJersey2() != null) {
            try {
                uriBuilder =
                        new JerseyUriBuilder().uri(restResource.getUriBuilderJersey2().toString());
            } catch (Exception e) {
                logger.warning("Exception creating URI from :" +
                               restResource.getUriBuilderJersey2());
            }
        }
    }

    /**
     * Declared to return RESTResource, so the Jersey 2 resource is a subtype of it. The steps run
     * in the same order as RESTResourceBuilder: method, entity, headers, templates, then query.
     */
    public RESTResource build(String httpMethod, Map<String, List<String>> queryParameters,
                              Map<String, String> templateParameters, Map<String, Object> headers,
                              Object entity) {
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

    public RESTResourceBuilderJersey2 httpMethod(String method) {
        restResource.setMethod(method);
        return this;
    }

    public RESTResourceBuilderJersey2 addContent(Object content) {
        restResource.addContent(content);
        return this;
    }

    public RESTResourceBuilderJersey2 addQueryParams(Map<String, List<String>> queryParameters) {
        Set<String> queryParamKeys = queryParameters.keySet();
        for (String key : queryParamKeys)
            for (String value : queryParameters.get(key)) {
                // Each value is encoded here with the resource's form-encoding flag, while the
                // name is passed on as given.
                value =
                        URLEncoderDecoder.encodeQueryParamValue(value, restResource.isUse_x_www_form_encoding());
                restResource.addQueryParameter(key, value);
            }
        logger.log(Level.FINE, restResource.toString());
        return this;
    }

    public RESTResourceBuilderJersey2 addQueryParamsInForm(Map<String, List<String>> queryParameters) {

        // MultivaluedStringMap keeps repeated keys, so a key with two values sends two form
        // fields. The map is set as the body in one call.
        MultivaluedMap<String, String> formData = new MultivaluedStringMap();

        Set<String> queryParamKeys = queryParameters.keySet();
        for (String key : queryParamKeys)
            for (String value : queryParameters.get(key))
                formData.add(key, value);

        restResource.addContent(formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE);

        return this;
    }

    public RESTResourceBuilderJersey2 addTemplateParams(Map<String, String> templateParams) {
        Set<String> tpKeys = templateParams.keySet();
        for (String key : tpKeys) {
            String value = templateParams.get(key);
            restResource.addPathParameter(key, value);
        }
        logger.log(Level.FINE, restResource.toString());
        return this;

    }

    public RESTResourceBuilderJersey2 addHeaders(Map<String, Object> headers) {
        Set<Map.Entry<String, Object>> h = headers.entrySet();
        for (Map.Entry<String, Object> entry : h) {
            String name = entry.getKey();
            Object value = entry.getValue();
            processHeader(name, value);
        }
        logger.log(Level.FINE, restResource.toString());
        return this;
    }


    /**
     * Content-Type and Accept are parsed with MediaType.valueOf, which throws on text it cannot
     * parse. Other names are sent as text, and null values are skipped.
     */
    private void processHeader(String name, Object value) {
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
            restResource.accepts(MediaType.valueOf(value.toString()));
        }
    }

    private void processContentTypeHeader(Object value) {
        if (value != null) {
            restResource.type(MediaType.valueOf(value.toString()));
        }
    }

    public RESTResourceBuilderJersey2 type(MediaType type) {
        // Goes through the Content-Type path, so the media type is turned into text and parsed
        // back; null is ignored.
        processContentTypeHeader(type);
        return this;
    }

    
    public RESTResourceBuilderJersey2 endpointUrl(String endpointUrl) {
       
        try {
            String scheme=new URL(restResource.getUriBuilderJersey2().toString()).getProtocol();
            if( (!endpointUrl.startsWith("https")) && (!endpointUrl.startsWith("http")) && scheme!=null){
                endpointUrl=scheme+"://"+endpointUrl;
            }
            
            // Parse failures are rethrown as IllegalArgumentException, whereas host, port, scheme,
            // query and path only print them. The copy in uriBuilder is not updated here.
            restResource.getUriBuilderJersey2().uri(new URL(endpointUrl).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        
        return this;
    }

    public RESTResourceBuilderJersey2 host(String host) throws URISyntaxException {
        if (this.uriBuilder != null){
            try {
                // The changed copy is built and passed through URL and then URI before reaching
                // the resource's builder. A malformed result prints a stack trace and leaves the
                // resource URI as it was. An unfilled {name} template in the copy makes build
                // throw IllegalArgumentException, which is not caught.
                restResource.getUriBuilderJersey2().uri(new URL(this.uriBuilder.host(host).build().toString()).toURI());
            } catch (URISyntaxException e) {
                 e.printStackTrace();
            } catch (MalformedURLException e) {
                 e.printStackTrace();
            }}
        return this;
    }

    public RESTResourceBuilderJersey2 port(int port) throws URISyntaxException {
        if (this.uriBuilder != null)
            try {
                restResource.getUriBuilderJersey2().uri(new URL(this.uriBuilder.port(port).build().toString()).toURI());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        return this;
    }

    public RESTResourceBuilderJersey2 scheme(String scheme) throws URISyntaxException {
        if (this.uriBuilder != null)
            try {
                restResource.getUriBuilderJersey2().uri(new URL(this.uriBuilder.scheme(scheme).build().toString()).toURI());
            } catch (URISyntaxException e) {
                 e.printStackTrace();
            } catch (MalformedURLException e) {
                 e.printStackTrace();
            }
        return this;
    }

    public RESTResourceBuilderJersey2 query(String query) throws URISyntaxException {
        // The copy's whole existing query is discarded rather than extended.
        if (this.uriBuilder != null)
            try {
                // replaceQuery sets the query string passed in on the copied URI.
                restResource.getUriBuilderJersey2().uri(new URL(this.uriBuilder.replaceQuery(query).build().toString()).toURI());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        return this;
    }

    public RESTResourceBuilderJersey2 path(String path) throws URISyntaxException {
        if (this.uriBuilder != null)
            try {
                 // replacePath swaps the whole path rather than appending a segment.
                 restResource.getUriBuilderJersey2().uri(new URL(this.uriBuilder.replacePath(path).build().toString()).toURI());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                 e.printStackTrace();
            }
        return this;
    }

    public RESTResourceJersey2 build() {
        // Returns the resource with its own type, whereas build(...) returns it as a RESTResource.
        return restResource;
    }

}
