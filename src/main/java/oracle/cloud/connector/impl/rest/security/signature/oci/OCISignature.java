/*
 * Adds request-signing headers to an outgoing REST call. The constructor builds one Signer per
 * HTTP verb, each bound to that verb's list of required header names. signRequest collects date
 * and host, and for put and post also content type, length and a SHA-256 body hash. It passes the
 * verb's required subset to that verb's Signer and writes the result as the Authorization header.
 * The signers map, REQUIRED_HEADERS and the single DATE_FORMAT are shared by every call on an
 * instance, and signRequest reads the payload or attachments, so it has to run after they are set
 * on the message.
 */
package oracle.cloud.connector.impl.rest.security.signature.oci;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.HTTPHeaderBuilder;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTResource;
import oracle.cloud.connector.impl.rest.security.signature.SignatureException;

import org.w3c.dom.Node;

public class OCISignature {
  private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

  /**
   * Header names as listed for signing; "(request-target)" is never put in the header map, since
   * the path reaches the signer as a separate argument.
   */
  public enum HEADERS {
    DATE("date"), REQUEST_TARGET("(request-target)"), HOST("host"),
    CONTENT_LENGTH("content-length"), CONTENT_TYPE("content-type"),
    X_CONTENT_SHA256("x-content-sha256");
    private String header;

    HEADERS(String header) {
      this.header = header;
    }

    public String getHeader() {
      return header;
    }
  }

  /**
   * Locale.US keeps day and month names in English, and the constructor sets the zone to GMT so
   * the zone text always reads GMT.
   */
  private final SimpleDateFormat DATE_FORMAT =
    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
  private final String SIGNATURE_ALGORITHM = "rsa-sha256";
  /**
   * Maps each lowercase verb to the header names its signature covers: get, head and delete use
   * date, (request-target) and host; put and post add content-length, content-type and
   * x-content-sha256.
   */
  private Map<String, ArrayList<String>> REQUIRED_HEADERS = new HashMap<>();

  /**
   * One Signer per verb key of REQUIRED_HEADERS; calculateSignature looks them up with the same
   * lowercase verb.
   */
  private Map<String, Signer> signers = new HashMap<>();

  public OCISignature(final String apikey, final Key key) {
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    REQUIRED_HEADERS.put("get", new ArrayList<>(
        Arrays.asList(HEADERS.DATE.getHeader(), HEADERS.REQUEST_TARGET.getHeader(), HEADERS.HOST.getHeader())));
    REQUIRED_HEADERS.put("head", new ArrayList<>(
        Arrays.asList(HEADERS.DATE.getHeader(), HEADERS.REQUEST_TARGET.getHeader(), HEADERS.HOST.getHeader())));
    REQUIRED_HEADERS.put("delete", new ArrayList<>(
        Arrays.asList(HEADERS.DATE.getHeader(), HEADERS.REQUEST_TARGET.getHeader(), HEADERS.HOST.getHeader())));
    REQUIRED_HEADERS.put("put", new ArrayList<>(
        Arrays.asList(HEADERS.DATE.getHeader(), HEADERS.REQUEST_TARGET.getHeader(), HEADERS.HOST.getHeader(),
                      HEADERS.CONTENT_LENGTH.getHeader(), HEADERS.CONTENT_TYPE.getHeader(),
                      HEADERS.X_CONTENT_SHA256.getHeader())));
    REQUIRED_HEADERS.put("post", new ArrayList<>(
        Arrays.asList(HEADERS.DATE.getHeader(), HEADERS.REQUEST_TARGET.getHeader(), HEADERS.HOST.getHeader(),
                      HEADERS.CONTENT_LENGTH.getHeader(), HEADERS.CONTENT_TYPE.getHeader(),
                      HEADERS.X_CONTENT_SHA256.getHeader())));
    // Each Signer gets its own Signature holding the key id, the rsa-sha256 name and that verb's
    // header list; the value is null here because Signer.sign returns a new Signature carrying the
    // computed value.
    for (Map.Entry entry : REQUIRED_HEADERS.entrySet()) {
      Signature signature =
        new Signature(apikey, SIGNATURE_ALGORITHM, null,
                      REQUIRED_HEADERS.get(entry.getKey()));
      Signer signer = new Signer(key, signature);
      signers.put((String) entry.getKey(), signer);
    }

  }

