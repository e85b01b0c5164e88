/*
 * Signs REST messages with Signature Version 2 by filling in the hooks of BaseSignatureHandler.
 * The canonical request is built from connection properties (access key id and secret key),
 * operation properties (endpoint URL, HTTP verb, target operation) and the message's own query
 * parameters. It is assembled in the inherited canonicalRequestParts list and joined with
 * newlines. The secret key's UTF-8 bytes serve as the signing key. The resulting signature is
 * base64-encoded and stored on the message as the Signature query parameter.
 */
package oracle.cloud.connector.impl.rest.security.signature;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.RESTCloudMessage;

/**
 * Signs requests with AWS Signature Version 2, passing the signature as a query parameter.
 */
public class AmazonSignatureV2Handler extends BaseSignatureHandler {
    public AmazonSignatureV2Handler() {
        super();
    }
    
    /**
     * These constants serve both as keys into the context's property maps and as the names of the
     * query parameters that are signed.
     */
    private static final String AWSAccessKeyId = "AWSAccessKeyId";
    private static final String SecretKey = "SecretKey";
    private static final String Action = "Action";
    private static final String Timestamp = "Timestamp";
    private static final String SignatureMethod = "SignatureMethod";
    private static final String SignatureVersion = "SignatureVersion";
    private static final String Signature = "Signature";

    @Override
    public String getContentToSign(RESTCloudMessage message,
                                       CloudInvocationContext cloudInvocationContext
                                       ) throws SignatureException
    {
        return getCanonicalRequest(message, cloudInvocationContext);
    }

    public String getCanonicalRequest(RESTCloudMessage restCloudMessage,
                                      CloudInvocationContext cloudInvocationContext) throws SignatureException {
        validateRequirements(cloudInvocationContext);
        // Five parameters are seeded first. Request query parameters are then put into the same
        // HashMap, so a request parameter with the same name wins; for example, a request
        // Action=Describe replaces the targetOperation value.
        HashMap<String, String> queryStringParameters = new HashMap<String, String>(); 
        queryStringParameters.put(AWSAccessKeyId, (String)cloudInvocationContext.getCloudConnectionProperties().get(AWSAccessKeyId));
        queryStringParameters.put(Action, (String)cloudInvocationContext.getCloudOperationProperties().get("targetOperation"));
        queryStringParameters.put(SignatureMethod, getMacAlgorithm());
        queryStringParameters.put(SignatureVersion, "2");
        queryStringParameters.put(Timestamp, getTimeStamp("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        //to include the query parameters specified in the Request
        Map<String, List<String>> queryParameters = restCloudMessage.getQueryParameters();
        for (Iterator<String> stringIterator = queryParameters.keySet().iterator(); stringIterator.hasNext(); ) {
            String key = stringIterator.next();
            // Only the first value of a multi-valued parameter is signed. An empty value list
            // throws IndexOutOfBoundsException.
            queryStringParameters.put(key, queryParameters.get(key).get(0));
        }
        URL url = null;
        try {
            // A null endpointURL is already rejected by validateRequirements, so only a malformed
            // URL reaches this catch, and it is rethrown as a SignatureException.
            url = new URL((String)cloudInvocationContext.getCloudOperationProperties().get("endpointURL"));
        } catch (MalformedURLException e) {
            throw new SignatureException("Failed to get the endpoint url.", e);
        }
        String httpMethod = (String)cloudInvocationContext.getCloudOperationProperties().get("HttpVerb");
        String httpRequestMethod = toUpperCase(httpMethod);
        String httpHostHeader = extractHost(url);
        String canonicalURI = urlEncodePath(extractPath(url));
        if (canonicalURI.equalsIgnoreCase(""))
            canonicalURI = "/";
        // Keys and values are URL-encoded, ordered by the sort helper and joined as key=value
        // pairs separated by "&", for example a=1&b=2.
        String canonicalQueryString = buildDelimitedString(sort(urlEncode(queryStringParameters)),"=","&", false);
        
        // The parts are appended in a fixed order (verb, host, path, query), giving a string such
        // as "GET\nhost\n/\na=1&b=2".
        canonicalRequestParts.add(httpRequestMethod);
        canonicalRequestParts.add(httpHostHeader);
        canonicalRequestParts.add(canonicalURI);
        canonicalRequestParts.add(canonicalQueryString);
        
        return buildDelimitedString(canonicalRequestParts, "\n", false);
    }

    @Override
    public byte[] getSignatureKey(RESTCloudMessage restCloudMessage,
                                  CloudInvocationContext cloudInvocationContext) throws SignatureException {
        String secretKey = (String)cloudInvocationContext.getCloudConnectionProperties().get(SecretKey);
        byte[] signatureKey = null;
        try {
            // The raw UTF-8 bytes of the secret are the key, with no derivation step. Every Java
            // platform supports UTF-8, so the catch is not expected to run.
            signatureKey = secretKey.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SignatureException(e);
        }   
        return signatureKey;
    }

    @Override
    public String encodeSignature(byte[] signature) throws SignatureException {
        // The signature goes into the query parameters, which the endpoint encodes when it builds
        // the URL; the line end of the MIME encoding is dropped.
        return base64Encode(signature).trim();
    }

    @Override
    public void applySignatureToMessage(RESTCloudMessage restCloudMessage, String signature) throws SignatureException {
        List<String> signatureQueryParam = new ArrayList<String>();
        signatureQueryParam.add(signature);
        // put replaces any existing Signature values on the message with this single value.
        restCloudMessage.getQueryParameters().put(Signature, signatureQueryParam);
    }
    
    private void validateRequirements(CloudInvocationContext cloudInvocationContext) throws SignatureException {
        Map cloudConnectionProperties = cloudInvocationContext.getCloudConnectionProperties();
        Map cloudOperationProperties = cloudInvocationContext.getCloudOperationProperties();
        // Only null is checked, so empty strings pass validation. Every property read by
        // getCanonicalRequest is covered here.
        if(cloudConnectionProperties.get(SecretKey)==null ||
           cloudConnectionProperties.get(AWSAccessKeyId)==null ||
           cloudOperationProperties.get("endpointURL")==null ||
           cloudOperationProperties.get("HttpVerb")==null ||
           cloudOperationProperties.get("targetOperation")==null
           ){
            throw new SignatureException("All required properties not present for signature generation.");
        }
    }
}
