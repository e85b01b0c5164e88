package oracle.cloud.connector.impl.rest.security.signature;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeUtility;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.URLEncoderDecoder;

/**
 * Base SignatureHandler implementation. This class provides methods that can
 * be used for generic HTTPS request signing.
 */
public abstract class BaseSignatureHandler implements SignatureHandler {

	/**
	 * Declared here but never read or written in this class.
	 */
	protected List<String> canonicalRequestParts = new ArrayList<String>();

	public static Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");

	public static final String MAC_SHA256_ALGORITHM = "HmacSHA256";

	public static final String MD_SHA256_ALGORITHM = "SHA-256";

	public static final String CHARACTER_ENCODING_UTF8 = "UTF-8";

	@Override
	public RESTCloudMessage sign(RESTCloudMessage restCloudMessage,
			CloudInvocationContext cloudInvocationContext)
			throws SignatureException {
		_soaLogger
				.log(Level.FINE,
						"[BaseSignatureHandler] Received request to sign...");

		// Order matters: the content and key are built before the MAC, and the message is only
		// changed at the end, so a failure in any earlier step leaves the message unsigned.
		String contentToSign = getContentToSign(restCloudMessage,
				cloudInvocationContext);
		_soaLogger
				.log(Level.FINE,
						"[BaseSignatureHandler] Prepared content to sign : "
								+ contentToSign);

		byte[] signtureKey = getSignatureKey(restCloudMessage,
				cloudInvocationContext);

		// A null contentToSign fails here as a NullPointerException wrapped in SignatureException,
		// so subclasses that return null must override sign.
		byte[] signatureBytes = applyMac(contentToSign, signtureKey);

		String signature = encodeSignature(signatureBytes);
		_soaLogger
				.log(Level.FINE,
						"[BaseSignatureHandler] Following signature applied : "
								+ signature);

		applySignatureToMessage(restCloudMessage, signature);

		_soaLogger.log(Level.FINE,
				"[BaseSignatureHandler] Request successfully signed.");

		return restCloudMessage;
	}

	/**
	 * Returns the MAC algorithm to use for generating the final signature.
	 */
	public String getMacAlgorithm() {
		return MAC_SHA256_ALGORITHM;
	}

	/**
	 * Returns the Message Digest algorithm to use for generating the final
	 * signature.
	 */
	public String getMessageDigestAlgorithm() {
		return MD_SHA256_ALGORITHM;
	}

	/**
	 * Returns the character encoding to use. UTF-8 is recommended.
	 */
	public String getCharacterEncoding() {
		return CHARACTER_ENCODING_UTF8;
	}

	/**
	 * Signs the request message if it is a RESTCloudMessage.
	 * 
	 * @return false
	 * @throws CloudInvocationException
	 *             if the message cannot be signed.
	 */
	@Override
	public boolean handleRequestMessage(CloudInvocationContext context,
			CloudMessage message) throws CloudInvocationException {

		// Other message types pass through unsigned; any failure while signing, checked or
		// unchecked, is rethrown as CloudInvocationException.
		if (message instanceof RESTCloudMessage) {
			try {
				sign((RESTCloudMessage) message, context);
			} catch (Exception exp) {
				throw new CloudInvocationException(exp);
			}
		}

		// Returns false after a request is handled; the response and error hooks return true.
		return false;
	}

	/**
	 * Required by the SignatureHandler interface but not used here.
	 * 
	 * @param context
	 *            The CloudInvocationContext under consideration.
	 * @param msg
	 *            The response message
	 * @return true.
	 * @throws CloudInvocationException
	 */
	@Override
	public boolean handleResponseMessage(CloudInvocationContext context,
			CloudMessage msg) throws CloudInvocationException {
		return true;
	}

	/**
	 * Required by the SignatureHandler interface but not used here.
	 * 
	 * @param context
	 *            The CloudInvocationContext under consideration.
	 * @param msg
	 *            The Error message.
	 * @return true.
	 * @throws CloudInvocationException
	 */
	@Override
	public boolean handleErrorMessage(CloudInvocationContext context,
			CloudMessage msg) throws CloudInvocationException {
		return true;
	}

