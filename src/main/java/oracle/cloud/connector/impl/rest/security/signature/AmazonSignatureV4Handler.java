/*
 * Signs a REST request with the AWS Signature Version 4 scheme. getCanonicalRequest checks the
 * credentials, stamps the request time, adds the X-Amz-Date, Host and x-amz-content-sha256 headers
 * to both the message and the RESTResource, and builds the canonical request text. Along the way
 * it fills the date, credential and signed-header fields that the later steps read.
 * buildContentToSign hashes that text into the string to sign, and getSignatureKey derives the
 * signing key from the secret through a chain of MACs. applySignatureToMessage then writes the
 * Authorization header. getCanonicalRequest must therefore run before the other steps in each
 * signing pass.
 */
package oracle.cloud.connector.impl.rest.security.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.HTTPHeaderBuilder;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTResource;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.w3c.dom.Node;

/**
 * This class implements the AmazonSigV4.
 */
public class AmazonSignatureV4Handler extends BaseSignatureHandler {

	/**
	 * Used as the first line of the string to sign and as the scheme prefix of the Authorization
	 * header.
	 */
	private static final String ALGORITHM_NAME = "AWS4-HMAC-SHA256";

	/**
	 * Closes the credential scope and is the data of the last MAC step in getSignatureKey.
	 */
	private static final String TERMINATION_STRING = "aws4_request";
	private static final String Action ="Action";
	/**
	 * Entries from 46 to 49 are keys into the credential map returned by the credential store.
	 */
	private static final String SecretKey = "SecretKey";
	private static final String AWSAccessKeyId = "AccessKey";
	private static final String RegionName = "AWSRegion";
	private static final String ServiceName = "ServiceName";
	private static final String X_Amz_Algorithm = "X-Amz-Algorithm";
	private static final String X_Amz_Credential = "X-Amz-Credential";
	private static final String X_Amz_Date = "X-Amz-Date";
	private static final String X_Amz_Expires = "X-Amz-Expires";
	private static final String X_Amz_SignedHeaders = "X-Amz-SignedHeaders";
	private static final String X_Amz_Signature = "X-Amz-Signature";
	private static final String X_Amz_Content_SHA256 = "x-amz-content-sha256";
	/**
	 * Both keys are looked up in the connection properties to find the credential-store entry.
	 */
	private static final String CSF_MAP = "csfMap";
	private static final String CSF_KEY = "csfkey";

	// Query parameters included in the canonical request
	private HashMap<String, String> queryStringParameters = new HashMap<String, String>();
	// data of the dateTimeString required for signature
	private String dateYYYYMMDD = "";
	/**
	 * Set from the same Date as dateYYYYMMDD, so the scope day always matches the timestamp day
	 * within one signing pass.
	 */
	private String dateISO8601 = "";
	
	// headerNames added to the Authorization header. eg: content-type;date;x-amazon-date;x-amz-dna-support
	private String headerNamesString = "";
	// Credential added to the Authorization Header.
	private String credentialString = "";
	// rest URL endpoint.
	private URL endpointURL = null;
	// placeholder to add Headers.
	private RESTResource restResource = null;
	
	
	/**
	 * If res is null or its URI cannot be parsed, endpointURL stays null and validateRequirements
	 * later rejects the request before restResource is used.
	 */
	public AmazonSignatureV4Handler(RESTResource res){
		if(res != null && res.getURIBuilder() != null){
			try {
				endpointURL = new URL(res.getURIBuilder());
			} catch (MalformedURLException e) {
				// The parse error is only logged, so construction still succeeds.
				_soaLogger.log(Level.WARNING, "Exeception in getting the endpoint URL from rest resource");
			}
		}
		restResource = res;
	}
	
