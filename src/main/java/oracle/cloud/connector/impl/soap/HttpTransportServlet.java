/*
 * Serves one inbound SOAP endpoint: service() routes a GET to serveDocument, which returns the
 * binding WSDL or a copy of a document it imports, and a POST to processSOAPRequest, which checks,
 * parses, secures, converts, dispatches and answers a SOAP request. A POST goes one way in
 * processSOAPRequest: getSOAPVersion picks the SAAJ factory, createRequestMessage turns the
 * envelope into a CloudMessage, and createResponseMessage and writeSOAPMessage turn the answer
 * back into an envelope. Failures that are not SOAP faults reach the catch block of service() and
 * go to handleException. Requests share two caches: the per-version message factories, behind the
 * inherited read-write locks, and the rewritten WSDL state, behind rewriteLock, which
 * findImportedDocument builds through getRewrittenWsdl before it looks up an import.
 */
package oracle.cloud.connector.impl.soap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.HeaderAttribute;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.cloud.connector.impl.AttachmentFactory;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.CountingInputStream;
import oracle.cloud.connector.impl.SOAPHeaderBuilder;
import oracle.cloud.connector.impl.filter.bodylength.InvalidContentLengthException;
import oracle.security.jps.util.SubjectUtil;
import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.audit.ActivityStreamContext;
import oracle.tip.adapter.api.exception.SystemQuiescedException;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.cloud.CloudAdapterResiliencyManagerImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import weblogic.servlet.FutureServletResponse;

/**
 * Transport servlet of inbound SOAP endpoints.
 * <p/>
 * A POST carries a SOAP 1.1 ({@code text/xml}) or SOAP 1.2 ({@code application/soap+xml})
 * envelope, optionally in a {@code multipart/related} package with attachments. After the
 * checks (quiesce, authorization, media type, body size, security policy or basic credentials,
 * the receiver's own validation) the request becomes a {@code CloudMessage}: the first body
 * element is the payload, the SOAP headers and the HTTP headers are message headers and the
 * attachments are message attachments. The message is dispatched to the endpoint's receiver and
 * its answer is written back as a SOAP envelope of the request's SOAP version; a one-way
 * operation (no answer) gets 202 Accepted. A failure of the receiver, or an answer whose body is
 * a SOAP Fault, is returned as a SOAP fault with the receiver's error status (500 when the
 * receiver has none).
 * <p/>
 * A GET with the query {@code wsdl} returns the receiver's SOAP binding WSDL. Documents imported
 * or included by that WSDL are copied, with their import locations rewritten to this endpoint
 * ({@code ?WSDL/...} and {@code ?SCHEMA/...}), by {@link ImportAndIncludeUrlRewriter}, and are
 * served from those copies.
 */