	/**
	 * Generates a Message Authentication Code (MAC) on the input string using
	 * the MAC algorithm specified in the getMacAlgorithm() method.
	 * 
	 * It uses the character encoding defined in the
	 * <code>getCharacterEncoding()</code> method to convert the input string to
	 * bytes.
	 * 
	 * @param data
	 *            The input string on which the MAC needs to be computed.
	 * @param key
	 *            The key to use to generate the MAC.
	 * @return The byte array returned by the MAC operation.
	 * 
	 * @throws SignatureException
	 *             Thrown if the MAC operation fails.
	 */
	public byte[] applyMac(String data, byte[] key) throws SignatureException {
		byte[] signature = null;
		try {
			// The same algorithm name serves both the Mac lookup and the key spec, so an override
			// of getMacAlgorithm must name a valid Mac algorithm.
			Mac mac = Mac.getInstance(getMacAlgorithm());
			mac.init(new SecretKeySpec(key, getMacAlgorithm()));
			// A null data or key ends up as SignatureException because every exception is caught
			// below.
			signature = mac.doFinal(data.getBytes(getCharacterEncoding()));
		} catch (Exception e) {
			throw new SignatureException(e);
		}

		return signature;
	}

	/**
	 * Generates a Message Digest (using a hashing algorithm) on input string
	 * using the configured Message Digest algorithm specified in the
	 * getMessageDigestAlgorithm() method.
	 * 
	 * @param data
	 *            The input data on which the Message Digest is computed.
	 * @return The byte array containing the Message Digest
	 * @throws SignatureException
	 */
	public byte[] applyMessageDigest(String data) throws SignatureException {
		byte[] messageDigestOutput = null;

		try {
			MessageDigest md = MessageDigest
					.getInstance(getMessageDigestAlgorithm());
			messageDigestOutput = md.digest(data
					.getBytes(getCharacterEncoding()));

		} catch (Exception exp) {
			throw new SignatureException(exp);
		}

		return messageDigestOutput;
	}

	/**
	 * Generates a Message Digest (using a hashing algorithm) on input bytes
	 * using the configured Message Digest algorithm specified in the
	 * getMessageDigestAlgorithm() method.
	 * 
	 * @param data
	 *            The bytes on which the Message Digest is computed.
	 * @return The byte array containing the Message Digest
	 * @throws SignatureException
	 */
	public byte[] applyMessageDigest(byte[] data) throws SignatureException {
		byte[] messageDigestOutput = null;

		try {
			MessageDigest md = MessageDigest
					.getInstance(getMessageDigestAlgorithm());
			messageDigestOutput = md.digest(data);

		} catch (Exception exp) {
			throw new SignatureException(exp);
		}

		return messageDigestOutput;
	}

	/**
	 * Base16 encodes a byte array.
	 * 
	 * @param data
	 *            The byte array to encode.
	 * 
	 * @return The base16 encoded string.
	 * @throws SignatureException
	 */
	public String base16Encode(byte[] data) throws SignatureException {
		return Base16Encoder.encode(data);
	}

	/**
	 * Base64-encodes a byte array using javax.mail MimeUtility.
	 * 
	 * @param data
	 *            The byte array to encode.
	 * 
	 * @return The base64 encoded string.
	 * @throws SignatureException
	 */
	public String base64Encode(byte[] data) throws SignatureException {
		String base64EncodedString = null;

		try {

			// Encode using javamail utility
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// MIME base64 output is split into lines with CRLF breaks, so long inputs give
			// multi-line strings, and the last line ends with CRLF as well.
			OutputStream b64os = MimeUtility.encode(baos, "base64");
			b64os.write(data);
			// The stream must be closed before reading baos, because the final padded block is
			// only written on close.
			b64os.close();
			base64EncodedString = baos.toString(getCharacterEncoding());

		} catch (Exception exp) {
			throw new SignatureException(exp);
		}
		return base64EncodedString;
	}

	/**
	 * Converts a string to lowercase.
	 * 
	 * @param stringToConvert
	 *            The string to convert to lowercase.
	 * @return The lowercased string.
	 */
	public String toLowerCase(String stringToConvert) {
		return stringToConvert.toLowerCase();
	}

	/**
	 * Converts all keys in a map to lower case strings and returns a new map.
	 * 
	 * @param originalMap
	 *            The map with the original case.
	 * @return The map with the converted case.
	 */
	public Map<String, String> toLowerCaseKeys(Map<String, String> originalMap) {
		// If two keys differ only in case, they collapse into one entry and the value kept depends
		// on HashMap iteration order.
		Map<String, String> lowercaseMap = new HashMap<String, String>();

		Set<String> keySet = originalMap.keySet();

		for (String key : keySet) {
			String lowerCaseKey = toLowerCase(key);
			String value = originalMap.get(key);
			lowercaseMap.put(lowerCaseKey, value);
		}
		return lowercaseMap;
	}