	/**
	 * Has side effects: the canonical-request step adds headers to the message and resource and
	 * fills the fields that later signing steps need.
	 */
	@Override
	public String getContentToSign(RESTCloudMessage restCloudMessage,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {

		String canonicalRequest = getCanonicalRequest(restCloudMessage,
				cloudInvocationContext);

		_soaLogger
				.log(Level.FINE, "Amazon Signature Canonical Request is " + canonicalRequest);

		return buildContentToSign(canonicalRequest, cloudInvocationContext);
	}

	/**
	 * Whether to post QS as content.
	 * 
	 * @param cloudInvocationContext
	 * @return
	 */
	private boolean postQueryAsContent(
			CloudInvocationContext cloudInvocationContext) {

		// Reads the postQueryParamsAsContent operation property; Boolean.valueOf yields true only
		// for "true" in any letter case.
		Map cloudOperationProperties = cloudInvocationContext
				.getCloudOperationProperties();
		if (cloudOperationProperties.get("postQueryParamsAsContent") == null) {
			return false;
		}
		String qAsContentStatus = (String) cloudOperationProperties
				.get("postQueryParamsAsContent");

		return Boolean.valueOf(qAsContentStatus);

	}

	public String getCanonicalRequest(RESTCloudMessage restCloudMessage,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {

		// Fails fast with SignatureException when a credential, the endpoint, HttpVerb or
		// targetOperation is missing.
		validateRequirements(cloudInvocationContext);

		// One Date feeds both formats, so the ISO timestamp and the scope day cannot straddle
		// midnight.
		Date currentDate = new Date();

		dateISO8601 = getFormattedDate(currentDate, "yyyyMMdd'T'HHmmss'Z'");

		dateYYYYMMDD = getFormattedDate(currentDate, "yyyyMMdd");

		List<MessageHeader> messageHeaders = restCloudMessage.getHeaders();

		HashMap<String, String> headerMap = new HashMap<String, String>();
		// Put before the copy loop, so a message header with the same name overwrites this value
		// in the signed map.
		headerMap.put(X_Amz_Date, dateISO8601);
		for (MessageHeader messageHeader : messageHeaders) {

			// A null header value is signed as an empty string, and a repeated header name keeps
			// only its last value.
			if (null != messageHeader.getValue()) {
				headerMap.put(messageHeader.getHeaderName(), messageHeader
						.getValue().toString());
			} else {
				headerMap.put(messageHeader.getHeaderName(), "");
			}
		}
		
		// Add the date header to the request and restResource
		restCloudMessage.addMessageHeader(buildHeader(X_Amz_Date, dateISO8601));
		// Each added header goes into headerMap so it is signed, into the message, and into the
		// resource so it is actually sent.
		restResource.addHeader(X_Amz_Date, dateISO8601);
		// Add the host header to the request and restResource
		String hostHeader = endpointURL.getHost();
		int port = endpointURL.getPort();
		// getPort returns -1 when the URL has no explicit port; for example, host:8443 in the URL
		// yields the header value host:8443.
		if(port >-1){
			hostHeader = hostHeader.concat(":" + Integer.toString(port));
		}
		
		headerMap.put("Host", hostHeader);
		restCloudMessage.addMessageHeader(buildHeader("Host", hostHeader));
		restResource.addHeader("Host", hostHeader);

		// For any verb the sha256 calculation is based on the content.
		
		String httpMethod = (String) cloudInvocationContext.getCloudOperationProperties()
		.get("HttpVerb");
		
		String hashedPayload = "";
		if (restCloudMessage.getMessagePayload() == null) {
			// With no payload, the hash is that of the empty string, in lowercase hex.
			hashedPayload = toLowerCase(base16Encode(applyMessageDigest("")));
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput output = null;
			byte[] message = null;
			try {
				// If there are attachments, only the first attachment is hashed and signed.
				if (restCloudMessage.getAttachments() != null && restCloudMessage.getAttachments().size() > 0) {
					// Takes the first key that the key set's iterator returns and hashes that
					// attachment's stream, consuming it.
					Set<String> keySet = restCloudMessage.getAttachments().keySet();
					String val = null;
					for(Iterator it = keySet.iterator();it.hasNext();){
						String key = (String) it.next();
						val = key;
						break;
					}
					Attachment attachment = restCloudMessage.getAttachments().get(val);
					hashedPayload = toLowerCase(calculateSHA256(attachment.getInputStream()));
				} else {
					if (restCloudMessage.getMessagePayload() instanceof byte[]) {
						message = (byte[]) restCloudMessage.getMessagePayload();
					} else if (restCloudMessage.getMessagePayload() instanceof String) {
						// Strings and XML nodes are hashed as the UTF-8 bytes the request sends.
						message = ((String) restCloudMessage.getMessagePayload()).getBytes(StandardCharsets.UTF_8);
					} else if (restCloudMessage.getMessagePayload() instanceof Node) {
						message = CloudAdapterUtil.getDomAsBytes((Node) restCloudMessage.getMessagePayload(), "UTF-8");
					} else {
						// Any other payload is hashed as its Java serialization bytes, so the
						// receiver must see exactly those bytes for the hash to match.
						output = new ObjectOutputStream(bos);
						output.writeObject(restCloudMessage.getMessagePayload());
						output.flush();
						message = bos.toByteArray();
					}
					// The chosen bytes are hashed with SHA-256 and hex-encoded in lowercase.
					hashedPayload = toLowerCase(base16Encode(applyMessageDigest(message)));
					}
			} catch (IOException e) {
				_soaLogger.log(Level.WARNING, "Exeception in getting the message payload in AmazonSignatureV4Handler.");
				// Any I/O failure while reading the payload aborts signing.
				throw new SignatureException(e);
			} finally {
				try {
					bos.close();
				} catch (Exception ignore) {
				}
			}
		}

		// The payload hash is itself a signed header, so it must be in headerMap before the signed
		// header list is built.
		headerMap.put(X_Amz_Content_SHA256, hashedPayload);
		restCloudMessage.addMessageHeader(buildHeader(X_Amz_Content_SHA256,
				hashedPayload));
		restResource.addHeader(X_Amz_Content_SHA256, hashedPayload);
			
		String signedHeaders;

		// Lowercased names, sorted and joined with ";", for example
		// content-type;host;x-amz-content-sha256;x-amz-date.
		signedHeaders = buildDelimitedString(
				getKeyList(sort(toLowerCaseKeys(headerMap))), ";", false);

		Map<String, List<String>> queryParameters = restCloudMessage
				.getQueryParameters();

		for(String key : queryParameters.keySet()){
			// Only the first value of each query parameter is signed.
			queryStringParameters.put(key, queryParameters.get(key).get(0));
		}

		/* Create a canonical request */

		String httpRequestMethod = toUpperCase(httpMethod);
		String canonicalURI = getCanonicalizedResourcePath(endpointURL);

		// Encoded name=value pairs, sorted and joined with "&", for example a=1&b=2.
		String canonicalQueryString = buildDelimitedString(
				sort(urlEncode(queryStringParameters, restResource
						.getFormEncoding())), "=", "&", false);

		// canonical headers
		String canonicalHeaders = buildDelimitedString(
				sort(toLowerCaseKeys(trimMapValues(headerMap))), ":", "\n",
				true);
		// Kept in a field because applySignatureToMessage builds the Authorization header from it.
		headerNamesString = "SignedHeaders=" + signedHeaders;
		
		// Get the credential string from the CSF.
		
		CredentialStoreFrameworkWrapper csfWrapper = null;
		String accessKey = null;
		// The access key is read here only to build the credential string; the secret is read
		// separately in getSignatureKey.
		try {
			// Get the CSF Wrapper
			if(cloudInvocationContext.getContextObject("csfWrapper") != null){
				csfWrapper = (CredentialStoreFrameworkWrapper)cloudInvocationContext.getContextObject("csfWrapper");
			}else{
				csfWrapper = new CredentialStoreFrameworkWrapperImpl();
			}
			final String csfKey = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_KEY);
			final String csfMap = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_MAP);
			final Map<String, String> credentials = csfWrapper.getCSFCredentials(csfMap, csfKey, false, true);
			accessKey =credentials.get(AWSAccessKeyId);

		} catch (Exception e) {
			_soaLogger.log(Level.WARNING, "Exeception in getting the accessKey from csf Map");
			throw new SignatureException(e);
		}
		
		// Combined with the scope, this has the form
		// Credential=<accessKey>/<yyyyMMdd>/<region>/<service>/aws4_request.
		credentialString = "Credential=" + accessKey + "/"
					+ getCredentialScope(cloudInvocationContext);

		// Parts are added in the fixed order method, URI, query, headers, signed header list,
		// payload hash, then joined with newlines.
		canonicalRequestParts.add(httpRequestMethod);
		canonicalRequestParts.add(canonicalURI);
		// When the query is posted as content it leaves the query line empty; its hash then
		// replaces the payload hash below.
		if (!postQueryAsContent(cloudInvocationContext)) {
			canonicalRequestParts.add(canonicalQueryString);
		} else {
			canonicalRequestParts.add("");	
		}
		canonicalRequestParts.add(canonicalHeaders);
		canonicalRequestParts.add(signedHeaders);
		// This happens after the x-amz-content-sha256 header was already set from the body hash,
		// so only the canonical request uses the query hash.
		if (postQueryAsContent(cloudInvocationContext))
			hashedPayload = toLowerCase(base16Encode(
					applyMessageDigest(canonicalQueryString)));
		
		canonicalRequestParts.add(hashedPayload);

		String canonicalRequest = buildDelimitedString(canonicalRequestParts,
				"\n", false);

		return canonicalRequest;
	}

