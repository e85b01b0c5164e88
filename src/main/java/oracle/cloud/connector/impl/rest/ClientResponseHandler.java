/*
 * Wraps one HTTP client response, either a Jersey 1 ClientResponse or a JAX-RS Response, and turns
 * its body into a string or a typed payload. Each constructor records once whether the response
 * has content (it exists and is not 204) and whether its status is 2xx. It also takes the charset
 * from Content-Type, falling back to utf-8. The Jersey 1 methods and the methods ending in Jersey2
 * are parallel paths, and each reads only the response its own constructor set, so callers must
 * use the set that matches the constructor. Payload reading first swaps in a gzip or deflate
 * decoding stream, then dispatches on the media type.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.mail.internet.ContentType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;
import oracle.cloud.connector.impl.Jersey2Delegate;
import oracle.cloud.connector.impl.ResponseStatus;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ClientResponseHandler {

    public static final String CONTENT_ENCODING_GZIP = "gzip";

    public static final String CONTENT_ENCODING_DEFLATE = "deflate";

    /**
     * Only one of response and jersey2Response is set, by whichever constructor ran; the other
     * stays null.
     */
    private ClientResponse response;
    private Response jersey2Response;
    /**
     * Charset used to decode text bodies; it keeps the utf-8 default when the response is null or
     * when getCharSetEncoding yields null for the header.
     */
    private String encoding = "utf-8";
    private CloudAdapterLoggingService loggingService;
    /**
     * Both flags are fixed at construction and gate getPayload, getPayloadJersey2 and the
     * validResponseOnly readers, which return null when either flag is false.
     */
    private boolean hasContent = true;
    private boolean isSuccess = true;

    public ClientResponseHandler(ClientResponse response) {
        this.response = response;
        this.loggingService = new DefaultLoggingServiceImpl(this.getClass().getName());
        // A null response fails both checks, so it clears hasContent and isSuccess and logs two
        // warnings; a 204 reply is in the 2xx family, so it clears only hasContent.
        if (!isResponseHasContent()) {
            this.loggingService.logWarning("Either response is null or response had no content status code");
            hasContent = false;
        }
        if (!isSuccessStatus()) {
        	isSuccess = false;
            this.loggingService.logWarning("Either response is null or does not have a successfull status code");
        }
        setEncoding();
    }

    public ClientResponseHandler(Response response) {
        this.jersey2Response = response;
        this.loggingService = new DefaultLoggingServiceImpl(this.getClass().getName());
        if (!isResponseHasContentJersey2()) {
            this.loggingService.logWarning("Either response is null or response had no content status code");
            hasContent = false;
        }
        if (!isSuccessStatusJersey2()) {
        	isSuccess = false;
            this.loggingService.logWarning("Either response is null or does not have a successfull status code");
        }
        setEncodingJersey2();
    }

    
    /**
     * Strips parameters from Content-Type, e.g. "application/json; charset=UTF-8" gives
     * "application/json"; a missing header gives "", which matches none of the payload branches.
     * Needs a handler built with a non-null response.
     */
    public String getMediaType() {
        String contentType =  this.response.getHeaders().getFirst("Content-Type");
        this.loggingService.logDebug("Response Content-Type header" + contentType);
        if (contentType == null) {
            return "";
        }
        if (contentType.indexOf(';') == -1) {
            return contentType;
        } else {
            return contentType.substring(0, contentType.indexOf(';')).trim();
        }
    }

    public String getMediaTypeJersey2() {
        String contentType =  (String)this.jersey2Response.getHeaders().getFirst("Content-Type");
        this.loggingService.logDebug("Response Content-Type header" + contentType);
        if (contentType == null) {
            return "";
        }
        if (contentType.indexOf(';') == -1) {
            return contentType;
        } else {
            return contentType.substring(0, contentType.indexOf(';')).trim();
        }
    }
    /**
     * Sets the character encoding from the response Content-Type, utf-8 by default.
     */
    private void setEncoding() {
        if (this.response == null) {
            return;
        }
        this.encoding = CloudAdapterUtil.getCharSetEncoding(this.response.getHeaders().getFirst("Content-Type"));
        // When getCharSetEncoding returns null, decoding keeps the utf-8 default.
        this.encoding = this.encoding != null ? this.encoding : "utf-8";
    }

    private void setEncodingJersey2() {
        if (this.jersey2Response == null) {
            return;
        }
        this.encoding = CloudAdapterUtil.getCharSetEncoding((String)this.jersey2Response.getHeaders().getFirst("Content-Type"));
        this.encoding = this.encoding != null ? this.encoding : "utf-8";
    }

    public String getEncoding() {
        return encoding;
    }

    public String getResponseAsString() throws CloudInvocationException {
        return getResponseAsString(this.loggingService, this.encoding);
    }

    /**
     * With validResponseOnly true, a 204, non-2xx or null response returns null without being
     * read; with false the body is read whatever the status, so the text of a 500 reply is
     * returned as is.
     */
    public String getResponseAsString(boolean validResponseOnly) throws CloudInvocationException {
    	if(validResponseOnly){
    		if(!hasContent){
    	        return null;		
	  		}
    		if(!isSuccess){
		        return null;
    		}
    	}
        return getResponseAsString(this.loggingService, this.encoding);
    }
    
    public String getResponseAsStringJersey2(boolean validResponseOnly) throws CloudInvocationException {
        if(validResponseOnly){
            if(!hasContent){
                return null;
            }
            if(!isSuccess){
                return null;
            }
        }
        return getResponseAsStringJersey2(this.loggingService, this.encoding);
    }

    /**
     * Reads the whole entity as a stream, decodes it with the given charset and joins it into one
     * string through RESTUtil.readText; an unknown charset name or a read failure becomes
     * CloudInvocationException. Closing the reader in finally also closes the entity stream. The
     * body is logged through this handler's own logger, and the logger passed in is used only when
     * closing fails.
     */
    public String getResponseAsString(CloudAdapterLoggingService loggingService, String encoding) throws CloudInvocationException {
        InputStream in = response.getEntity(InputStream.class);
        Reader reader = null;
        try {
            reader = new InputStreamReader(in, encoding);
            String responseString = RESTUtil.readText(reader);
            this.loggingService.logDebug(responseString);
            return responseString;
        } catch (UnsupportedEncodingException e) {
            throw new CloudInvocationException(e);
        } catch (IOException e) {
            throw new CloudInvocationException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    loggingService.logError("Error while closing input stream reader" + e);
                }
            }
        }
    }

    public String getResponseAsStringJersey2(CloudAdapterLoggingService loggingService, String encoding) throws CloudInvocationException {
        InputStream in = jersey2Response.readEntity(InputStream.class);
        Reader reader = null;
        try {
            reader = new InputStreamReader(in, encoding);
            String responseString = RESTUtil.readText(reader);
            this.loggingService.logDebug(responseString);
            return responseString;
        } catch (UnsupportedEncodingException e) {
            throw new CloudInvocationException(e);
        } catch (IOException e) {
            throw new CloudInvocationException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    loggingService.logError("Error while closing input stream reader" + e);
                }
            }
        }
    }

    /**
     * Get the response payload: bytes for JSON, an XML Element for XML,
     * or a form map for form-urlencoded content.
     *
     * @return response payload, or null if there is none
     * @throws CloudInvocationException
     */
    public Object getPayload() throws Exception {
    	if(!hasContent){
    		return null;
    	}
    	if(!isSuccess){
    	  return null;
    	}
        // Decoding must come before any getEntity call, because it replaces the entity input
        // stream with a gzip or deflate decoding stream that the branches below then read.
        decodeContentIfRequired();
        String mediaType = getMediaType();
        // When this charset is present it decodes an XML body; otherwise the constructor's
        // encoding, utf-8 by default, is used.
        String encoding = 
            CloudAdapterUtil.getCharSetEncoding(response.getHeaders().getFirst("Content-Type"));
         
        // The json test runs first and matches any type containing "json", e.g.
        // "application/hal+json", returning the raw bytes undecoded; a type containing "xml" is
        // parsed into a DOM, and only its document element is returned.
        if (   mediaType.equals(MediaType.APPLICATION_JSON) 
        	|| mediaType.indexOf("json") != -1) {
            byte[] value = response.getEntity(byte[].class);
            return value;
        } else if (   mediaType.equals(MediaType.APPLICATION_XML)
        			|| mediaType.equals("text/xml")
        			|| mediaType.indexOf("xml") != -1) {
            Element xmlElem = null;
            Reader reader = null;
            try {
                reader = new InputStreamReader(response.getEntity(InputStream.class), encoding != null ? encoding : this.encoding);
                InputSource xml = new InputSource(reader);
                xmlElem = CloudAdapterUtil.parseDocument(xml).getDocumentElement();
            } catch(Exception exception) {
                throw new CloudInvocationException(exception);
            } finally {
            	if(reader!=null){
                     try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            }
            return xmlElem;
        } else if (mediaType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {
            MultivaluedMap form = response.getEntity(MultivaluedMap.class);
            return form;
        } else {
            return null;
        }
      
    }

    /**
     * Same flow as getPayload for a JAX-RS response: it returns null unless hasContent and
     * isSuccess are set, decodes, then dispatches on getMediaTypeJersey2 with the same json, xml
     * and form tests and the same charset fallback.
     */
    public Object getPayloadJersey2() throws Exception {
        if(!hasContent){
            return null;
        }
        if(!isSuccess){
            return null;
        }

        // A compressed body is read through an inflating stream from here on.
        decodeContentIfRequiredJersey2();

        String mediaType = getMediaTypeJersey2();
        String encoding =
                CloudAdapterUtil.getCharSetEncoding((String)jersey2Response.getHeaders().getFirst("Content-Type"));

        if (   mediaType.equals(MediaType.APPLICATION_JSON)
                || mediaType.indexOf("json") != -1) {
            byte[] value = jersey2Response.readEntity(byte[].class);
            return value;
        } else if (   mediaType.equals(MediaType.APPLICATION_XML)
                || mediaType.equals("text/xml")
                || mediaType.indexOf("xml") != -1) {
            Element xmlElem = null;
            Reader reader = null;
            try {
                reader = new InputStreamReader(jersey2Response.readEntity(InputStream.class), encoding != null ? encoding : this.encoding);
                InputSource xml = new InputSource(reader);
                xmlElem = CloudAdapterUtil.parseDocument(xml).getDocumentElement();
            } catch(Exception exception) {
                throw new CloudInvocationException(exception);
            } finally {
                if(reader!=null){
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return xmlElem;
        } else if (mediaType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {
            MultivaluedMap form = jersey2Response.readEntity(MultivaluedMap.class);
            return form;
        } else {
            return null;
        }

    }


    /**
     * Returns true only when Content-Type is present and javax.mail's ContentType can parse it as
     * type/subtype with parameters; a header that CommonUtils.isNull rejects, or a parse failure,
     * gives false.
     */
    public boolean isValidMimetype() {
        String responseContentType =  this.response.getHeaders().getFirst("Content-Type");
        if (CommonUtils.isNull(responseContentType)) {
            return false;
        } else {
            try {
                new ContentType(responseContentType);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * A response counts as having content unless it is null or its status is 204 No Content; every
     * other status, errors included, counts as content.
     */
    public boolean isResponseHasContent() {
        return (response != null &&
                response.getStatus() != Response.Status.NO_CONTENT.getStatusCode());
    }

    public boolean isResponseHasContentJersey2() {
        return (jersey2Response != null &&
                jersey2Response.getStatus() != Response.Status.NO_CONTENT.getStatusCode());
    }

    /**
     * Chooses a decoder from Content-Encoding, compared case-insensitively: "gzip" wraps the
     * entity stream in GZIPInputStream and "deflate" in InflaterInputStream (zlib format). Any
     * other value, such as "identity", leaves the stream as it is, and a missing header means
     * there is nothing to do.
     */
    public void decodeContentIfRequired() throws Exception {
    	String content_encoding =  this.response.getHeaders().getFirst("Content-Encoding");
        if (content_encoding == null) {
            return;
        }
        InputStream contentStream = null;
        if (content_encoding.equalsIgnoreCase(CONTENT_ENCODING_GZIP)) {
            // GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
            // fails here with an IOException rather than later during reading.
            contentStream = new GZIPInputStream(this.response.getEntityInputStream());
        } else if (content_encoding.equalsIgnoreCase(CONTENT_ENCODING_DEFLATE)) {
            contentStream = new InflaterInputStream(this.response.getEntityInputStream());
        }
        if(contentStream!=null){
        	this.response.setEntityInputStream(contentStream);
        }
    }

    /**
     * Jersey 2 version: the entity is read as an InputStream, wrapped the same way, and the
     * wrapping stream is passed to Jersey2Delegate.setEntityStream together with the response.
     */
    public void decodeContentIfRequiredJersey2() throws Exception {
        String content_encoding =  (String)this.jersey2Response.getHeaders().getFirst("Content-Encoding");
        if (content_encoding == null) {
            return;
        }
        InputStream contentStream = null;
        if (content_encoding.equalsIgnoreCase(CONTENT_ENCODING_GZIP)) {
            contentStream = new GZIPInputStream(jersey2Response.readEntity(InputStream.class));
        } else if (content_encoding.equalsIgnoreCase(CONTENT_ENCODING_DEFLATE)) {
            contentStream = new InflaterInputStream(jersey2Response.readEntity(InputStream.class));
        }
        if(contentStream!=null){
            Jersey2Delegate.setEntityStream(jersey2Response, contentStream);
        }
    }

    /**
     * Success means a status in the 2xx family, e.g. 200 or 201; 3xx, 4xx and 5xx statuses give
     * false, and so does a null response.
     */
    public boolean isSuccessStatus() {
        return (response == null) ? false : (Response.Status.Family.SUCCESSFUL == ClientResponse.Status.getFamilyByStatusCode(response.getStatus()));
    }

    public boolean isSuccessStatusJersey2() {
        return (jersey2Response == null) ? false : (Response.Status.Family.SUCCESSFUL == ResponseStatus.getFamilyByStatusCode(jersey2Response.getStatus()));
    }
}
