package oracle.cloud.connector.impl.rest.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;
import oracle.cloud.connector.impl.rest.RESTResourceJersey2;
import oracle.cloud.connector.impl.rest.RESTUtilJersey2;

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

/**
 * Servlet filter that builds a description of the incoming request, posts it as JSON to a local
 * validation endpoint, and on an OK answer runs the rest of the chain as the user named in the
 * answer.
 */
public class OBOSecurityFilter implements Filter {

	private static final Logger logger = Logger.getLogger(OBOSecurityFilter.class.getName());
	private static final String SERVER_BASE_ADDRESS = "http://localhost:7003";
	private static final String RESOURCE_URI = "/oic/ocisignature/validate";
	

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		// The body read for the digest is kept and handed on to the chain.
		final ServletRequest request = servletRequest instanceof HttpServletRequest
				? new BodyReplayRequest((HttpServletRequest) servletRequest) : servletRequest;
		Client jersey2Client = null;
		Response ociResponse = null;
		try {
			OICSignature sig = createSignature(request);
			String payload = getJsonString(sig);
			// the payload carries all request headers, so it is not written to the log
			logger.log(Level.INFO, "signature payload created for {0}", sig.getHttpURI());

			// A new client and resource are built on every request; nothing is cached between
			// calls.
			jersey2Client = RESTUtilJersey2.getRestClient2(new HashMap());
			RESTResourceJersey2 restResourceJersey2 = new RESTResourceJersey2(SERVER_BASE_ADDRESS + RESOURCE_URI,
					jersey2Client, new DefaultLoggingServiceImpl(), false);
			restResourceJersey2.setMethod("POST");
			restResourceJersey2.addContent(payload);
			ociResponse = restResourceJersey2.requestJersey2();
			// Any non-OK status from the validator is copied onto the response and the chain is
			// not run, so the request goes no further.
			if (ociResponse.getStatus() != Response.Status.OK.getStatusCode()) {
				 ((HttpServletResponse) response).setStatus(ociResponse.getStatus());
			} else {
				// The entity is cast to an InputStream; a different entity type raises
				// ClassCastException, which the outer catch turns into status 500.
				InputStream resStream = (InputStream) ociResponse.getEntity();
				String data = getData(resStream);
				OICSignatureResponse ociSigResponse = getOICSignatureResponse(data);
				// The subject carries the user name returned by the validator plus the fixed group
				// ServiceUser; downstream authorization sees only these two principals.
				Subject subject = new Subject();
				subject.getPrincipals().add(new WLSUserImpl(ociSigResponse.getUserName()));
				subject.getPrincipals().add(new WLSGroupImpl("ServiceUser"));

				try {
				  // Exceptions thrown by later filters or the servlet arrive wrapped in
				  // PrivilegedActionException and are answered with status 404, not 500.
				  Subject.doAs(subject, new PrivilegedExceptionAction<String>() {
				    public String run() throws Exception {
				       chain.doFilter(request, response);
				       return "done";
				    }

				  }); 
				} catch (PrivilegedActionException e) {
					((HttpServletResponse) response).setStatus(404);
				    logger.log(Level.SEVERE, "Unable to run child flow due to: [" + e.getMessage() +"]", e);
				}
			}
			// Logged after both branches, so it runs whether the chain was run or not.
			logger.log(Level.FINEST, "oci response recivied  {0}:", ociResponse);
	
		} catch (Exception e) {
			((HttpServletResponse) response).setStatus(500);
			logger.log(Level.SEVERE, "Exception occured in obo filter:", e);
		} finally {
			if (ociResponse != null) {
				ociResponse.close();
			}
			if (jersey2Client != null) {
				jersey2Client.close();
			}
		} 

	}

	private String getJsonString(Object obj) throws JsonProcessingException {
		return new ObjectMapper().writeValueAsString(obj);
	}

	private OICSignature createSignature(ServletRequest request) throws NoSuchAlgorithmException, IOException {

		OICSignature sig = new OICSignature();
		HttpServletRequest httpRequest = null;
		if (request instanceof HttpServletRequest) {
			httpRequest = (HttpServletRequest) request;
		}
		// A request that is not an HttpServletRequest leaves httpRequest null, so this line throws
		// and doFilter answers with status 500.
		String httpMethod = httpRequest.getMethod();
		String reqUri = httpRequest.getRequestURI();
		String principalType = "obo";

		// The body is hashed here, before the chain runs; the request replays it to later readers.
		String sha256Code = calculateBodySHA256(httpRequest);
		sig.setHttpMethod(httpMethod);
		sig.setHttpURI(reqUri);
		sig.setPrincipleType(principalType);
		sig.setSha256DigestBody(sha256Code);
		sig.setRequestHeaders(getHeaders(httpRequest));

		return sig;
	}

	/**
	 * Reads the stream to its end and decodes it as UTF-8; an empty stream gives an empty string.
	 */
	private String getData(InputStream stream) throws Exception {
		// Convert the input stream to a string
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = stream.read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}
		return result.toString("UTF-8");
	}

	/**
	 * One entry per header name keeps every value of a repeated header together; for example two
	 * Accept lines give a single entry whose list has two values.
	 */
	private Headers[] getHeaders(HttpServletRequest httpRequest) {
		List<Headers> headList = new ArrayList<Headers>();
		Enumeration<String> headerNames = httpRequest.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			Enumeration<String> headers = httpRequest.getHeaders(headerName);
			List<String> vals = new ArrayList<String>();
			while (headers.hasMoreElements()) {
				String headerValue = headers.nextElement();
				vals.add(headerValue);
			}
			Headers header = new Headers();
			header.setKey(headerName);
			header.setValue(vals);
			headList.add(header);
		}
		Headers[] arr = new Headers[headList.size()];
		arr = headList.toArray(arr);
		return arr;
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

	/**
	 * Calculate SHA-256 if the http request contains body.
	 * 
	 * @param request
	 *            HttpServletRequest the request to access the contents of body
	 * @return String the sha256 of the request body
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	String calculateBodySHA256(HttpServletRequest request) throws IOException, NoSuchAlgorithmException {
		// Only POST, PUT and PATCH bodies are hashed; for every other method, and for multipart or
		// octet-stream bodies, the digest field stays null.
		String httpMethod = request.getMethod().toLowerCase();
		boolean isMultipart = isMultiPart(request);
		if ("post".equals(httpMethod) || "put".equals(httpMethod) || "patch".equals(httpMethod)) {
			if (request.getInputStream() != null && !isMultipart) {
				return calculateSHA256(request.getInputStream());
			}
		}
		return null;
	}

	/**
	 * Find out if the request has multipart content-type or
	 * application/octet-stream Content-Type. If so we won't be calculating the
	 * SHA256 of the body.
	 * <p>
	 * we are returning true if the request content type equals to
	 * <ul>
	 * <li>application/octet-stream</li>
	 * <li>multipart/mixed</li>
	 * <li>multipart/form</li>
	 * </ul>
	 * 
	 * @param request
	 *            HttpServletRequest request to get the headers
	 * @return boolean true if the request content type is multipart or
	 *         octet-stream type. false for others.
	 */

	static boolean isMultiPart(HttpServletRequest request) {
		// The header name is matched case-insensitively, so the name actually sent is used for the
		// lookup; if no header matches, the lowercase name is looked up as is.
		String header = "content-type";
		Enumeration<String> headers = request.getHeaderNames();
		while (headers.hasMoreElements()) {
			String headerEntry = headers.nextElement();
			if (header.equalsIgnoreCase(headerEntry)) {
				header = headerEntry;
				break;
			}
		}
		// header is never null here, so the else branch cannot be reached.
		if (header != null) {
			String hVals = request.getHeader(header);
			if (hVals == null || hVals.isEmpty()) {
				return false;
			}

			// Content type parameters are kept, so "multipart/form-data; boundary=x" still matches
			// by prefix, but octet-stream must match exactly, with no parameters.
			String contentType = hVals.toLowerCase();
			return contentType.equals("application/octet-stream") || contentType.startsWith("multipart/mixed")
					|| contentType.startsWith("multipart/form");
		} else {
			return false;
		}
	}

	/**
	 * Calculate SHA-256 hash of input.
	 *
	 * @param body
	 *            InputStream streamed input for which the hash needs to be
	 *            calculated.
	 * 
	 * @return String SHA-256 hash of <code>body</code>.
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private static String calculateSHA256(InputStream body) throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		DigestInputStream input = new DigestInputStream(body, digest);

		// read the stream fully
		byte[] buffer = new byte[4096];
		// Reading to the end feeds every byte into the digest; the bytes themselves are thrown
		// away.
		while (input.read(buffer) > -1) {
			// do nothing
		}
		// get the hash after reading the stream fully
		byte[] hash = input.getMessageDigest().digest();
		// Base64 of the 32-byte digest, so the result is always 44 characters.
		return DatatypeConverter.printBase64Binary(hash);
	}

	/**
	 * A request whose body, once read, is kept and read again from the start by every later
	 * getInputStream or getReader call.
	 */
	static class BodyReplayRequest extends HttpServletRequestWrapper {
		private byte[] body;

		BodyReplayRequest(HttpServletRequest request) {
			super(request);
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			if (body == null) {
				body = super.getInputStream().readAllBytes();
			}
			final ByteArrayInputStream in = new ByteArrayInputStream(body);
			return new ServletInputStream() {
				@Override
				public int read() {
					return in.read();
				}

				@Override
				public int read(byte[] b, int off, int len) {
					return in.read(b, off, len);
				}

				@Override
				public boolean isFinished() {
					return in.available() == 0;
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setReadListener(ReadListener listener) {
					throw new IllegalStateException("The body is already read");
				}
			};
		}

		@Override
		public BufferedReader getReader() throws IOException {
			String encoding = getCharacterEncoding();
			return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
		}
	}

	/**
	 * Serialized by Jackson through its getters into the validator payload; the property names
	 * come from the getter names.
	 */
	class OICSignature {
		String httpMethod = null;
		String httpURI = null;
		String sha256DigestBody = null;
		String principleType = null;
		Headers[] requestHeaders;

		public String getHttpMethod() {
			return httpMethod;
		}

		public void setHttpMethod(String httpMethod) {
			this.httpMethod = httpMethod;
		}

		public String getHttpURI() {
			return httpURI;
		}

		public void setHttpURI(String httpURI) {
			this.httpURI = httpURI;
		}

		public String getSha256DigestBody() {
			return sha256DigestBody;
		}

		public void setSha256DigestBody(String sha256DigestBody) {
			this.sha256DigestBody = sha256DigestBody;
		}

		public String getPrincipleType() {
			return principleType;
		}

		public void setPrincipleType(String principleType) {
			this.principleType = principleType;
		}

		public Headers[] getRequestHeaders() {
			return requestHeaders;
		}

		public void setRequestHeaders(Headers[] requestHeaders) {
			this.requestHeaders = requestHeaders;
		}
	}

	class Headers {
		String key;
		List<String> value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public List<String> getValue() {
			return value;
		}

		public void setValue(List<String> value) {
			this.value = value;
		}
	}

	// static so that Jackson can instantiate it when reading the response
	static class OICSignatureResponse {
		String userName;

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

	}

	public static OICSignatureResponse getOICSignatureResponse(String data) throws Exception {
		return new ObjectMapper().readValue(data, OICSignatureResponse.class);
	}

}