  private static String extractPath(URI uri) {
    logger.log(Level.FINE, "[OCISignature.extractPath] Extracting path from URI.");
    String path = uri.getRawPath();
    String query = uri.getRawQuery();
    if (query != null && !query.trim().isEmpty()) {
      path += "?" + query;
    }
    return path;
  }

  /**
   * The verb must be lowercase to match a signer key; an unknown verb fails here, and an
   * IOException from signing is rewrapped so callers only see SignatureException. The returned
   * text is the toString form of the signed Signature.
   */
  private String calculateSignature(String method, String path, Map<String, String> headers) throws SignatureException {
    logger.log(Level.FINE, "[OCISignature.calculateSignature] Calculating Signature.");
    Signer signer = signers.get(method);
    if (signer == null) {
      throw new SignatureException(
          "Don't know how to sign method " + method);
    }
    try {
      return signer.sign(method, path, headers).toString();
    } catch (IOException e) {
      throw new SignatureException("Failed to generate signature", e);
    }
  }

  /**
   * A SHA-256 digest is always 32 bytes, so the Base64 text is always 44 characters ending in one
   * '=' pad.
   */
  private String calculateSHA256(byte[] body) throws NoSuchAlgorithmException {
    logger.log(Level.FINE, "[OCISignature.calculateSHA256] Encrypting request body.");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(body);
    return DatatypeConverter.printBase64Binary(hash);
  }