	/**
	 * Converts a string to upper case.
	 * 
	 * @param stringToConvert
	 *            The string to convert.
	 * @return The uppercase string.
	 */
	public String toUpperCase(String stringToConvert) {
		return stringToConvert.toUpperCase();
	}

	/**
	 * Trims the string specified: removes leading & trailing whitespaces and
	 * replaces all multiple (2 or more) continuous spaces with a single space
	 * 
	 * @param stringToTrim
	 *            The string to trim.
	 * @return The trimmed string.
	 */
	public String trim(String stringToTrim) {
		// Only runs of plain spaces are collapsed; tabs and newlines inside the string stay,
		// though trim() removes them at both ends. Example: "  a   b " gives "a b". A null string
		// throws NullPointerException.
		return stringToTrim.trim().replaceAll(" +", " ");
	}

	/**
	 * Trims values in all the enteries of a map and returns a new trimmed map
	 * 
	 * @param mapToTrim
	 *            The original (untrimmed) map.
	 * @return The map with trimmed values.
	 */
	public Map<String, String> trimMapValues(Map<String, String> mapToTrim) {
		// Null values are not allowed here, since trim throws NullPointerException on null.
		Map<String, String> trimmedMap = new HashMap<String, String>();

		Set<String> keySet = mapToTrim.keySet();

		for (String key : keySet) {
			String untrimmedValue = mapToTrim.get(key);
			String trimmedValue = trim(untrimmedValue);
			trimmedMap.put(key, trimmedValue);
		}
		return trimmedMap;
	}

	/**
	 * Uses the java.net.URLEncoder.encode(String s,enc) method to encode
	 * whatever is passed to it.
	 * 
	 * @param rawValue
	 *            The string to encode.
	 * @return The encoded string.
	 * @throws SignatureException
	 */
	public String urlEncode(String rawValue) throws SignatureException {
		// Null becomes the empty string, so a null value encodes as "" and never as "null".
		String value = (rawValue == null) ? "" : rawValue;
		String encoded = null;

		try {
			// These replacements turn form encoding into percent encoding: space becomes %20,
			// while "*" becomes %2A and "~" stays literal. Example: "a b*~" gives "a%20b%2A~".
			encoded = URLEncoder.encode(value, getCharacterEncoding())
					.replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new SignatureException(e);
		}

		return encoded;
	}