	/**
	 * A null endpoint or an empty path becomes "/", and a leading slash is added if the encoded
	 * path lacks one.
	 */
	protected String getCanonicalizedResourcePath(URL endpoint) {

		if (endpoint == null) {
			return "/";
		} else {
			String path = endpoint.getPath();
			if (path == null || path.isEmpty()) {
				return "/";
			}

			String encodedPath = urlEncode(path, true);
			if (encodedPath.startsWith("/")) {
				return encodedPath;
			} else {
				return "/".concat(encodedPath);
			}
		}
	}

	/**
	 * URLEncoder uses form encoding, so spaces become "+" first; for example, /a b/c goes to
	 * %2Fa+b%2Fc, then %2Fa%20b%2Fc, then /a%20b/c when slashes are kept.
	 */
	public String urlEncode(String url, boolean keepPathSlash) {
		String encoded;
		try {
			encoded = URLEncoder.encode(url, "UTF-8");

			// Spaces are encoded as %20 instead of +.
			encoded = encoded.replaceAll("\\+", "%20");

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding is not supported.", e);
		}

		if (keepPathSlash) {
			encoded = encoded.replace("%2F", "/");
		}
		return encoded;
	}

	/**
	 * Calculates and returns the complete string to be signed.
	 * 
	 * @param canonicalRequest
	 *            canonicalRequest to use in the string to be signed
	 * @return
	 * @throws SignatureException
	 */
	public String buildContentToSign(String canonicalRequest,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {

		// Reads dateISO8601 and dateYYYYMMDD as left by the last getCanonicalRequest, so that
		// method must have run first.
		String credentialScope = getCredentialScope(cloudInvocationContext);

		String algorithm = ALGORITHM_NAME;

		String requestDateTime = dateISO8601;

		// The canonical request goes into the string to sign only as its lowercase hex SHA-256
		// hash.
		String hashedCanonicalRequest = toLowerCase(base16Encode(applyMessageDigest(canonicalRequest)));

		List<String> stringToSign = new ArrayList<String>();
		stringToSign.add(algorithm);
		stringToSign.add(requestDateTime);
		stringToSign.add(credentialScope);
		stringToSign.add(hashedCanonicalRequest);

		String s3Sigv4StringToSign = buildDelimitedString(stringToSign, "\n",
				false);
		return s3Sigv4StringToSign;
	}

	
	/**
	 * Returns uppercase-or-lowercase hex as base16Encode yields it; the caller lowercases it.
	 */
	private String calculateSHA256(InputStream body) throws SignatureException{
		DigestInputStream input = null;
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			input = new DigestInputStream(body, digest);
			int data;
			// Reading the stream through the digest stream updates the digest.
			while(input!=null && (data=input.read())!=-1){
				
			}
			// The digest is final only after the loop has read the stream to its end.
			byte[] hash = input.getMessageDigest().digest();
			return base16Encode(hash);

		} catch(Exception e){
			throw new SignatureException("Error occurred while creating digest of inputStream", e);
		}
	}
	
	
	/**
	 * Each step MACs the next value with the previous result as key: date, then region, then
	 * service, then aws4_request, starting from "AWS4" plus the secret.
	 */
	@Override
	public byte[] getSignatureKey(RESTCloudMessage restCloudMessage,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {

		String secretKey = null;
		// Uses the day stored by getCanonicalRequest, so the key matches the scope in the string
		// to sign.
		String date = dateYYYYMMDD;
		String serviceName = null;
		String regionName = null;
		byte[] kSecret = new byte[0];
		CredentialStoreFrameworkWrapper csfWrapper = null;
		try {
			if(cloudInvocationContext.getContextObject("csfWrapper") != null){
				csfWrapper = (CredentialStoreFrameworkWrapper)cloudInvocationContext.getContextObject("csfWrapper");
			}else{
				csfWrapper = new CredentialStoreFrameworkWrapperImpl();
			}
			final String csfKey = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_KEY);
			final String csfMap = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_MAP);
			final Map<String, String> credentials = csfWrapper.getCSFCredentials(csfMap, csfKey, false, true);
			
			secretKey = credentials.get(SecretKey);
			serviceName = credentials.get(ServiceName);
			regionName = credentials.get(RegionName);

			kSecret = ("AWS4" + secretKey).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SignatureException(e);
		} catch (Exception e) {
			throw new SignatureException(e);
		}
		