public class HttpTransportServlet extends BaseTransportServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The content-type constants are matched as prefixes of the trimmed, lower-cased Content-Type
     * in getSOAPVersion, so parameters such as charset or action after them do not matter.
     */
    private static final String SOAP11_CONTENT_TYPE = "text/xml";
    private static final String SOAP12_CONTENT_TYPE = "application/soap+xml";
    private static final String MULTIPART_RELATED = "multipart/related";
    /**
     * Checked after the HTTP request itself, as a message header, when propagateParentContext
     * finds no parent context on the request.
     */
    private static final String PARENT_CONTEXT_HEADER = "X-Oracle-IntegrationSuite-Parent-Ctx";
    private static final String WSDL_QUERY = "wsdl";
    /**
     * A query such as "SCHEMA/types%2Fa.xsd" is URL-decoded and everything after its first "/"
     * ("types/a.xsd") is the original import location looked up in the rewriter's cache.
     */
    private static final String WSDL_IMPORT_PREFIX = "WSDL/";
    private static final String SCHEMA_IMPORT_PREFIX = "SCHEMA/";
    /**
     * Both files live in the temporary directory of getRewrittenWsdl: the source file is a plain
     * copy of the binding WSDL, and the rewriter writes its output under WSDL_FILE_NAME, whose
     * existence marks a successful rewrite.
     */
    private static final String WSDL_FILE_NAME = "endpoint.wsdl";
    private static final String WSDL_SOURCE_FILE_NAME = "binding-source.wsdl";
    private static final String XML_UTF8 = "text/xml; charset=UTF-8";

    /**
     * Created lazily by getMessageFactory, one per SOAP version, and reused by every later request
     * on this servlet instance.
     */
    private MessageFactory soap11MessageFactory;
    private MessageFactory soap12MessageFactory;

    /**
     * The rewritten WSDL of this endpoint, built on the first WSDL or import request.
     */
    private final Object rewriteLock = new Object();
    /**
     * WSDL text the cached state was built from; a request whose WSDL text is equal reuses
     * rewriter and rewrittenWsdl, which stay null when that build failed.
     */
    private String rewrittenSource;
    private ImportAndIncludeUrlRewriter rewriter;
    private File rewrittenWsdl;

    /**
     * Handles a GET (WSDL and imported documents) or a POST (SOAP request); other methods get 405.
     */
    public void service(HttpServletRequest request, final FutureServletResponse response) throws IOException, ServletException {
        // Declared outside the try so that the catch and finally blocks can use them; each stays
        // null when the failure happens before it is set, and every later use checks for that.
        CloudAdapterLoggingService logger = null;
        HttpServletResponseWrapper responseWrapper = null;
        CloudAdapterEndpointContext endpointCtx = null;
        OracleMessageListener listener = null;

        // Start time; the finally block turns it into the elapsed invocation time of the activity
        // stream.
        long t = System.currentTimeMillis();
        boolean errorOccured = false;
        // True only for a POST, and set before processSOAPRequest runs, so VFS cleanup, DMS unset
        // and the elapsed-time metric still run when processing throws; GET and other methods skip
        // all three.
        boolean dispatched = false;
        ActivityStreamContext activityStreamContext = new ActivityStreamContext();
        try {
            // As in the other transport servlets: an error sent through the wrapper also completes
            // the future response.
            responseWrapper = new HttpServletResponseWrapper(response) {
                @Override
                public void sendError(int i) throws IOException {
                    super.sendError(i);
                    ((FutureServletResponse)getResponse()).send();
                }

                @Override
                public void sendError(int i, String string) throws IOException {
                    super.sendError(i, string);
                    ((FutureServletResponse)getResponse()).send();
                }
            };
            // Checked first, so a quiesced system rejects even WSDL requests; the exception goes
            // to handleException through the catch block.
            if (CloudAdapterResiliencyManagerImpl.getSingletonInstance().isQuiesced()) {
                throw new SystemQuiescedException("System is Quiesced");
            }

            // The caller's subject is checked before the receiver is looked up, so an unauthorized
            // call never reaches the receiver.
            isUserAuthorized(SubjectUtil.getCurrentSubject());

            SOAPMessageReceiver receiver = getMessageReceiver(request);
            logger = receiver.getLogger();
            // The receiver may have no logger, which is why every later logger use in this method
            // checks for null.
            if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                printRequest(logger, request);
            }
            endpointCtx = getEndpointContext(request);
            listener = endpointCtx.getMessageListener();

            // Methods are compared ignoring case; anything other than GET and POST gets 405 with
            // an Allow header listing the two accepted ones.
            String method = request.getMethod();
            if ("GET".equalsIgnoreCase(method)) {
                serveDocument(request, responseWrapper, endpointCtx, receiver, logger);
            } else if ("POST".equalsIgnoreCase(method)) {
                dispatched = true;
                processSOAPRequest(request, response, responseWrapper, endpointCtx, receiver, logger,
                                   activityStreamContext, listener);
            } else {
                responseWrapper.setHeader("Allow", "GET, POST");
                respondWithText(responseWrapper, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                                "Method " + method + " is not allowed; use POST for SOAP requests or GET ?wsdl.");
                activityStreamContext.setStatusCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
            // Reached on every normal return, including the 405, 404, 415 and SOAP fault answers
            // written inside the branches; send() completes the future response.
            setInstanceIdResponseHeader(responseWrapper, logger);
            response.send();
        } catch (Exception e) {
            // Only exceptions count as errors here: a SOAP fault written by processSOAPRequest
            // returns normally, so it is recorded as a successful invocation with its fault
            // status.
            errorOccured = true;
            if (logger != null) {
                logger.logError("Was unable to process SOAP Request for " + _serviceRef + " due to: " + e.getMessage(), e);
            }
            try {
                // Once the response is committed its status and headers can no longer change, so
                // handleException is called only before that.
                if (!response.isCommitted()) {
                    _soaLogger.fine("calling handleException");
                    handleException(request, response, responseWrapper, activityStreamContext, e);
                }
            } finally {
                if (logger != null) {
                    setInstanceIdResponseHeader(responseWrapper, logger);
                }
                // In a finally so the future response is completed even when handleException
                // itself throws.
                response.send();
            }
        } finally {
            try {
                // The instance id folder is cleaned up only for synchronous operations of a
                // dispatched POST; a failure here is logged and does not change the answer already
                // sent.
                if (dispatched && endpointCtx != null && logger != null &&
                    CloudAdapterUtil.isOperationSync(endpointCtx)) {
                    cleanupInstanceIdFolderFromVFS(logger);
                }
            } catch (Exception ex) {
                if (logger != null) {
                    logger.logError("Encountered issues while cleaning up InstanceId folder from VFS." + ex.getMessage(), ex);
                }
            } finally {
                // Runs even when the VFS cleanup throws, because it sits in the inner finally.
                if (dispatched && logger != null) {
                    unsetAllFromDMSContext(logger);
                }
            }
            t = System.currentTimeMillis() - t;
            activityStreamContext.setEndpointInvocationTime(t);
            activityStreamContext.setInvocationSuccessful(!errorOccured);
            if (dispatched) {
                emitTimeElapsedMetric(activityStreamContext, listener);
            }
            _soaLogger.fine("-HttpTransportServlet.service - done");
        }
    }

    private void processSOAPRequest(HttpServletRequest request, FutureServletResponse response,
                                    HttpServletResponseWrapper responseWrapper, CloudAdapterEndpointContext endpointCtx,
                                    SOAPMessageReceiver receiver, CloudAdapterLoggingService logger,
                                    ActivityStreamContext activityStreamContext, OracleMessageListener listener) throws Exception {
        // Also holds the integration WSDL that createRequestMessage uses to classify HTTP headers.
        CloudInvocationContext cic = endpointCtx.getCloudInvocationContext();

        // media type
        String contentType = request.getContentType();
        // Null means the media type carries no SOAP envelope; that case is answered with a
        // plain-text 415 and a normal return, not an exception.
        Boolean soap12 = getSOAPVersion(contentType);
        if (soap12 == null) {
            respondWithText(responseWrapper, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                            "Unsupported content type [" + contentType + "]; a SOAP 1.1 (text/xml) or SOAP 1.2 " +
                            "(application/soap+xml) envelope is expected.");
            activityStreamContext.setStatusCode(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }
        MessageFactory messageFactory = getMessageFactory(soap12.booleanValue());

        // body size: a declared length is checked up front, the stream is counted while read
        boolean streaming = isStreamingContent(request);
        // A maximum of zero or less turns off both size checks below: the declared-length check
        // and the counting stream.
        long maxLength = streaming ? CloudAdapterUtil.getMaximumBodySizeConfiguredForUnstructuredPayload() : MAX_BODY_SIZE;
        // getContentLengthLong returns -1 when no length is declared, as with chunked transfer, so
        // such a body always passes this check and is limited only by the counting stream; for
        // example a maximum of 10 MB and a declared 12 MB fail here before any byte is read.
        long contentLength = request.getContentLengthLong();
        if (maxLength > 0 && contentLength > maxLength) {
            throw new InvalidContentLengthException(maxLength, contentLength);
        }
        if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("[HttpTransportServlet] SOAP " + (soap12 ? "1.2" : "1.1") + " request, content-type " + contentType +
                            ", content-length " + contentLength + (isChunkedTransfer(request) ? " (chunked)" : ""));
        }

        // parse the envelope
        SOAPMessage soapRequest;
        try {
            InputStream in = request.getInputStream();
            if (maxLength > 0) {
                in = new CountingInputStream(in, maxLength);
            }
            // Passing all HTTP headers lets SAAJ read the Content-Type, including a multipart
            // boundary and start part, while it parses.
            soapRequest = messageFactory.createMessage(getMimeHeaders(request), in);
            // parsing is lazy: touching the envelope parses it
            soapRequest.getSOAPPart().getEnvelope();
            soapRequest.getSOAPBody();
        } catch (SOAPException | IOException | RuntimeException e) {
            // A size overflow can surface wrapped in a SAAJ exception while the counting stream is
            // read; finding it anywhere in the cause chain and rethrowing it sends it to
            // handleException as a transport error instead of a SOAP fault.
            if (CloudAdapterUtil.findExceptionInHierarchyOrNull(e, InvalidContentLengthException.class) != null) {
                throw e;
            }
            logger.logError("[HttpTransportServlet] The request is not a valid SOAP message: " + e.getMessage(), e);
            // An unparsable request gets a Client/Sender fault, with 400 for SOAP 1.2 and 500 for
            // SOAP 1.1.
            int status = soap12 ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            writeSOAPFault(responseWrapper, messageFactory, soap12, true,
                           "The request is not a valid SOAP message: " + e.getMessage(), status);
            activityStreamContext.setStatusCode(status);
            return;
        }

        // security
        boolean securityDisabled = receiver.isInboundSecurityPolicyDisabled();
        if (!securityDisabled) {
            // One-element array used as an out parameter: applyOWSMPolicies may fill in the
            // authenticated subject, whose principals are then checked for roles.
            Subject[] subject = new Subject[1];
            soapRequest = applyOWSMPolicies(request, response, soapRequest, subject, logger);
            if (subject[0] != null) {
                validateRolesOf(request, subject[0].getPrincipals(Principal.class), logger);
            }
            // Without a policy agent, an endpoint with its own credentials requires them as basic
            // authentication.
            if (endpointCtx.getOWSMInstance() == null && endpointCtx.getUser() != null &&
                endpointCtx.getCredentials() != null && !checkBasicAuth(logger, request)) {
                // The challenge header is set before the exception so that it is on the response
                // when handleException answers with the 401 the exception carries; the message
                // tells a missing Authorization header from wrong credentials.
                responseWrapper.setHeader("WWW-Authenticate", "Basic realm=\"" + getRealm(request) + "\"");
                throw new HttpRequestException(request.getHeader("Authorization") == null ? "Missing Credentials" :
                                               "Incorrect Credentials", HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
        // Receivers not derived from BaseSOAPMessageReceiver get no extra request validation.
        if (receiver instanceof BaseSOAPMessageReceiver) {
            ((BaseSOAPMessageReceiver)receiver).validateIncomingRequest(request);
        }

        // build the cloud message
        CloudMessage cloudRequestMessage = createRequestMessage(request, soapRequest, cic, logger);

        // Diagnostics start before dispatch; the full request payload is captured only at DEBUG
        // level, and the response is captured again after dispatch.
        initInboundDiagnostics(cloudRequestMessage);
        if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            captureInboundDiagnostics(request, cic, logger, cloudRequestMessage);
            captureInboundPayload(request, soapRequest, null, cic, logger, cloudRequestMessage);
        }

        // dispatch
        unsetExecutionContext();
        // The request is tried first; thanks to the short-circuit, the message header is consulted
        // only when the request carried no parent context.
        boolean parentContext = propagateParentContext(logger, request) ||
            propagateParentContext(logger, cloudRequestMessage.getHeaders(), PARENT_CONTEXT_HEADER);
        if (parentContext) {
            CloudAdapterUtil.setPropagationProperties(cloudRequestMessage);
        }
        establishInstanceId(logger);

        // Computed before dispatch because the finally block below needs it whether the dispatch
        // succeeds or fails.
        boolean invokedByOICFlow = isInvokedByOICFlow(request);
        CloudMessage cloudResponseMessage;
        try {
            // With the inbound policy disabled no subject was established, so the message is
            // executed as the default user.
            if (securityDisabled) {
                cloudResponseMessage = getCloudResponseMessageExecutedAsDefaultUser(request, logger, cloudRequestMessage);
            } else {
                cloudResponseMessage = dispatchInboundMessage(request, cloudRequestMessage);
            }
        } catch (Exception e) {
            // Only one level of PrivilegedActionException is removed; any other exception is
            // classified as it is.
            Exception cause = unwrap(e);
            // Transport errors are rethrown to service(), which answers them through
            // handleException instead of a SOAP fault.
            if (isTransportError(cause)) {
                throw cause;
            }
            // The receiver maps the failure to the fault string; when it gives none, the
            // exception's own toString() is used.
            String faultString = receiver.handleError(cause);
            if (faultString == null) {
                faultString = cause.toString();
            }
            int status = getFaultStatus(receiver);
            logger.logError("[HttpTransportServlet] Returning SOAP fault with status " + status + ": " + faultString, cause);
            writeSOAPFault(responseWrapper, messageFactory, soap12, false, faultString, status);
            activityStreamContext.setStatusCode(status);
            // Unlike a transport error, a receiver failure also records an error instance before
            // the fault is returned.
            CloudAdapterUtil.createErrorInstance(request, cause, "oic.trigger.error.instance");
            return;
        } finally {
            // Runs on success and on the fault path alike, so the request length is recorded once
            // per dispatch unless the call came from an OIC flow.
            if (!invokedByOICFlow) {
                recordMessageLengthIfNotDone(cloudRequestMessage, request.getPathInfo(), listener);
            }
        }

        // reply
        if (cloudResponseMessage == null) {
            // one-way operation
            responseWrapper.setStatus(HttpServletResponse.SC_ACCEPTED);
            // A null answer means a one-way operation: 202 with no body and no SOAP envelope.
            activityStreamContext.setStatusCode(HttpServletResponse.SC_ACCEPTED);
            return;
        }
        SOAPMessage soapResponse = createResponseMessage(messageFactory, cloudResponseMessage, responseWrapper);
        // An answer whose body the receiver made into a SOAP Fault gets the error status; any
        // other answer gets the success status, both taken from the receiver when in range.
        boolean fault = soapResponse.getSOAPBody().hasFault();
        int status = fault ? getFaultStatus(receiver) : getSuccessStatus(receiver);
        // Response policies are applied after the status is chosen and before the message is
        // written, so a policy that changes the envelope does not change the status.
        if (!securityDisabled) {
            soapResponse = applyOWSMPoliciesOnResponse(request, response, soapResponse);
        }
        if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            captureInboundPayload(request, soapRequest, soapResponse, cic, logger, cloudRequestMessage);
        }
        writeSOAPMessage(responseWrapper, soapResponse, status);
        activityStreamContext.setStatusCode(status);
    }

    /**
     * Returns TRUE for SOAP 1.2, FALSE for SOAP 1.1 and null for a media type that carries no
     * SOAP envelope. A multipart/related package is SOAP 1.2 when its type or start-info names
     * application/soap+xml.
     */
    static Boolean getSOAPVersion(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Examples: "Text/XML; charset=utf-8" gives FALSE, "application/soap+xml; action=x" gives
        // TRUE, "application/json" gives null; a multipart/related type gives TRUE when
        // "application/soap+xml" appears anywhere in its parameters and FALSE otherwise.
        String ct = contentType.trim().toLowerCase(Locale.ROOT);
        if (ct.startsWith(SOAP12_CONTENT_TYPE)) {
            return Boolean.TRUE;
        }
        if (ct.startsWith(SOAP11_CONTENT_TYPE)) {
            return Boolean.FALSE;
        }
        if (ct.startsWith(MULTIPART_RELATED)) {
            return ct.contains(SOAP12_CONTENT_TYPE) ? Boolean.TRUE : Boolean.FALSE;
        }
        return null;
    }

    /**
     * The SAAJ factory of the version, created once; the locks of the base servlet guard it.
     */
    private MessageFactory getMessageFactory(boolean soap12) throws SOAPException {
        // Double-checked creation: the read lock serves the common case, and it is released before
        // the write lock is taken, since a held read lock cannot be upgraded.
        ReadWriteLock lock = soap12 ? soap12MsgFactoryRWLock : soap11MsgFactoryRWLock;
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            MessageFactory factory = soap12 ? soap12MessageFactory : soap11MessageFactory;
            if (factory != null) {
                return factory;
            }
        } finally {
            readLock.unlock();
        }
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // Checked again under the write lock because another thread may have created the
            // factory between the two locks.
            if (soap12) {
                if (soap12MessageFactory == null) {
                    soap12MessageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
                }
                return soap12MessageFactory;
            }
            if (soap11MessageFactory == null) {
                soap11MessageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            }
            return soap11MessageFactory;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Every value of a repeated header is added separately, so multi-valued headers reach SAAJ
     * intact.
     */
    private static MimeHeaders getMimeHeaders(HttpServletRequest request) {
        MimeHeaders mimeHeaders = new MimeHeaders();
        Enumeration<String> names = request.getHeaderNames();
        if (names != null) {
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                Enumeration<String> values = request.getHeaders(name);
                while (values != null && values.hasMoreElements()) {
                    mimeHeaders.addHeader(name, values.nextElement());
                }
            }
        }
        return mimeHeaders;
    }

    /**
     * The first body element becomes the payload (an empty XML message when the body is empty);
     * SOAP headers, then HTTP headers, become message headers; attachments are keyed by part name,
     * else by content id.
     */
    @SuppressWarnings("rawtypes")
    private CloudMessage createRequestMessage(HttpServletRequest request, SOAPMessage soapRequest,
                                              CloudInvocationContext cic, CloudAdapterLoggingService logger) throws Exception {
        // Stays null when the request has no attachment parts, so the message is then created
        // without an attachment map.
        Map<String, Attachment> attachments = null;
        Iterator parts = soapRequest.getAttachments();
        int index = 0;
        while (parts != null && parts.hasNext()) {
            AttachmentPart part = (AttachmentPart) parts.next();
            Attachment attachment = AttachmentFactory.createAttachment(part);
            // A part without a part name first gets headers filled in from the SOAP message, which
            // may supply one.
            if (attachment.getPartName() == null) {
                SOAPAttachmentUtil.populateHeaders(attachment, soapRequest);
            }
            String key = attachment.getPartName();
            // Key order: part name, then the content id without angle brackets, then "attachment"
            // plus the part's position; the third part with neither gets "attachment2". A later
            // part with the same key replaces the earlier one in the map.
            if (key == null && attachment.getContentID() != null) {
                key = SOAPAttachmentUtil.removeBrackets(attachment.getContentID());
            }
            if (key == null) {
                key = "attachment" + index;
            }
            if (attachments == null) {
                attachments = new HashMap<String, Attachment>();
            }
            attachments.put(key, attachment);
            index++;
        }

        // Only the first body element becomes the payload; an empty body gives an empty XML
        // message.
        Node bodyElement = getFirstBodyElement(soapRequest.getSOAPBody());
        CloudMessageFactory factory = CloudMessageFactory.newInstance();
        CloudMessage message;
        if (bodyElement == null) {
            message = (attachments == null) ? factory.createCloudMessage(MessageType.XML) :
                factory.createCloudMessage(MessageType.XML, attachments);
        } else {
            message = (attachments == null) ? factory.createCloudMessage(bodyElement) :
                factory.createCloudMessage(bodyElement, attachments);
        }

        // SOAP headers are added before the HTTP headers.
        SOAPHeader soapHeader = soapRequest.getSOAPHeader();
        if (soapHeader != null) {
            message.addAllHeaders(SOAPHeaderBuilder.buildFromSOAPHeader(soapHeader));
        }

        List standardHeaders = null;
        List customHeaders = null;
        // Without an integration WSDL both header lists stay null and are passed on as such.
        Definition integrationWSDL = (cic != null) ? cic.getIntegrationWSDL() : null;
        if (integrationWSDL != null) {
            Map<String, List> headersMap = CloudAdapterUtil.getHeadersMap(integrationWSDL, true, true);
            if (headersMap != null) {
                standardHeaders = headersMap.get("HTTPHeaders");
                customHeaders = headersMap.get("CustomHTTPHeaders");
            }
        }
        addRequestHTTPHeadersToCloudMessage(request, message, standardHeaders, customHeaders);

        if (logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("[HttpTransportServlet] request message built: " + message.getHeaders().size() + " headers, " +
                            (attachments == null ? 0 : attachments.size()) + " attachments");
        }
        return message;
    }

    /**
     * Writes the payload into the body, APPLICATION headers as SOAP headers, PROTOCOL headers as
     * HTTP response headers and attachments as attachment parts.
     */
    private SOAPMessage createResponseMessage(MessageFactory messageFactory, CloudMessage cloudResponseMessage,
                                              HttpServletResponseWrapper responseWrapper) throws Exception {
        SOAPMessage soapResponse = messageFactory.createMessage();
        SOAPBody body = soapResponse.getSOAPBody();
        // A null payload, or a document without a root element, leaves the response body empty.
        Object payload = cloudResponseMessage.getMessagePayload();
        if (payload != null) {
            Document document = cloudResponseMessage.getMessagePayloadAsDocument();
            if (document != null && document.getDocumentElement() != null) {
                body.addDocument(document);
            }
        }

        List<MessageHeader> headers = cloudResponseMessage.getHeaders();
        if (headers != null) {
            for (MessageHeader header : headers) {
                if (header == null) {
                    continue;
                }
                // Only APPLICATION headers become SOAP headers; every other target, including
                // none, goes to the HTTP response.
                if (header.getTarget() == MessageHeader.TARGET.APPLICATION) {
                    addSOAPHeader(soapResponse.getSOAPHeader(), header);
                } else {
                    addHTTPHeader(responseWrapper, header);
                }
            }
        }

        Map<String, Attachment> attachments = cloudResponseMessage.getAttachments();
        if (attachments != null) {
            for (Map.Entry<String, Attachment> entry : attachments.entrySet()) {
                Attachment attachment = entry.getValue();
                if (attachment == null) {
                    continue;
                }
                AttachmentPart part = soapResponse.createAttachmentPart();
                // Attachments without a content type are sent as application/octet-stream.
                String type = attachment.getContentType() != null ? attachment.getContentType() : "application/octet-stream";
                byte[] bytes = attachment.getAsByteArray();
                part.setRawContentBytes(bytes, 0, bytes.length, type);
                // The content id falls back to the map key and is wrapped in angle brackets unless
                // it already starts with one; "img1" becomes "<img1>".
                String contentId = attachment.getContentID() != null ? attachment.getContentID() : entry.getKey();
                if (contentId != null) {
                    part.setContentId(contentId.startsWith("<") ? contentId : "<" + contentId + ">");
                }
                soapResponse.addAttachmentPart(part);
            }
        }
        // Saving makes the MIME headers, such as a multipart Content-Type with its boundary, match
        // the attachments just added.
        soapResponse.saveChanges();
        return soapResponse;
    }

    private void addSOAPHeader(SOAPHeader soapHeader, MessageHeader header) throws SOAPException {
        QName name = header.getQualifiedName();
        // A header without a qualified name cannot become an element and is skipped.
        if (name == null) {
            return;
        }
        SOAPHeaderElement element = soapHeader.addHeaderElement(name);
        if (header.getHeaderAttributes() != null) {
            for (HeaderAttribute attribute : header.getHeaderAttributes()) {
                // mustUnderstand and actor go through the SAAJ setters, which qualify them in the
                // envelope namespace; Boolean.parseBoolean makes only "true", in any case, true,
                // so "1" gives false.
                if ("mustUnderstand".equals(attribute.getName())) {
                    element.setMustUnderstand(Boolean.parseBoolean(attribute.getValue()));
                } else if ("actor".equals(attribute.getName())) {
                    element.setActor(attribute.getValue());
                } else {
                    setAttribute(element, attribute);
                }
            }
        }
        addHeaderContent(element, header);
    }

    private void addHeaderContent(SOAPElement element, MessageHeader header) throws SOAPException {
        Object value = header.getValue();
        // Content precedence: a DOM node value is copied in, else any other value becomes text,
        // and only a null value lets the child headers build nested elements.
        if (value instanceof Node) {
            Node node = (Node) value;
            if (node instanceof Document) {
                node = ((Document) node).getDocumentElement();
            }
            if (node != null) {
                // The node is deep-imported because it belongs to another document and cannot be
                // appended directly.
                element.appendChild(element.getOwnerDocument().importNode(node, true));
            }
        } else if (value != null) {
            element.addTextNode(value.toString());
        } else if (header.getChildren() != null) {
            for (MessageHeader child : header.getChildren()) {
                if (child.getQualifiedName() == null) {
                    continue;
                }
                SOAPElement childElement = element.addChildElement(child.getQualifiedName());
                if (child.getHeaderAttributes() != null) {
                    for (HeaderAttribute attribute : child.getHeaderAttributes()) {
                        // Child elements drop only mustUnderstand; an actor attribute on a child
                        // is written as an ordinary attribute.
                        if (!"mustUnderstand".equals(attribute.getName())) {
                            setAttribute(childElement, attribute);
                        }
                    }
                }
                // Recursion follows the child headers to any depth, with the same value precedence
                // at each level.
                addHeaderContent(childElement, child);
            }
        }
    }

    private static void setAttribute(SOAPElement element, HeaderAttribute attribute) {
        QName qName = attribute.getQualifiedName();
        // An attribute without a namespace is set by its plain name; otherwise the prefix, when
        // present, is joined to the local part, so prefix "wsu" and local part "Id" give "wsu:Id".
        if (qName == null || qName.getNamespaceURI() == null || qName.getNamespaceURI().isEmpty()) {
            element.setAttribute(attribute.getName(), attribute.getValue());
        } else {
            String prefix = qName.getPrefix();
            element.setAttributeNS(qName.getNamespaceURI(),
                                   (prefix == null || prefix.isEmpty()) ? qName.getLocalPart() : prefix + ":" + qName.getLocalPart(),
                                   attribute.getValue());
        }
    }

    /**
     * Copies a PROTOCOL header to the HTTP response, leaving out the headers the SOAP message
     * itself determines.
     */
    @SuppressWarnings("rawtypes")
    private static void addHTTPHeader(HttpServletResponseWrapper responseWrapper, MessageHeader header) {
        String name = header.getHeaderName();
        Object value = header.getValue();
        // These three headers are left out because writeSOAPMessage sets the content type from the
        // SOAP message and leaves the body length to the container.
        if (name == null || value == null || name.equalsIgnoreCase("Content-Type") ||
            name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")) {
            return;
        }
        // Each non-null list element becomes its own header line with the same name.
        if (value instanceof List) {
            for (Object v : (List) value) {
                if (v != null) {
                    responseWrapper.addHeader(name, v.toString());
                }
            }
        } else {
            responseWrapper.addHeader(name, value.toString());
        }
    }

    /**
     * Writes the SOAP message with its MIME headers (content type, multipart boundary).
     */
    @SuppressWarnings("rawtypes")
    private static void writeSOAPMessage(HttpServletResponseWrapper responseWrapper, SOAPMessage soapMessage,
                                         int status) throws SOAPException, IOException {
        // Saving updates the MIME headers when the message changed after its last save.
        if (soapMessage.saveRequired()) {
            soapMessage.saveChanges();
        }
        // The status is set before the headers and body because a servlet response can no longer
        // change them once the output is committed.
        responseWrapper.setStatus(status);
        Iterator it = soapMessage.getMimeHeaders().getAllHeaders();
        while (it.hasNext()) {
            MimeHeader header = (MimeHeader) it.next();
            // Content-Type goes through setContentType so the container records it as the response
            // type; Content-Length is not copied from the message.
            if ("Content-Type".equalsIgnoreCase(header.getName())) {
                responseWrapper.setContentType(header.getValue());
            } else if (!"Content-Length".equalsIgnoreCase(header.getName())) {
                responseWrapper.addHeader(header.getName(), header.getValue());
            }
        }
        OutputStream out = responseWrapper.getOutputStream();
        soapMessage.writeTo(out);
        out.flush();
    }

    /**
     * Writes a SOAP fault: Client/Sender when the request was at fault, else Server/Receiver.
     */
    private static void writeSOAPFault(HttpServletResponseWrapper responseWrapper, MessageFactory messageFactory,
                                       boolean soap12, boolean clientFault, String faultString,
                                       int status) throws SOAPException, IOException {
        SOAPMessage faultMessage = messageFactory.createMessage();
        SOAPFault fault = faultMessage.getSOAPBody().addFault();
        QName code;
        if (soap12) {
            // SOAP 1.2 uses Sender/Receiver codes, SOAP 1.1 uses Client/Server in the 1.1 envelope
            // namespace; a null fault string becomes empty.
            code = clientFault ? SOAPConstants.SOAP_SENDER_FAULT : SOAPConstants.SOAP_RECEIVER_FAULT;
        } else {
            code = new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, clientFault ? "Client" : "Server");
        }
        fault.setFaultCode(code);
        fault.setFaultString(faultString == null ? "" : faultString);
        faultMessage.saveChanges();
        writeSOAPMessage(responseWrapper, faultMessage, status);
    }

    /**
     * The receiver's response status when it is an error status, else 500.
     */
    private static int getFaultStatus(SOAPMessageReceiver receiver) {
        if (receiver instanceof BaseSOAPMessageReceiver) {
            int status = ((BaseSOAPMessageReceiver) receiver).getResponseStatusCode();
            // Any 4xx or 5xx status of the receiver is kept; anything else, such as 200, becomes
            // 500.
            if (status >= 400 && status < 600) {
                return status;
            }
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * The receiver's response status when it is a success status, else 200.
     */
    private static int getSuccessStatus(SOAPMessageReceiver receiver) {
        if (receiver instanceof BaseSOAPMessageReceiver) {
            int status = ((BaseSOAPMessageReceiver) receiver).getResponseStatusCode();
            // A 2xx status other than 204 is kept, so 201 stays 201 while 204 and any non-2xx
            // value become 200.
            if (status >= 200 && status < 300 && status != HttpServletResponse.SC_NO_CONTENT) {
                return status;
            }
        }
        return HttpServletResponse.SC_OK;
    }

    private static Exception unwrap(Exception e) {
        if (e instanceof java.security.PrivilegedActionException && e.getCause() instanceof Exception) {
            return (Exception) e.getCause();
        }
        return e;
    }

    /**
     * Failures that are answered with an HTTP error page rather than a SOAP fault.
     */
    private static boolean isTransportError(Exception e) {
        // Quiesce is recognized directly or one cause down; a size overflow anywhere in the cause
        // chain.
        return e instanceof HttpRequestException || e instanceof SystemQuiescedException ||
            (e.getCause() instanceof SystemQuiescedException) ||
            CloudAdapterUtil.findExceptionInHierarchyOrNull(e, InvalidContentLengthException.class) != null;
    }

    private void serveDocument(HttpServletRequest request, HttpServletResponseWrapper responseWrapper,
                               CloudAdapterEndpointContext endpointCtx, SOAPMessageReceiver receiver,
                               CloudAdapterLoggingService logger) throws Exception {
        String query = request.getQueryString();
        // The query is URL-decoded as UTF-8 before it is compared, so encoded slashes in import
        // locations match the prefixes.
        String decoded = (query == null) ? null : URLDecoder.decode(query, StandardCharsets.UTF_8.name());
        String wsdl = (receiver instanceof BaseSOAPMessageReceiver) ?
            ((BaseSOAPMessageReceiver) receiver).getSOAPBindingWSDL() : null;

        byte[] content = null;
        // The prefix check is case-sensitive, while the plain WSDL query is trimmed and compared
        // ignoring case, so "wsdl" and "WSDL" both return the WSDL.
        if (decoded != null && (decoded.startsWith(WSDL_IMPORT_PREFIX) || decoded.startsWith(SCHEMA_IMPORT_PREFIX))) {
            String location = decoded.substring(decoded.indexOf('/') + 1);
            File file = (wsdl == null || wsdl.isEmpty()) ? null :
                findImportedDocument(request, endpointCtx, receiver, wsdl, location, logger);
            if (file != null) {
                content = Files.readAllBytes(file.toPath());
            }
        } else if (decoded != null && WSDL_QUERY.equalsIgnoreCase(decoded.trim()) && wsdl != null && !wsdl.isEmpty()) {
            File rewritten = getRewrittenWsdl(request, endpointCtx, receiver, wsdl, logger);
            // When the rewrite failed the WSDL text is served unchanged, with its original import
            // locations.
            content = (rewritten != null) ? Files.readAllBytes(rewritten.toPath()) :
                wsdl.getBytes(StandardCharsets.UTF_8);
        }

        // Unknown queries, a receiver without a binding WSDL and an import not found in the cache
        // all end in 404.
        if (content == null) {
            responseWrapper.setStatus(HttpServletResponse.SC_NOT_FOUND);
            respondWithNotFound404(request, responseWrapper);
            return;
        }
        writeXml(responseWrapper, content);
    }

    private static void writeXml(HttpServletResponseWrapper responseWrapper, byte[] content) throws IOException {
        responseWrapper.setStatus(HttpServletResponse.SC_OK);
        responseWrapper.setContentType(XML_UTF8);
        responseWrapper.setContentLength(content.length);
        responseWrapper.getOutputStream().write(content);
    }

    /**
     * Returns the local copy of an imported document, identified by its original location.
     */
    private File findImportedDocument(HttpServletRequest request, CloudAdapterEndpointContext endpointCtx,
                                      SOAPMessageReceiver receiver, String wsdl, String location,
                                      CloudAdapterLoggingService logger) throws Exception {
        // The same lock as getRewrittenWsdl, which this method calls while holding it; Java
        // monitors are reentrant, so that call does not block.
        synchronized (rewriteLock) {
            if (getRewrittenWsdl(request, endpointCtx, receiver, wsdl, logger) == null || rewriter == null) {
                return null;
            }
            String path = null;
            try {
                // Absolute locations are looked up as URLs; a location that is not a valid URL,
                // such as a relative path, is looked up by its text.
                path = rewriter.findInCache(new URL(location));
            } catch (MalformedURLException e) {
                path = rewriter.findInCache(location);
            }
            if (path == null || path.isEmpty()) {
                return null;
            }
            File file = new File(path);
            // Only an existing regular file is served; a cached path whose file is gone gives 404.
            return file.isFile() ? file : null;
        }
    }

    /**
     * Rewrites the binding WSDL and its imports into a private directory once (again when the
     * WSDL changes). Returns null when the documents could not be rewritten; the WSDL is then
     * served as it is.
     */
    private File getRewrittenWsdl(HttpServletRequest request, CloudAdapterEndpointContext endpointCtx,
                                  SOAPMessageReceiver receiver, String wsdl, CloudAdapterLoggingService logger) {
        synchronized (rewriteLock) {
            // The cache is keyed by the whole WSDL text, so any change to it starts a new rewrite
            // into a new directory.
            if (wsdl.equals(rewrittenSource)) {
                return rewrittenWsdl;
            }
            // Recorded before the attempt, so a failed rewrite is not retried and null is returned
            // until the WSDL text changes.
            rewrittenSource = wsdl;
            rewriter = null;
            rewrittenWsdl = null;
            if (endpointCtx.getCloudInvocationContext() == null) {
                return null;
            }
            try {
                Path dir = Files.createTempDirectory("soap-endpoint-wsdl");
                // The temporary directory is registered with the endpoint context.
                endpointCtx.addRewriteUrlDir(dir.toFile());
                File source = new File(dir.toFile(), WSDL_SOURCE_FILE_NAME);
                Files.copy(new ByteArrayInputStream(wsdl.getBytes(StandardCharsets.UTF_8)), source.toPath());

                // The request URL becomes the prefix of the rewritten import locations, so they
                // point back at this endpoint with the ?WSDL/ and ?SCHEMA/ queries.
                String urlPrefix = request.getRequestURL().toString();
                ImportAndIncludeUrlRewriter newRewriter =
                    ImportAndIncludeUrlRewriter.newInstance(dir.toString(), urlPrefix, endpointCtx);
                // Relative imports resolve against the WSDL's real location when one is known,
                // else against the local copy.
                String reference = getWsdlBaseURI(receiver, endpointCtx);
                if (reference == null) {
                    reference = source.toURI().toString();
                }
                newRewriter.rewriteUrls(reference, source.toURI().toString(), WSDL_FILE_NAME);
                File result = new File(dir.toFile(), WSDL_FILE_NAME);
                // The rewrite counts as successful only if the output file was written; otherwise
                // both fields stay null.
                if (result.isFile()) {
                    rewriter = newRewriter;
                    rewrittenWsdl = result;
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.logWarning("[HttpTransportServlet] The imports of the endpoint WSDL could not be rewritten; " +
                                      "the WSDL is served as it is. " + e.getMessage(), e);
                }
            }
            return rewrittenWsdl;
        }
    }

    /**
     * The location the binding WSDL was read from, against which its relative imports resolve.
     */
    private static String getWsdlBaseURI(SOAPMessageReceiver receiver, CloudAdapterEndpointContext endpointCtx) {
        // Order: the receiver's parsed external definition, then its external definition URI, then
        // the integration WSDL of the invocation context.
        if (receiver instanceof BaseSOAPMessageReceiver) {
            BaseSOAPMessageReceiver base = (BaseSOAPMessageReceiver) receiver;
            if (base.getExternalDefinition() != null && base.getExternalDefinition().getDocumentBaseURI() != null) {
                return base.getExternalDefinition().getDocumentBaseURI();
            }
            if (base.getExternalDefinitionUri() != null) {
                return base.getExternalDefinitionUri().toString();
            }
        }
        CloudInvocationContext cic = endpointCtx.getCloudInvocationContext();
        if (cic != null && cic.getIntegrationWSDL() != null) {
            return cic.getIntegrationWSDL().getDocumentBaseURI();
        }
        return null;
    }

    private static void respondWithText(HttpServletResponseWrapper responseWrapper, int status,
                                        String text) throws IOException {
        // Used for 405 and 415 answers: plain UTF-8 text with the given status, written through
        // the wrapper.
        responseWrapper.setStatus(status);
        responseWrapper.setContentType("text/plain");
        responseWrapper.setCharacterEncoding("utf-8");
        responseWrapper.getWriter().write(text);
    }
}