	/**
	 * Encodes the specified path.
	 * 
	 * @param path
	 *            The path to encode.
	 * @return The encoded path.
	 * @throws SignatureException
	 */
	public String urlEncodePath(String path) throws SignatureException {
		String encoded = "";

		// Each segment is encoded and the slashes between them are kept, so "/a b/c" gives
		// "/a%20b/c".
		String[] values = path.split("/", -1);
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				encoded += "/";
			}
			encoded += urlEncode(values[i]);
		}
		return encoded;
	}

	/**
	 * Encodes a map of keys and values using the
	 * <code>java.net.URLEncoder.encode(String s, enc)</code> method to produce
	 * encoded keys and values.
	 * 
	 * @param rawMap
	 *            The map to encode.
	 * @return The encoded map values.
	 * @throws SignatureException
	 */
	public Map<String, String> urlEncode(Map<String, String> rawMap)
			throws SignatureException {
		return urlEncode(rawMap, false);
	}

	/**
	 * Encodes a map of keys and values using the
	 * <code>java.net.URLEncoder.encode(String s, enc)</code> method to produce
	 * encoded keys and values.
	 * 
	 * @param rawMap
	 *            The map to encode.
	 * @param useFormEncoding
	 *            should be set true if the data is going to be send as
	 *            application/x-www-form-urlencoded content type.
	 * @return The encoded map values.
	 * @throws SignatureException
	 */
	public Map<String, String> urlEncode(Map<String, String> rawMap,
			boolean useFormEncoding) throws SignatureException {
		if (rawMap == null) {
			return null;
		}

		Set<String> keySet = rawMap.keySet();
		Map<String, String> encodedMap = new HashMap<String, String>();
		for (String key : keySet) {
			String value = rawMap.get(key);
			// Keys always use percent encoding; only values switch to form encoding when
			// useFormEncoding is set.
			String encodedKey = urlEncode(key);
			String encodedValue = null;
			if (useFormEncoding) {
				encodedValue = URLEncoderDecoder.encodeQueryParamValue(value,
						useFormEncoding);
			} else {
				encodedValue = urlEncode(value);
			}

			encodedMap.put(encodedKey, encodedValue);
		}

		return encodedMap;
	}

	/**
	 * Returns a new map that contains the specified map entries sorted by
	 * alphabetical order of keys (uses a TreeMap).
	 * 
	 * @param unsortedMap
	 *            The map to sort.
	 * @return The sorted map.
	 */
	public Map<String, String> sort(Map<String, String> unsortedMap) {
		if (unsortedMap == null) {
			return null;
		}

		// TreeMap will sort data by key
		Map<String, String> sortedMap = new TreeMap<String, String>();
		sortedMap.putAll(unsortedMap);
		return sortedMap;
	}

	/**
	 * Takes the key-value pairs specified in the map and builds a list of those
	 * key-value pairs separated by pairSeparator and adds a trailing
	 * pairseparator if specified.
	 * 
	 * @param dataMap
	 *            A map of key-value pairs to convert to a formatted string.
	 * @param keyValueSeparator
	 *            The separator to use between the key and value.
	 * @param pairSeparator
	 *            The separator to use between key-value pairs.
	 * @param trailingDelimiter
	 *            true if the list should have a trailing delimiter at the end;
	 *            false otherwise.
	 * @return The formatted string.
	 */
	public String buildDelimitedString(Map<String, String> dataMap,
			String keyValueSeparator, String pairSeparator,
			boolean trailingDelimiter) {
		StringBuilder data = new StringBuilder();

		Iterator<Map.Entry<String, String>> pairs = dataMap.entrySet()
				.iterator();
		while (pairs.hasNext()) {
			Map.Entry<String, String> pair = pairs.next();
			// A null value still writes the key and separator, so {a=null} gives "a=" and never
			// "a=null".
			if (pair.getValue() != null)
				data.append(pair.getKey() + keyValueSeparator + pair.getValue());
			else
				data.append(pair.getKey() + keyValueSeparator);

			// With trailingDelimiter set, every pair, including the last, ends with the separator.
			// An empty map gives "".
			if (trailingDelimiter) {
				data.append(pairSeparator);
			} else {
				if (pairs.hasNext()) {
					data.append(pairSeparator);
				}
			}
		}
		return data.toString();
	}

	/**
	 * Takes the strings specified in the list and builds a list of those
	 * separated by the specified delimiter.
	 * 
	 * @param dataSet
	 *            A list of string to convert to a formatted string.
	 * @param valueSeparator
	 *            The separator to use between the values.
	 * @param trailingDelimiter
	 *            true if the list should have a trailing delimiter at the end;
	 *            false otherwise.
	 * @return The formatted string.
	 */
	public String buildDelimitedString(List<String> dataSet,
			String valueSeparator, boolean trailingDelimiter) {
		StringBuilder data = new StringBuilder();

		Iterator<String> iterator = dataSet.iterator();
		while (iterator.hasNext()) {
			data.append(iterator.next());
			if (trailingDelimiter) {
				data.append(valueSeparator);
			} else {
				if (iterator.hasNext()) {
					data.append(valueSeparator);
				}
			}
		}

		return data.toString();
	}

	/**
	 * Returns the keys of the specified map as a list.
	 * 
	 * @param dataMap
	 *            The map whose keys are collected.
	 * @return The list of keys.
	 */
	public List<String> getKeyList(Map<String, String> dataMap) {

		// The list follows the map's iteration order, so pass the result of sort() when order
		// matters.
		Iterator<Map.Entry<String, String>> pairs = dataMap.entrySet()
				.iterator();

		List<String> keyList = new ArrayList<String>();

		while (pairs.hasNext()) {
			Map.Entry<String, String> pair = pairs.next();
			keyList.add(pair.getKey());
		}

		return keyList;
	}

	/**
	 * Extracts the host component from the URL.
	 * 
	 * @param url
	 *            The URL to extract the host from.
	 * @return the host name in URL.
	 */
	public String extractHost(URL url) {
		return url.getHost();
	}

	/**
	 * Extracts the path component from the URL.
	 * 
	 * @param url
	 *            The URL to extract the path from.
	 * @return the path in URL.
	 */
	public String extractPath(URL url) {
		return url.getPath();
	}

	// Helper method to prepare time/date stamps
	public String getTimeStamp(String format) {
		// Stamps are always in UTC whatever the JVM default zone is. A new SimpleDateFormat is
		// made on each call because that class is not thread-safe.
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat(format);
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	// Helper method to format date
	public String getFormattedDate(Date date, String format) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat(format);
		df.setTimeZone(tz);
		return df.format(date);
	}

}