		byte[] kDate = applyMac(date, kSecret);

		byte[] kRegion = applyMac(regionName, kDate);

		byte[] kService = applyMac(serviceName, kRegion);

		byte[] kSigning = applyMac(TERMINATION_STRING, kService);

		return kSigning;

	}

	/**
	 * The signature bytes are sent as lowercase hex.
	 */
	@Override
	public String encodeSignature(byte[] signature) throws SignatureException {
		return toLowerCase(base16Encode(signature));
	}

	/**
	 * Joins day, region, service and aws4_request with "/", for example
	 * <yyyyMMdd>/us-east-1/s3/aws4_request.
	 */
	public String getCredentialScope(
			CloudInvocationContext cloudInvocationContext) {
		String date = dateYYYYMMDD;

		String serviceName = null;
		String regionName = null;
		CredentialStoreFrameworkWrapper csfWrapper = null;
		try {

			if(cloudInvocationContext.getContextObject("csfWrapper") != null){
				csfWrapper = (CredentialStoreFrameworkWrapper) cloudInvocationContext.getContextObject("csfWrapper");
			}else{
				csfWrapper = new CredentialStoreFrameworkWrapperImpl();
			}
			final String csfKey = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_KEY);
			final String csfMap = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_MAP);
			final Map<String, String> credentials = csfWrapper.getCSFCredentials(csfMap, csfKey, false, true);		
			
			serviceName = credentials.get(ServiceName);
			regionName = credentials.get(RegionName);
		} catch (Exception e) {
			//Ignore
			
		}

		List<String> credentialScope = new ArrayList<String>();
		credentialScope.add(date);
		credentialScope.add(regionName);
		credentialScope.add(serviceName);
		credentialScope.add(TERMINATION_STRING);

		return buildDelimitedString(credentialScope, "/", false);
	}
	
	/**
	 * Produces AWS4-HMAC-SHA256 Credential=..., SignedHeaders=..., Signature=<hex>, using the
	 * fields set by getCanonicalRequest.
	 */
	@Override
	public void applySignatureToMessage(RESTCloudMessage restCloudMessage,
			String signature) throws SignatureException {

		List<MessageHeader> headers = restCloudMessage.getHeaders();
		
		StringBuilder Authorisation = new StringBuilder();
		Authorisation.append(ALGORITHM_NAME).append(" ").append(credentialString).append(", ")
			.append(headerNamesString).append(", ").append("Signature=").append(signature);	

		// Like the other signing headers, it is added to both the message and the resource.
		restCloudMessage.addMessageHeader(buildHeader("Authorization",
				Authorisation.toString()));
		restResource.addHeader("Authorization",
				Authorisation.toString());

	}	

	private MessageHeader buildHeader(String name, String value) {
		HTTPHeaderBuilder builder = new HTTPHeaderBuilder();
		builder.setName(name);
		builder.addValue(value);
		return builder.build();
	}

	private List<String> getList(String value) {
		List<String> l = new ArrayList<String>();
		l.add(value);
		return l;
	}

	/**
	 * Every check, including a failing credential-store lookup, surfaces as the same
	 * SignatureException message.
	 */
	private void validateRequirements(
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {

		Map cloudConnectionProperties = cloudInvocationContext
				.getCloudConnectionProperties();
		Map cloudOperationProperties = cloudInvocationContext.getCloudOperationProperties();
		CredentialStoreFrameworkWrapper csfWrapper = null;
		try{
			if(cloudInvocationContext.getContextObject("csfWrapper") != null){
				csfWrapper = (CredentialStoreFrameworkWrapper)cloudInvocationContext.getContextObject("csfWrapper");
			}else{
				csfWrapper = new CredentialStoreFrameworkWrapperImpl();
			}
			
			final String csfKey = (String) cloudConnectionProperties.get(CSF_KEY);
			final String csfMap = (String) cloudConnectionProperties.get(CSF_MAP);
			
			final Map<String, String> credentials = csfWrapper.getCSFCredentials(csfMap, csfKey, false, true);
			
			// The access key, secret, region and service must all be stored, and the operation
			// must name both an HTTP verb and a target operation.
			if (credentials.get(SecretKey) == null
					|| credentials.get(AWSAccessKeyId) == null
					|| credentials.get(RegionName) == null
					|| credentials.get(ServiceName) == null
					|| endpointURL == null
					|| cloudOperationProperties.get("HttpVerb")==null
					|| cloudOperationProperties.get("targetOperation") == null ) {
				throw new SignatureException("All required properties not present for signature generation.");
			}
		}catch(Exception e){
			throw new SignatureException("All required properties not present for signature generation.");
		}
	}
}