  public void signRequest(
    RESTCloudMessage restCloudMessage, CloudInvocationContext cloudInvocationContext,
    URI endpointURL, RESTResource restResource) throws NoSuchAlgorithmException, SignatureException {

    logger.log(Level.FINE, "[OCISignature.signRequest] Signing request begins.");
    String method = (String) cloudInvocationContext.getCloudOperationProperties().get("HttpVerb");
    String httpMethod = method.toLowerCase();
    // OPTIONS requests are not signed.
    if (httpMethod.equals("options")) {
      return;
    }
    List<MessageHeader> messageHeaders = restCloudMessage.getHeaders();
    HashMap<String, String> headerMap = new HashMap<String, String>();
    String path = extractPath(endpointURL);
    logger.log(Level.FINE, "[OCISignature.signRequest] Extracted path from URI.");
    // The date is formatted at the moment of signing, so each call signs its own timestamp.
    headerMap.put("date", DATE_FORMAT.format(new Date()));
    // A URI with no host, such as a relative one, cannot be signed, since host is required for
    // every verb.
    if (!(endpointURL.getHost() == null || endpointURL.getHost().trim().length() <= 0)) {
      headerMap.put(HEADERS.HOST.getHeader(), endpointURL.getHost());
    } else {
      throw new SignatureException(String.format(
          "The URL provided does not contain host information"));
    }
    logger.log(Level.FINE, "[OCISignature.signRequest] Extracted host details from URI.");
    if (httpMethod.equals("put") || httpMethod.equals("post")) {
      logger.log(Level.FINE, "[OCISignature.signRequest] Signature request is create or update.");
      // A caller's content-type header keeps the caller's key spelling in headerMap; a present but
      // blank value is replaced with application/json.
      for (MessageHeader messageHeader : messageHeaders) {
        if (messageHeader.getValue() != null &&
            messageHeader.getHeaderName().equalsIgnoreCase(HEADERS.CONTENT_TYPE.getHeader())) {
          if (messageHeader.getValue().toString().trim().length() > 0) {
            headerMap.put(messageHeader.getHeaderName(),
                          messageHeader.getValue().toString());
          } else {
            headerMap.put(messageHeader.getHeaderName(), "application/json");
          }
        }
      }
      // If Content type header is not set by the caller, set to application/json by default.
      if (!headerMap.containsKey(HEADERS.CONTENT_TYPE.getHeader()) &&
          !headerMap.containsKey("Content-Type") &&
          !headerMap.containsKey("CONTENT-TYPE")) {
        headerMap.put("Content-Type", "application/json");
        restCloudMessage.addMessageHeader(buildHeader("Content-Type",
                                                      "application/json"));
        restResource.addHeader("Content-Type", "application/json");
        logger.log(Level.FINE, "[OCISignature.signRequest] Setting default content type.");
      }
      //getting the body and calculating the digest of it
      logger.log(Level.FINE, "[OCISignature.signRequest] Calculate the digest to the input payload.");
      // With attachments, the hashed body is the first attachment yielded by the attachment map's
      // key set, not the message payload.
      if (restCloudMessage.getAttachments() != null &&
          restCloudMessage.getAttachments().size() > 0) {
        try {
          try (InputStream bodyAsStream = getRequestBodyAsInputStream(restCloudMessage)) {
            // The content length is the count of bytes actually read while the digest consumes the
            // stream.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[4096];
            long length = 0;
            int read;
            while ((read = bodyAsStream.read(buffer)) > -1) {
              digest.update(buffer, 0, read);
              length += read;
            }
            // Counting in a long allows lengths past Integer.MAX_VALUE; e.g. reads of 4096 and 100
            // bytes give Content-Length 4196 and one digest over those 4196 bytes.
            headerMap.put("Content-Length",
                          Long.toString(length));
            headerMap.put(HEADERS.X_CONTENT_SHA256.getHeader(),
                          DatatypeConverter.printBase64Binary(digest.digest()));
          }
        } catch (IOException e) {
          throw new SignatureException(e);
        }
      } else {
        // With no attachments, the payload's bytes are hashed; content length and hash come from
        // the same bytes.
        byte[] body = getRequestBodyAsByteArray(restCloudMessage, restResource);
        headerMap.put("Content-Length",
                      Integer.toString(body.length));
        headerMap.put(HEADERS.X_CONTENT_SHA256.getHeader(), calculateSHA256(body));
      }
      logger.log(Level.FINE, "[OCISignature.signRequest] Request body has been encrypted.");
    }

    //filling only needed headers for the signature.
    Map<String, String> headers = new HashMap<>();
    // Copies only the headers named in the verb's list, matching names case-insensitively so
    // Content-Length satisfies content-length; a required header missing from headerMap is left
    // out, and one with a blank value fails the request.
    for (String reqHeader : REQUIRED_HEADERS.get(httpMethod)) {
      for (Map.Entry<String, String> entry : headerMap.entrySet()) {
        if (reqHeader.equalsIgnoreCase(entry.getKey()) &&
            !entry.getKey().equals(HEADERS.REQUEST_TARGET.getHeader())) {
          if (entry.getValue().trim().length() > 0) {
            headers.put(entry.getKey(), entry.getValue());
          } else {
            throw new SignatureException(String.format("Expected one value for header %s", entry.getKey()));
          }
        }
      }
    }
    // The lowercased verb both picks the Signer and is passed into the signing string.
    String signature = calculateSignature(httpMethod, path, headers);
    // Authorization joins headerMap so the loop below adds it together with date, host, length and
    // hash.
    headerMap.put("Authorization", signature);
    logger.log(Level.FINE, "[OCISignature.signRequest] Calculated Signature.");
    // Content type is skipped because it is either already on the message from the caller or was
    // added with the default above, so adding it here would repeat it.
    Iterator iterator = headerMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> header_pair = (Map.Entry) iterator.next();
      // All headers except content type should be added
      if (!header_pair.getKey().equalsIgnoreCase(HEADERS.CONTENT_TYPE.getHeader())) {
        restCloudMessage.addMessageHeader(buildHeader(header_pair.getKey(), header_pair.getValue()));
        restResource.addHeader(header_pair.getKey(), header_pair.getValue());
      }
    }
    logger.log(Level.FINE, "[OCISignature.signRequest] Added all the required headers to request resource.");
  }

  /**
   * Wraps one name and value into a MessageHeader through HTTPHeaderBuilder.
   */
  private MessageHeader buildHeader(String name, String value) {
    HTTPHeaderBuilder headerBuilder = new HTTPHeaderBuilder();
    headerBuilder.setName(name);
    headerBuilder.addValue(value);
    return headerBuilder.build();
  }

  /**
   * Opens the first attachment's stream, which the caller closes with try-with-resources;
   * signRequest only calls this when the attachment map is non-empty.
   */
  private InputStream getRequestBodyAsInputStream(RESTCloudMessage restCloudMessage) throws
      SignatureException {
    logger.log(Level.FINE, "[OCISignature.getRequestBody] Converting request body to input stream.");
    InputStream inputStream;
    try {
      Set<String> keySet = restCloudMessage.getAttachments().keySet();
      String val = null;
      for (String key : keySet) { val = key; break; }
      Attachment attachment = restCloudMessage.getAttachments().get(val);
      inputStream = attachment.getInputStream();
    } catch (IOException e) {
      throw new SignatureException(
        "[OCISignature.getRequestBodyAsInputStream] Failed to return request body as input stream." , e);
    }
    return inputStream;
  }

  private byte[] getRequestBodyAsByteArray(RESTCloudMessage restCloudMessage, RESTResource restResource) throws
      SignatureException {
    logger.log(Level.FINE, "[OCISignature.getRequestBody] Converting request body to byte array.");
    ObjectOutput output = null;
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    // A null payload or zero-length byte array is replaced by an empty byte array on both the
    // resource and the message, so the body sent matches the zero-length body hashed.
    if (restCloudMessage.getMessagePayload() == null ||
        ((restCloudMessage.getMessagePayload() instanceof byte[]) &&
         ((byte[]) restCloudMessage.getMessagePayload()).length <= 0)) {
      restResource.addContent("".getBytes(StandardCharsets.UTF_8));
      restCloudMessage.setMessagePayload("".getBytes(StandardCharsets.UTF_8));
      return "".getBytes(StandardCharsets.UTF_8);
    }
    try {
      // writing the object and getting the body converted into a byte array.
      logger.log(Level.FINE, "[OCISignature.getRequestBody] Request body is an object.");
      byte[] body;
      // Byte arrays are hashed as they are, and strings and XML nodes in UTF-8, as the request sends
      // them; any other object is Java-serialized, and that serialized form is what gets hashed.
      if (restCloudMessage.getMessagePayload() instanceof byte[]) {
        body = (byte[]) restCloudMessage.getMessagePayload();
      } else if (restCloudMessage.getMessagePayload() instanceof String) {
        body = ((String) restCloudMessage.getMessagePayload()).getBytes(StandardCharsets.UTF_8);
      } else if (restCloudMessage.getMessagePayload() instanceof Node) {
        body = CloudAdapterUtil.getDomAsBytes((Node) restCloudMessage.getMessagePayload(), "UTF-8");
      } else {
        // The ObjectOutputStream constructor already writes a stream header into content, and
        // flush is needed before toByteArray so buffered object data is included.
        output = new ObjectOutputStream(content);
        output.writeObject(restCloudMessage.getMessagePayload());
        output.flush();
        body = content.toByteArray();
      }
      return body;
    } catch (IOException e) {
      throw new SignatureException("Failed to return request body as byte array", e);
    } finally {
      try {
        content.close();
      } catch (Exception ex) {
        // ignore
      }
      if (output != null) {
        try {
          output.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
  }
}
