/*
 * Sends a CloudMessage to a SOAP service through a JAX-WS Dispatch in MESSAGE mode, either as a
 * request-response call or as a one-way call, and turns any reply or fault back into a
 * CloudMessage. initialize must run first: it stores the invocation context, creates the observer
 * list and resolves the endpoint URL. Both call paths then read the WSDL metadata and fetch or
 * build a Service from a static cache keyed by service QName, guarded by a static read/write lock.
 * They then set the address, SOAPAction and HTTP headers on the Dispatch, build a SAAJ message
 * with SOAP headers, notify observers and send it. Replies pass through processResponse, which
 * saves attachments, checks the size, copies headers and notifies observers. Faults and transport
 * errors become RemoteApplicationException.
 */
package oracle.cloud.connector.impl;

import HTTPClient.Cookie;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import oracle.cloud.adapter.common.CommonConstants;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.model.RuntimeIntegrationModel;
import oracle.cloud.adapter.common.model.SourceWSDLMetadata;
import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.EndpointObserver;
import oracle.cloud.connector.api.HeaderAttribute;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.api.PayloadThresholdExceededException;
import oracle.cloud.connector.api.RemoteApplicationAuthenticationException;
import oracle.cloud.connector.api.RemoteApplicationException;
import oracle.cloud.connector.api.Session;
import oracle.cloud.connector.api.TokenGenerationException;
import oracle.cloud.connector.impl.soap.SOAPAttachmentUtil;
import oracle.cloud.connector.impl.soap.SOAPUtil;
import oracle.j2ee.ws.common.jaxws.ServiceDelegateImpl;
import oracle.tip.adapter.api.DiagnosticContext;
import oracle.tip.adapter.fw.MeteringUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;
import oracle.webservices.ClientFactory;
import oracle.webservices.ImplType;
import oracle.webservices.WsMetaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPEndpoint implements Endpoint {

  /**
   * Lifecycle events that notifyObservers maps onto the three EndpointObserver callbacks.
   */
  enum STATE {SENDING,SUCCESS_RECEIVED,FAULT_RECEIVED};
  /**
   * Set by initializeSOAPEndpoint. It is the default address for new service ports, the base for
   * proxy lookup and the target named in SOAP fault messages.
   */
  URL url = null;
  
  /**
   * Remembers the session URL after findOrCreateService has rebuilt the shared service for it, so
   * later calls on this instance skip the rebuild; getCurrentSessionURLString clears it whenever
   * there is no valid session.
   */
  private volatile String cachedSessionUrl = null;
  /**
   * Updated by invoke from the "inboundAsyncEnabled" operation property; when true,
   * getEndpointWSDLMetadata accepts a definition without services and may build metadata from the
   * port type alone.
   */
  boolean isCallbackInvoke = false;

  /**
   * Shared by every SOAPEndpoint instance: one Service per service QName, to which ports are added
   * over time; changes to it go through the static readWriteLock.
   */
  private static volatile ConcurrentHashMap<QName, Service> serviceCache = new ConcurrentHashMap<QName, Service>();

  /**
   * Created lazily by createSOAPMessage on first use of each SOAP version and then reused by all
   * instances.
   */
  private static MessageFactory soap11MessageFactory;
  private static MessageFactory soap12MessageFactory;
  private static Pattern securityHeaderPattern = Pattern.compile("<wsse[0-9]*[0-9]*:Security(.*?)</wsse[0-9]*[0-9]*:Security>");
  /**
   * DOTALL lets the match span line breaks, and the greedy .* runs from the first Envelope start
   * tag to the last Envelope end tag, so removeRequestPayload cuts the whole serialized envelope
   * out of an error text.
   */
  private static Pattern requestPayloadPattern = Pattern.compile("<.*:Envelope.*</.*:Envelope>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  /**
   * Read once when the class loads; enforceResponseSizeValidation uses it as the limit for
   * responses that carry attachments.
   */
  private static final int MAX_BODY_SIZE_UNSTRUCTURED = CloudAdapterUtil
      .getMaximumBodySizeConfiguredForUnstructuredPayload();
  
  //logger for payload threshold
  private static Logger PAYLOAD_THRESHOLD_LOGGER = Logger.getLogger("oracle.soa.adapter.payload.threshold");

  /**
   * The current invocation context
   */
  CloudInvocationContext context;

  /**
   * Objects to be notified when a state change occurs
   */
  List<EndpointObserver> observers;
  /**
   * Compared case-insensitively both to mask header values in debug logs and to find the header
   * that a collocated invoke overwrites.
   */
  private static final String AUTHORIZATION = "Authorization";
  /**
   * Operation property whose value "oneway" selects processOneWayRequest in invoke.
   */
  private static final String TARGET_INVOCATION_STYLE = "targetInvocationStyle";
  private static final String ONEWAY = "oneway";
  private static final String ASYNCH = "asynch";

  /**
   * All setup happens in initialize, so the url, context and observer list are null until that
   * call.
   */
  public SOAPEndpoint() {
  }

  @Override
  public void initialize(CloudInvocationContext context)
      throws CloudInvocationException {
    // The context is kept for the life of the endpoint; almost every other method reads its
    // properties and context objects.
    this.context = context;
    observers = new ArrayList<EndpointObserver>();
    try {
      // A malformed endpoint URL is wrapped so callers only have to handle
      // CloudInvocationException.
      initializeSOAPEndpoint();
    } catch (MalformedURLException e) {
      throw new CloudInvocationException(e);
    }
  }

  private void initializeSOAPEndpoint() throws CloudInvocationException, MalformedURLException
  {

    // The raw URL comes from the context; for a collocated integration it is rewritten before it
    // is parsed.
    String endpointURL = SOAPUtil.getEndpointURL(context);
    
    //collocated setup. the endpointURL has to be updated and then wrapped in java.net.URL
    if(isCollocated())
    {
      CloudAdapterLoggingService logger = context.getLoggingService();
      if(logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
      {
        logger.logDebug("SOAPEndpoint#initializeSOAPEndpoint collocated setup ::: udpating endpoint= [" + endpointURL + "]");
      }
      endpointURL = oracle.tip.adapter.cloud.CloudAdapterUtil.getUpdatedEndpoint(endpointURL, context);
      if(logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
      {
        logger.logDebug("to endpoint= [" + endpointURL + "]");
      }
    }

    // Parsed once here; a session URL chosen per call never replaces this field and is applied to
    // the Dispatch instead.
    url = new URL(endpointURL);
  }

  @Override
  public void destroy() {}

  @Override
  public CloudMessage invoke(CloudMessage message)
      throws CloudInvocationException {

    CloudMessage cloudResponseMessage = null;
    // Operation properties decide both the call style and whether this is a callback invoke.
    Map opProperties = context.getCloudOperationProperties();

    String invocationStyle = null;
    // With no operation properties, invocationStyle stays null and isCallbackInvoke keeps its
    // earlier value.
    if (opProperties != null && opProperties.size() > 0) {
       invocationStyle = (String) opProperties.get(TARGET_INVOCATION_STYLE);
       isCallbackInvoke = Boolean
          .parseBoolean((String) opProperties.get("inboundAsyncEnabled"));
    }

    // Only "oneway", in any letter case, takes the one-way path, which returns null. Any other
    // value, including "asynch" or a missing one, is sent as request-response.
    if (invocationStyle != null && invocationStyle.equalsIgnoreCase(ONEWAY)) {
      processOneWayRequest(message);
    } else {
      cloudResponseMessage = processSOAPRequest(message);
    }
    return cloudResponseMessage;
  }


  private void processOneWayRequest(CloudMessage message)
      throws CloudInvocationException {

    // One-way path: the same setup as processSOAPRequest but without session management and
    // without response handling; tracing of the request happens in finally on both success and
    // failure.
    CloudAdapterLoggingService logger = context.getLoggingService();
    SourceWSDLMetadata swm = getEndpointWSDLMetadata();
    DiagnosticContext diagCtx = null;
    // Both call paths need the target namespace, port and service names from the metadata, so a
    // missing metadata object stops the call.
    if (swm == null) {
      throw new CloudInvocationException("No metadata found for endpoint WSDL. Unable to invoke endpoint.");
    }

    javax.xml.namespace.QName portName =
      new javax.xml.namespace.QName(swm.getWsdlTargetNamespace(), swm.getPortName());
    // valueOf throws IllegalArgumentException if the stored version string matches no enum
    // constant.
    CommonConstants.SOAP_VERSION soapVersion = CommonConstants.SOAP_VERSION.valueOf(swm.getSOAPVersion());
    // SOAP11 selects the SOAP 1.1 HTTP binding ID; every other version gets the SOAP 1.2 HTTP
    // binding ID.
    String soapBinding = soapVersion == CommonConstants.SOAP_VERSION.SOAP11 ?
        "http://schemas.xmlsoap.org/wsdl/soap/http" : "http://www.w3.org/2003/05/soap/bindings/HTTP/";

    // Read before findOrCreateService because that call may rebuild the cached service around this
    // session URL.
    String sessionURL = getCurrentSessionURLString();
    Service serviceClient = findOrCreateService(swm.getServiceName(), soapBinding, portName, sessionURL);
    if (serviceClient == null) {
      throw new CloudInvocationException("No serviceClient found. Unable to invoke endpoint.");
    }

    // MESSAGE mode makes the Dispatch send and receive whole envelopes as SOAPMessage, so this
    // class builds headers and body itself.
    Dispatch<SOAPMessage> dispatch =
      serviceClient.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);
    
    // A shared diagnostic context is reset for this call; without one, diagCtx stays null and
    // tracing in finally does nothing.
    if(context!=null){
      diagCtx = (DiagnosticContext)context.getContextObject("diagnosticContext");
      if(diagCtx!=null){
        diagCtx.setEndpointType("SOAP");
        diagCtx.setErrorOccured(false);
      }
    }
    // The endpoint address is fixed first; configureDispatchRequest later uses the same session
    // URL logic to pick a proxy.
    overrideURLInBindingProvider(message, dispatch, sessionURL);
    configureSOAPAction(dispatch.getRequestContext());
    addHTTPRequestHeaders(dispatch.getRequestContext(), message);

    // The SAAJ message is built before MTOM is enabled because enabledMtomOnBinding receives the
    // built message.
    SOAPMessage requestMessage = createSOAPMessage(message, soapVersion);
    SOAPAttachmentUtil.enabledMtomOnBinding(context, dispatch, requestMessage);

    // Observers hear about the request before sending, so they see it even when the send fails.
    notifyObservers(STATE.SENDING, message);

    long execStartTime = System.currentTimeMillis();
    try {
      dispatchMessageOneWay(requestMessage, dispatch);
      if (context.getContextObject("diagnosticContext") != null
              && ((DiagnosticContext)context.getContextObject("diagnosticContext")).canLog()) {
        addDiagnostics(requestMessage, dispatch, swm);
      }
    } catch (Exception wse) {
      // Any failure is wrapped in a RemoteApplicationException carrying an empty XML message, the
      // endpoint-augmented cause and error detail that names the endpoint address.
      addDiagnostics(requestMessage, dispatch, swm);

      Exception wse1 = appendEndpointInfoToException(logger,dispatch,wse);

      CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
      RemoteApplicationException rae = new RemoteApplicationException(emptyMsg, wse1, false);
      CloudAdapterUtil.setErrorDetailForException(rae,CloudAdapterErrorCode.ERR_WS_EXCEPTION,
        (String)dispatch.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY),"SOAPEndpoint",
        "processOneWayRequest");
      throw rae;
    } finally {
      // The elapsed time covers only dispatchMessageOneWay and the diagnostics step.
      writeQutboundMessageToStream(diagCtx, requestMessage, message, logger, dispatch, true,
          System.currentTimeMillis() - execStartTime);
      // Runs even after a failure, so a status code that reached the response context is still
      // recorded on the request message.
      addResponseCode(message, dispatch);
    }
  }


  /**
   * Process a SOAP response message into a CloudMessage
   * @param soapResponseMessage SOAP message
   * @return CloudMessage built from the SOAP response
   */
  public CloudMessage processResponse(SOAPMessage soapResponseMessage)
      throws CloudInvocationException {

    CloudMessage message = null;
    Map<String, Attachment> attachmentMap = null;
    try {
      // Attachments are handled first: the size check adds their bytes, and saving them may
      // rewrite XOP includes in the body before the body is read.
      attachmentMap = prepareAttachmentMap(soapResponseMessage);

      long responseSize = calculateSOAPMessageResponseSize(soapResponseMessage, attachmentMap);
      boolean hasAttachments = attachmentMap != null && !attachmentMap.isEmpty();

      // The size is checked before any conversion, so an enforced limit rejects the reply early; a
      // size of 0 means it was not measured and the check is skipped.
      enforceResponseSizeValidation(responseSize, hasAttachments);
      SOAPBody soapBody = soapResponseMessage.getSOAPBody();

      // A fault in the body selects the fault callback for observers; the body element is
      // converted the same way in both cases.
      STATE state = soapBody.hasFault() ? STATE.FAULT_RECEIVED : STATE.SUCCESS_RECEIVED;

      CloudMessageFactory factory = CloudMessageFactory.newInstance();
      Node bodyNode = getFirstBodyElement(soapBody);
      // An empty body (no element child) becomes an empty XML message only when the context allows
      // it.
      boolean allowEmptyResponseDocument = (bodyNode == null) && allowEmptySOAPBody();
      if(!hasAttachments) {
        message = allowEmptyResponseDocument ? factory.createCloudMessage(MessageType.XML) :
            factory.createCloudMessage(bodyNode);
      }
      else {
        message = allowEmptyResponseDocument ? factory.createCloudMessage(MessageType.XML, attachmentMap) :
            factory.createCloudMessage(bodyNode, attachmentMap);

      }

      // SOAP header blocks from the reply become MessageHeaders on the CloudMessage.
      SOAPHeader soapHeader = soapResponseMessage.getSOAPHeader();
      if (soapHeader != null) {
        List<MessageHeader> headers = SOAPHeaderBuilder.buildFromSOAPHeader(soapHeader);
        if (headers.size() > 0) {
          message.addAllHeaders(headers);
        }
      }

      // Size properties are set before observers run, so observers can read them.
      addResponseSizeToCloudMessage(message, responseSize);
      notifyObservers(state, message);
    } catch (SOAPException e) {
      // Attachments stored by prepareAttachmentMap are cleared when conversion fails, so a failed
      // reply leaves none behind.
      this.deleteAttachments(attachmentMap);
      throw new CloudInvocationException(ErrorDetail.create(CloudAdapterErrorCode.ERR_SOAP_EXCEPTION, e));
    } catch (CloudInvocationException cie) {
      this.deleteAttachments(attachmentMap);
      throw cie;
    }
    return message;
  }

  /**
   * Stores the HTTP status as text under "__message_response_status"; for example Integer 500
   * becomes "500". It is skipped when the message is null or the status is missing or not an
   * Integer.
   */
  private void addResponseCode(CloudMessage message, Dispatch<SOAPMessage> dispatcher) {
    Object statusCode = getResponseStatusCode(dispatcher);
    if(message != null && statusCode != null && statusCode instanceof Integer)
    {
      Map<String,String> properties = message.getMessageProperties();
      if(properties == null)
      {
        properties = new HashMap<String,String>();
        message.setProperties(properties);
      }
      properties.put("__message_response_status",Integer.toString((Integer)statusCode));
    }
  }

  /**
   * Returns null when there is no dispatcher or no response context, as after a failed connection.
   */
  private Object getResponseStatusCode(Dispatch<SOAPMessage> dispatcher) {
    Object statusCode = null;
    Map<String,Object> responseContext = null;
    if((dispatcher != null) && (responseContext = dispatcher.getResponseContext()) != null)
    {
      statusCode = responseContext.get(MessageContext.HTTP_RESPONSE_CODE);
    }
    return statusCode;
  }

  /**
   * Validates response size if it has exceeded the max limit
   *
   * @param responseSize response size in bytes
   * @param hasAttachments if it has attachments
   * @throws CloudInvocationException
   */
  private void enforceResponseSizeValidation(long responseSize, boolean hasAttachments) throws CloudInvocationException {
    // A missing property parses as false, so an oversized reply is then only logged as a warning.
    boolean enforceRestriction = Boolean.parseBoolean((String) context.getCloudOperationProperties().get("enforceResponseSizeRestriction"));
    if (responseSize > 0) {
      int thresholdSize = 0;
      ErrorCode caError = null;
      // Replies with attachments use the unstructured limit; plain replies use the structured
      // limit.
      if (hasAttachments) {
        thresholdSize = MAX_BODY_SIZE_UNSTRUCTURED;
        caError = CloudAdapterErrorCode.ERR_INCOMING_RESPONSE_ATTACHMENT_SIZE_EXCEEDS_MSG;
      } else {
        thresholdSize = CloudAdapterUtil.getMaximumBodySizeConfiguredForStructuredPayload();
        // The feature flag only changes which error code and message are reported; the threshold
        // value is the same in both branches.
        if(! CommonUtils.isOnPremContext() && CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.boost-structured-payload-threshold"))
        {
          PAYLOAD_THRESHOLD_LOGGER.log(Level.INFO, "[Payload Threshold] Customer POD is configured with increased value");
          caError = CloudAdapterErrorCode.ERR_INCOMING_RESPONSE_SIZE_EXCEEDS_MSG_20MB;
        }else {
          PAYLOAD_THRESHOLD_LOGGER.log(Level.FINEST, "[Payload Threshold] Customer POD is configured with default value");
          caError = CloudAdapterErrorCode.ERR_INCOMING_RESPONSE_SIZE_EXCEEDS_MSG;
        }
      }

      // For example, with a limit of 1000 bytes, a 1500-byte reply throws when enforcement is on
      // and only logs a warning when it is off; a 900-byte reply passes silently.
      if (responseSize > thresholdSize) {
        if (enforceRestriction) {
          Exception e = new PayloadThresholdExceededException("content received of length " + responseSize +
              " bytes exceeds the maximum allowed threshold of " + thresholdSize + " bytes");
          
          String errorMessage = CloudAdapterErrorCode.getLocalizedMessage(
              CloudAdapterErrorCode.ERR_RESPONSE_REJECTED_MSG.getResourceBundle(), 
              CloudAdapterErrorCode.ERR_RESPONSE_REJECTED_MSG.getMessageId());
          
          String actionMessage = CloudAdapterErrorCode.getLocalizedMessage(
              caError.getResourceBundle(), caError.getMessageId(), 
              new String[] {e.getMessage()});
          
          // Adds localized reason and action text to the exception; when the result is not already
          // a CloudInvocationException, it is attached as the cause of a new one.
          e = CloudAdapterUtil.modifyErrorMessageToAddActions
              (e, errorMessage, actionMessage, caError.getErrorCode());
          if (e instanceof CloudInvocationException)
            throw (CloudInvocationException) e;
          else {
            CloudInvocationException cie = new CloudInvocationException("PayloadThresholdExceededException ");
            cie.initCause(e);
            throw cie;
          }

        } else {
          CloudAdapterLoggingService logger = context.getLoggingService();
          if(logger != null && logger.isLevel(CloudAdapterLoggingService.Level.WARNING)) {
            
              logger.logWarning("content received of length " + responseSize +
                  " bytes exceeds the maximum allowed threshold of " + thresholdSize +
                  " bytes. The invoke needs to be remodelled to use attachments");
            
          }
        }
      }
    }
  }

  /**
   * A size of 0, meaning not measured, adds nothing. Otherwise on-prem records
   * "tracking.nativeMessageSize", the cloud case reports metering, and both set "_responseLength",
   * which writeQutboundMessageToStream reads back.
   */
  private void addResponseSizeToCloudMessage(CloudMessage message, long responseSize) {
    if (responseSize > 0) {
      boolean isOnPremContext = CommonUtils.isOnPremContext();
      
      Map<String, String> properties = message.getMessageProperties();
      if (properties == null)
        properties = new HashMap<String, String>();

      //If on prem, add for metering
      //If cloud, record the payload length
      if (isOnPremContext) {
        properties.put("tracking.nativeMessageSize", String.valueOf(responseSize));
      } else {
        this.recordPayloadLength(message, responseSize);
      }
      properties.put("_responseLength", String.valueOf(responseSize));
      message.setProperties(properties);
    }
  }

  /**
   * Metering failures are logged and swallowed, so they never fail the invoke.
   */
  private void recordPayloadLength(CloudMessage cloudMessage, long responseSize) {
    try {
      Map<String, String> dimensions = CloudAdapterUtil.getDimensions(context);
      MeteringUtil.setMessageSizeForInvoke(responseSize, (String) context.getContextObject("endpointURL"), dimensions);
    } catch (Exception e) {
      CloudAdapterLoggingService logger = context.getLoggingService();
      if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
        logger.logDebug("Exeption while calling MeteringUtil : " + e.getMessage());

      CommonUtils.logExceptionStack(Level.FINE, e);
    }
  }

  /**
   * Calculates Response size
   *
   * @param soapResponseMessage SOAP response message
   * @param attachmentMap attachments of the response, may be null
   * @return response size in bytes
   */
  private long calculateSOAPMessageResponseSize(SOAPMessage soapResponseMessage, Map<String, Attachment> attachmentMap) {
    // The size is measured only in a runtime-only context without URL optimization; in every other
    // case it returns 0, which turns off size validation and size properties downstream.
    String runtimeOnlyContext = (String)context.getContextObject("isRuntimeOnlyContext");
    boolean isRuntimeOnlyContext = runtimeOnlyContext != null && Boolean.parseBoolean(runtimeOnlyContext);
    Object urlOptimized = context.getContextObject("isURLOptimizationEnabled");
    boolean isUrlOptimized = urlOptimized != null && (Boolean) urlOptimized;
    long responseMessageSize = 0;

    if(isRuntimeOnlyContext && !isUrlOptimized) {
      CloudAdapterLoggingService logger = context.getLoggingService();
      if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
        logger.logDebug("Response size calculation starts at " + System.currentTimeMillis());
      }

      ByteArrayOutputStream outputStream = null;
      try {
        outputStream = new ByteArrayOutputStream();
        // The serialized byte count of the message is the base size; attachment sizes are then
        // added on top.
        soapResponseMessage.writeTo(outputStream);
        responseMessageSize = outputStream.size();
        if (attachmentMap != null && !attachmentMap.isEmpty()) {
          long totalAttachmentsSize = 0;
          for (Attachment attachment : attachmentMap.values()) {
            if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
              logger.logDebug("Attachment size calculation for  " + attachment.getAttachmentKey());
            }
            //Try to get the size from attachmentPart
            int currentAttachmentSize = attachment.getSize();
            if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
              logger.logDebug("Fetching Attachment size from attachmentPart "+ attachment.getAttachmentKey() + " is "+ currentAttachmentSize);
            }
            if(currentAttachmentSize < 0) {
              // Try to get the attachmentSize property
              String atSize = attachment.getProperty("attachmentSize");
              if (atSize != null && !atSize.isEmpty()) {
                try {
                  currentAttachmentSize = Integer.parseInt(atSize);
                } catch (Exception e) {
                  if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                    logger.logDebug("Attachment size for " + attachment.getAttachmentKey() + " with derived property value is " +atSize+ " failed to parse with error: " + e.getMessage());
                  }
                }
              }

              if(currentAttachmentSize < 0) {
                //Try to get the bytes of attachment and get length
                attachment.getAsByteArray();
                currentAttachmentSize = attachment.getSize();
              }
            }
            if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
              logger.logDebug("Attachment size for " + attachment.getAttachmentKey() + " is " + currentAttachmentSize);
            }
            // Sizes that are still zero or negative after all fallbacks add nothing.
            if (currentAttachmentSize > 0) {
              totalAttachmentsSize += currentAttachmentSize;
            }
          }
          if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("Total Attachments size calculated is " + totalAttachmentsSize);
          }
          responseMessageSize += totalAttachmentsSize;
        }

      } catch (Exception e) {
        if (logger != null) {
          logger.logError("Response size errored at " + System.currentTimeMillis() + " with message: " + e.getMessage());
          CommonUtils.logExceptionStack(Level.FINE, e);
        }
      } finally {
        try {
          if (outputStream != null) {
            outputStream.close();
          }
        } catch (Exception e) {
          if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("Outputstream close error " + e.getMessage());
          }
        }
      }
      if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
        logger.logDebug("Response size calculation completed at " + System.currentTimeMillis() + " and length is : " + responseMessageSize);
      }
    }
    return responseMessageSize;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Attachment> prepareAttachmentMap(SOAPMessage soapResponseMessage) throws CloudInvocationException {
    // Every attachment part is wrapped, keyed by part name, saved through SOAPAttachmentUtil and,
    // when a response xpath is set, referenced from the body by its attachment key in place of the
    // XOP include.
    SOAPAttachmentUtil.enableResponseAttachmentProcessing(context);
    // ConcurrentHashMap rejects null keys, so an attachment still lacking a part name after
    // populateHeaders fails and is wrapped below.
    Map<String, Attachment> attachmentMap = new ConcurrentHashMap<String, Attachment>();
    Iterator iter = soapResponseMessage.getAttachments();
    if (iter != null) {
      while (iter.hasNext()) {
        try {
          AttachmentPart soapAttachment = (AttachmentPart) iter.next();
          Attachment attachment = AttachmentFactory.createAttachment(soapAttachment);
          if (attachment.getPartName() == null) {
            SOAPAttachmentUtil.populateHeaders(attachment, soapResponseMessage);
          }
          attachmentMap.put(attachment.getPartName(), attachment);
          SOAPAttachmentUtil.saveAttachment(attachment, context);
          String attachmentKey = attachment.getAttachmentKey();
          String mtomRespath =
            (String) context.getCloudOperationProperties().get("attachmentXpathInfoForResponse");
          if(!CommonUtils.isNull(mtomRespath))
            SOAPAttachmentUtil.replaceXopWithAttachmentKey(getFirstBodyElement(soapResponseMessage.getSOAPBody()),
                                                           attachmentKey, mtomRespath);
        } catch (Exception e) {
          // Any failure on any attachment aborts the whole response with a
          // CloudInvocationException.
          throw new CloudInvocationException(e);
        }
      }
    }
    // An empty result is returned as null, which callers treat as "no attachments".
    if(attachmentMap.size() == 0)
      return null;
    return attachmentMap;
  }
  
  /**
   * Passes each map key, which is the part name, to clearAttachment.
   */
  private void deleteAttachments(Map<String, Attachment> attachmentMap) {
    if (attachmentMap != null && !attachmentMap.isEmpty()) {
      for (String attachmentKey : attachmentMap.keySet()) {
        SOAPAttachmentUtil.clearAttachment(attachmentKey);
      }
    }
  }

  /**
   * Skips whitespace text and comment nodes and returns the first element child, or null for a
   * body with no element.
   */
  private Node getFirstBodyElement(SOAPBody body) {
    NodeList nl = body.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n instanceof Element)
        return n;
    }
    return null;
  }

  /**
   * The "operationPath" operation property is the SOAPAction; when it is absent, no SOAPAction
   * properties are set.
   */
  private void configureSOAPAction(Map<String, Object> requestContext) {
    String operationPath =
      (String) context.getCloudOperationProperties().get("operationPath");
    if (operationPath != null) {
      requestContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
      requestContext.put(BindingProvider.SOAPACTION_URI_PROPERTY, operationPath);
    }
  }

  /**
   * Invoke the message dispatch
   * @param message message to send over as part of the invoke
   * @param dispatcher dispatch object used to invoke the operation on the RA
   * @return Response from the RA
   * @throws CloudInvocationException
   */
  protected SOAPMessage dispatchMessage(SOAPMessage message, Dispatch<SOAPMessage> dispatcher)
      throws SOAPFaultException, CloudInvocationException , SOAPException {
    // Both dispatch paths run configureDispatchRequest just before sending, so the request context
    // holds TLS, proxy and timeout settings.
    configureDispatchRequest(dispatcher);
    return dispatcher.invoke(message);
  }

  /**
   * Adds truststore settings, an optional TLS protocol, keystore settings for two-way SSL, proxy
   * host and port, fixed timeouts and an MTOM chunk size to the request context, then dumps the
   * context at DEBUG level.
   */
  protected void configureDispatchRequest(Dispatch<SOAPMessage> dispatcher) {
    Map<String, Object> requestContext = dispatcher.getRequestContext();
    if (RuntimeEnvironment.SSL_TRUSTSTORE_PWD != null)
      requestContext.put("javax.net.ssl.trustStorePassword",
                                    RuntimeEnvironment.SSL_TRUSTSTORE_PWD);
    if (RuntimeEnvironment.SSL_TRUSTSTORE != null)
      requestContext.put("javax.net.ssl.trustStore", RuntimeEnvironment.SSL_TRUSTSTORE);
    if (RuntimeEnvironment.SSL_TRUSTSTORE_TYPE != null)
      requestContext.put("javax.net.ssl.trustStoreType",
                                    RuntimeEnvironment.SSL_TRUSTSTORE_TYPE);
    
    Map opProperties = context.getCloudConnectionProperties();
    
    if (opProperties != null && !opProperties.isEmpty()) {
      // The connection's "tlsVersion" is applied only while the default-TLS feature flag is off.
      if(!CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.enable.default.tls")) {
        String sslProtocolVersion = (String) opProperties.get("tlsVersion");
        if ((sslProtocolVersion != null) && !sslProtocolVersion.equals("")){
          requestContext.put("HTTPClient.ssl.contextAlgorithm", sslProtocolVersion);
        }
      }
      String enableTwoWaySSL = (String) opProperties.get("enableTwoWaySSL");
      if ((enableTwoWaySSL != null)
          && Boolean.parseBoolean(enableTwoWaySSL)) {
        if (RuntimeEnvironment.SSL_KEYSTORE != null)
          requestContext.put("javax.net.ssl.keyStore",
                                        RuntimeEnvironment.SSL_KEYSTORE);
        if (RuntimeEnvironment.SSL_KEYSTORE_TYPE != null)
          requestContext.put("javax.net.ssl.keyStoreType",
                                        RuntimeEnvironment.SSL_KEYSTORE_TYPE);
        if (RuntimeEnvironment.SSL_KEYSTORE_PWD != null){
          requestContext.put("javax.net.ssl.keyStorePassword",
                                        RuntimeEnvironment.SSL_KEYSTORE_PWD);
        }

        // Set whenever two-way SSL is on, even if the alias property is missing and the value is
        // null.
        requestContext.put("HTTPClient.ssl.identityAlias",
                                      opProperties.get("sslCertificateAlias"));
      }
    }
    if (CloudAdapterUtil.requiresProxy()) {
      String invokeURL = url.toExternalForm();

      // A session URL that differs from the configured URL decides the proxy, since that is where
      // the call actually goes.
      if ((cachedSessionUrl != null) && (!cachedSessionUrl.equals(invokeURL)))
        invokeURL = cachedSessionUrl;

      String proxyHost = CloudAdapterUtil.getProxyHostForURL(invokeURL);

      if (proxyHost != null) {
        requestContext.put("oracle.webservices.proxyHost", proxyHost);
        String proxyPort = CloudAdapterUtil.getProxyPortForURL(invokeURL);

        if (proxyPort == null)
          proxyPort = invokeURL.startsWith("https") ? "443" : "80";

        requestContext.put("oracle.webservices.proxyPort",
                                      proxyPort);
      }
    }
    // Both timeouts are 300000 ms, that is 300 seconds.
    requestContext.put("oracle.webservices.httpConnTimeout", new Integer(300000));
    requestContext.put("oracle.webservices.httpReadTimeout", new Integer(300000));

    String mtomReqEnabled =
      (String) context.getCloudOperationProperties().get("attachmentXpathInfo");
    // Streaming chunk size 8192 is set only when the request carries MTOM attachment xpath info.
    if (mtomReqEnabled != null && mtomReqEnabled.length() > 0)
      requestContext.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size",
                                    new Integer(8192));

    CloudAdapterLoggingService logger = context.getLoggingService();

    // Any key containing "password" in any case is logged as "****", and request headers go
    // through logHttpHeaders, which masks Authorization.
    if(logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
      for (String next : requestContext.keySet()) {
        // HTTP request headers are logged with credentials masked
        if (MessageContext.HTTP_REQUEST_HEADERS.equals(next)) {
          logHttpHeaders(requestContext, logger);
          continue;
        }
        // keystore and truststore passwords are not written to the log
        Object value = next.toLowerCase().contains("password") ? "****" : requestContext.get(next);
        logger.logDebug(next + "," + value);
      }
    }
  }

  /**
   * Invoke a message dispatch as a oneway call
   * @param message message to send over as part of the invoke
   * @param dispatcher dispatch object used to invoke the operation on the RA
   * @throws WebServiceException
   */
  protected void dispatchMessageOneWay(SOAPMessage message, Dispatch<SOAPMessage> dispatcher)
      throws WebServiceException {
    // Same setup as dispatchMessage, but invokeOneWay returns nothing, so no response is
    // processed.
    configureDispatchRequest(dispatcher);
    dispatcher.invokeOneWay(message);
  }


  /**
   * Retrieve the service endpoint metadata used for endpoint operation
   * @return the endpoint metadata, or null if none is available
   * @throws CloudInvocationException
   */
  public SourceWSDLMetadata getEndpointWSDLMetadata() throws CloudInvocationException {
    // Metadata comes from the WSDL definition in the context when present, otherwise from the
    // runtime integration model; it returns null when neither exists.
    SourceWSDLMetadata swm = null;
    Definition def = SOAPUtil.getTargetDefinition(context);
    if (def != null) {

      // A definition without services fails, except for callback invokes, which may rely on a port
      // type alone.
      if (!isCallbackInvoke
          && (def.getServices() == null || def.getServices().isEmpty())) {
        throw new CloudInvocationException(new ErrorDetail(CloudAdapterErrorCode
            .getLocalizedMessage(
              CloudAdapterErrorCode.ERR_EMPTY_DEFINITION.getResourceBundle(),
              CloudAdapterErrorCode.ERR_EMPTY_DEFINITION.getMessageId()),
                                                           CloudAdapterErrorCode.ERR_EMPTY_DEFINITION
                                                                                .getErrorCode()));
      }

      String serviceName =
        (String) context.getCloudConnectionProperties().get("targetService");
      String portName =
        (String) context.getCloudConnectionProperties().get("targetPort");
      // Connection properties take priority; operation properties are used only when both service
      // and port are missing there.
      if (serviceName == null && portName == null) {
        serviceName =
          (String) context.getCloudOperationProperties().get("targetService");
        portName =
          (String) context.getCloudOperationProperties().get("targetPort");
      }

      // A callback invoke with no service or port builds its metadata from the port type, as
      // createEndpointMetadataFromDefinition shows.
      if (isCallbackInvoke && serviceName == null && portName == null) {
        String portTypeName =
          (String) context.getCloudOperationProperties().get("targetPortType");
        swm = createEndpointMetadataFromDefinition(def, portTypeName);
      } else {
        swm = CommonUtils.createEndpointMetadataFromDefinition(def, serviceName, portName);
      }
    }else {
      RuntimeIntegrationModel rim = context.getRuntimeIntegrationModel();
      if (rim != null)
         swm = rim.getSourceWSDLMetadata();
    }
    return swm;
  }

  public static SourceWSDLMetadata createEndpointMetadataFromDefinition(Definition def,
                                                                        String portTypeName) {
    // Names are derived from the port type: for port type "Order", the port is "OrderPort", the
    // service is "OrderService", both in the definition's target namespace, and SOAP 1.1 is
    // assumed.
    SourceWSDLMetadata swm = new SourceWSDLMetadata();
    swm.setSOAPVersion(CommonConstants.SOAP_VERSION.SOAP11.toString());

    swm.setWsdlTargetNamespace(def.getTargetNamespace());
    swm.setPortName(portTypeName.concat("Port"));
    swm.setWsdlPortType(new QName(def.getTargetNamespace(), portTypeName));
    swm.setEndpointURL("https://dummyhost.example:10614/dummy/dummyservice?WSDL");
    swm.setServiceName(new QName(def.getTargetNamespace(), portTypeName.concat("Service")));
    return swm;
  }
  
  /**
   * Process a SOAP Request message into a CloudMessage
   */
  private CloudMessage processSOAPRequest(CloudMessage message)
  throws CloudInvocationException {

    // Request-response path. It differs from the one-way path by enabling session management,
    // processing the reply, merging cookies and copying response headers onto the returned
    // message.
    CloudAdapterLoggingService logger = context.getLoggingService();

    DiagnosticContext ctx = null;
    long execStartTime = 0;
    long execTime = 0;
    boolean isRequestLogged = false;
    if (context.getContextObject("diagnosticContext") != null) {
     ctx = (DiagnosticContext) context.getContextObject("diagnosticContext");
     ctx.setEndpointType("SOAP");
     ctx.setErrorOccured(false);
    } else {
       // Without a shared diagnostic context a local outbound one is made, so the tracing and
       // diagnostics calls below always have an object.
       ctx = new DiagnosticContext(DiagnosticContext.DIRECTION.OUTBOUND);
       ctx.setEndpointType("SOAP");
    }


    SourceWSDLMetadata swm = getEndpointWSDLMetadata();
    if (swm == null) {
      throw new CloudInvocationException("No metadata found for endpoint WSDL. Unable to invoke endpoint.");
    }

    javax.xml.namespace.QName portName =
      new javax.xml.namespace.QName(swm.getWsdlTargetNamespace(), swm.getPortName());
    CommonConstants.SOAP_VERSION soapVersion = CommonConstants.SOAP_VERSION.valueOf(swm.getSOAPVersion());
    String soapBinding = soapVersion == CommonConstants.SOAP_VERSION.SOAP11 ?
        "http://schemas.xmlsoap.org/wsdl/soap/http" : "http://www.w3.org/2003/05/soap/bindings/HTTP/";

    String sessionURL = getCurrentSessionURLString();
    Service serviceClient = findOrCreateService(swm.getServiceName(), soapBinding, portName, sessionURL);
    if (serviceClient == null) {
      throw new CloudInvocationException("No serviceClient found. Unable to invoke endpoint.");
    }

    Dispatch<SOAPMessage> dispatch =
      serviceClient.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);

    overrideURLInBindingProvider(message, dispatch, sessionURL);
    configureSOAPAction(dispatch.getRequestContext());
    // Session maintenance is set only on this path; the one-way path leaves it unset.
    configureSessionManagement(dispatch.getRequestContext());

    addHTTPRequestHeaders(dispatch.getRequestContext(), message);

    SOAPMessage requestMessage = createSOAPMessage(message, soapVersion);
    SOAPAttachmentUtil.enabledMtomOnBinding(context, dispatch, requestMessage);

    notifyObservers(STATE.SENDING,message);
    CloudMessage cloudResponseMessage = null;


    try {
      execStartTime = System.currentTimeMillis();
      SOAPMessage soapResponseMessage = dispatchMessage(requestMessage,dispatch);
      // execTime covers only the dispatch; it is passed as the response trace's execution time.
      execTime = System.currentTimeMillis() - execStartTime;

      // A null reply becomes a CloudInvocationException naming the status and content type, for
      // example "Unable to parse the soap response with status 200 content-type text/html and soap
      // message version SOAP11"; the generic catch below then wraps it.
      if(soapResponseMessage == null) {

        Object statusCode = getResponseStatusCode(dispatch);
        String contentType = null;
        List<String> contentTypeList = getResponseHeader(dispatch.getResponseContext(), "Content-Type");
        if(contentTypeList != null && !contentTypeList.isEmpty())
          contentType = contentTypeList.get(0);

        String errorMessage = "Unable to parse the soap response with";
        if(statusCode != null)
          errorMessage = errorMessage.concat(" status " + statusCode);
        errorMessage = errorMessage.concat(" content-type " + contentType + " and soap message version " + soapVersion);
        throw new CloudInvocationException(errorMessage);
      }
      cloudResponseMessage = processResponse(soapResponseMessage);
      // A Dispatch that sent nothing (loopback) has no response context.
      Map<String, Object> responseContext = dispatch.getResponseContext() != null ?
          dispatch.getResponseContext() : new HashMap<String, Object>();
      // Cookies are merged into Set-Cookie before headers are copied, so the returned message
      // carries the merged list.
      parseSessionManagement(responseContext);
      readHTTPResponseHeaders(responseContext, cloudResponseMessage);
      // The request is traced before the response, and isRequestLogged is set between them so the
      // catch blocks do not trace the request twice.
      writeQutboundMessageToStream(ctx, requestMessage, message, logger, dispatch, true, 0);
      isRequestLogged = true;
      writeQutboundMessageToStream(ctx, soapResponseMessage, cloudResponseMessage, logger, dispatch, false, execTime);
      // The native response payload is stored only when the diagnostic context allows logging, and
      // serializing failures are only logged.
      if (ctx != null && ctx.canLog()) {
        addDiagnostics(requestMessage, dispatch, swm);
        try {
          ctx.setNativeResponsePayload(CloudAdapterUtil.printXML(CloudAdapterUtil.convertSOAPMessageToDocument(soapResponseMessage)));
        } catch (Exception e) {
          logger.logError(e.getLocalizedMessage());
          logger.logWarning(null, e);
        }
      }
    }catch (SOAPFaultException sfe) {
      addDiagnostics(requestMessage, dispatch, swm);
      SOAPFault sf = sfe.getFault();

      if (!isRequestLogged) {
        writeQutboundMessageToStream(ctx, requestMessage, message, logger, dispatch, true, 0);
      }
      String expMsg = createSOAPExceptionMessage(sf, soapVersion);

      CloudMessage faultCloudMsg = createDetailBasedFault(sf);
      try {
        SOAPMessage soapFaultMsg = CloudAdapterUtil.createSOAPMessage(faultCloudMsg);

        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
          logger.logDebug("Fault Response size calculation starts at " + System.currentTimeMillis());
        }

        // The fault message is rebuilt from its detail and measured, so an enforced size limit
        // applies to faults as well.
        long responseSize = calculateSOAPMessageResponseSize(soapFaultMsg, null);
        enforceResponseSizeValidation(responseSize, false);
        addResponseSizeToCloudMessage(faultCloudMsg, responseSize);
      } catch (Exception e) {
        if (logger != null) {
          logger.logError("Fault Response size errored at " + System.currentTimeMillis() + " with message: " + e.getMessage());
        }
        // A size-limit failure replaces the fault with an exception carrying an empty message and
        // the failure's error code, or "UnexpectedFault" without detail; other errors here are
        // only logged.
        if (e instanceof CloudInvocationException) {
          CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
          RemoteApplicationException rae = new RemoteApplicationException(emptyMsg, e.getMessage(), e, false);
          ErrorDetail errorDetail = ((CloudInvocationException)e).getErrDetail();
          String errorCode = errorDetail != null ? errorDetail.getErrorCode() : "UnexpectedFault";
          rae.setErrorCode(errorCode);
          throw rae;
        }
      }
      RemoteApplicationException rae = new RemoteApplicationException(faultCloudMsg, expMsg, sfe, false);
      if(rae.getErrDetail() == null)
      {
        CloudAdapterUtil.setErrorDetailForException(rae, CloudAdapterErrorCode.ERR_SOAP_FAULT,
          (String)dispatch.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY),"SOAPEndpoint",
          "processSOAPRequest");
      }
      rae.setErrorCode(sf.getFaultCode());
      if(ctx != null) {
        // The fault text is truncated by DiagnosticContext before it is stored.
        ctx.setObject("SOAPFault", DiagnosticContext.truncatePayload(expMsg));
      }


      throw rae;

    }catch (Exception wse) {



      // Covers transport errors and any exception thrown inside the try, such as a null reply or a
      // rejected size; the status is read first so a 401 can be told apart.
      Object statusCode = getResponseStatusCode(dispatch);
      addDiagnostics(requestMessage, dispatch, swm);

      Exception wse1 = appendEndpointInfoToException(logger, dispatch, wse);

      if (!isRequestLogged) {
        writeQutboundMessageToStream(ctx, requestMessage, message, logger, dispatch, true, 0);
      }
     
      CloudMessage emptyMsg = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
      // HTTP 401 yields the authentication-specific exception; every other failure yields a plain
      // RemoteApplicationException.
      if(isMatchingStatusCode(statusCode,HttpURLConnection.HTTP_UNAUTHORIZED))
        throw new RemoteApplicationAuthenticationException(emptyMsg, wse1);

      throw new RemoteApplicationException(emptyMsg, wse1, false);
    } finally {
      // Runs on success and failure, so the status code is recorded on the request message in both
      // cases.
      addResponseCode(message,dispatch);
    }
    return cloudResponseMessage;
  }

  /**
   * A null status never matches; a non-null status must be an Integer for the cast to work.
   */
  private boolean isMatchingStatusCode(Object statusCode,int matchCode) {
    if(statusCode != null)
    {
      int status = ((Integer)statusCode).intValue();
      return (matchCode == status);
    }
    return false;
  }

  private void writeQutboundMessageToStream(DiagnosticContext diagCtx, SOAPMessage soapMessage,
                                            CloudMessage message, CloudAdapterLoggingService logger,
                                            Dispatch<SOAPMessage> dispatch, boolean isRequest,
                                            long execTime) {
    // Works only when tracing is enabled. A request trace records its payload, attachment
    // metadata, HTTP and MIME headers and content length; a response trace records its payload,
    // headers, "_responseLength" and execTime. Exceptions are logged and never propagated.
    if (diagCtx != null && diagCtx.isTracingEnabled()) {
      try {
        if (isRequest) {
          
          if (soapMessage != null) {
           diagCtx.setRequestPayload(CloudAdapterUtil.printXML(CloudAdapterUtil.convertSOAPMessageToDocument(soapMessage, true), true));
          } else {
            diagCtx.setRequestPayload("");
          }
          diagCtx.setObject("requestAttachmentMetadata",
                            CloudAdapterUtil.getAttachmentsMetaData(soapMessage, message.getAttachments()));
          diagCtx.setObject("requestHeaders",
                            CloudAdapterUtil.getHTTPHeadersAsXmlString((Map<String,List<String>>)dispatch.getRequestContext().get
                              (MessageContext.HTTP_REQUEST_HEADERS),
                              soapMessage.getMimeHeaders()));
          CloudAdapterUtil.writeMessage(CloudAdapterUtil.getContentLengthFromMimeHeaders(soapMessage.getMimeHeaders(),logger), context,
                                        "sent", "Invoke", diagCtx, 0);
        } else {

          if (soapMessage != null) {
            diagCtx.setNativeResponsePayload(CloudAdapterUtil.printXML(CloudAdapterUtil.convertSOAPMessageToDocument(soapMessage, true), true));
          } else {
            diagCtx.setNativeResponsePayload("");
          }
          long respMessagelength = 0;
          // For example, "_responseLength" = "2848" gives 2848; a missing or non-numeric value
          // leaves 0.
          if (message != null && message.getMessageProperties() != null
              && message.getMessageProperties().containsKey("_responseLength")) {
            String contentLength = message.getMessageProperties().get("_responseLength");
            try {
              respMessagelength = Long.parseLong(contentLength);
            } catch (Exception e) {
              //NoOp
            }
          }
          diagCtx.setObject("responseAttachmentMetadata",
                            CloudAdapterUtil.getAttachmentsMetaData(soapMessage, message.getAttachments()));
          diagCtx.setObject("responseHeaders",
                            CloudAdapterUtil.getHTTPHeadersAsXmlString((Map<String,List<String>>)dispatch.getResponseContext().get
                              (MessageContext.HTTP_RESPONSE_HEADERS)));
          CloudAdapterUtil.writeMessage(respMessagelength, context,
                                        "Received", "Invoke", diagCtx, execTime);
        }
      } catch (Exception e) {
        logger.logError(e.getLocalizedMessage());
        logger.logInfo(null, e);
      }

    }
  }

  /**
   * Only the first detail entry becomes the fault message; with no detail an empty XML message is
   * used. If the factory throws, the result is null.
   */
  private CloudMessage createDetailBasedFault(SOAPFault sf) {
    Detail msgDetail = sf.getDetail();
    //common exception handling code
    CloudMessage faultMessage = null;
    try
    {
      if(msgDetail != null)
      {
        Iterator it = msgDetail.getDetailEntries();

        if(it.hasNext())
        {
          DetailEntry entry = (DetailEntry)it.next();
          faultMessage = CloudMessageFactory.newInstance().createCloudMessage(entry);
        }
      }
      if(faultMessage == null)
        faultMessage = CloudMessageFactory.newInstance().createCloudMessage(MessageType.XML);
    }catch(CloudInvocationException e)
    {
      //Ignore
    }
    return faultMessage;
  }

  /**
   * Builds the fault text from the fault code, then the SOAP 1.1 fault string or every SOAP 1.2
   * reason text, then each detail entry serialized as UTF-8. It is wrapped in CDATA after a
   * sentence naming the endpoint URL.
   */
  private String createSOAPExceptionMessage(SOAPFault sf, CommonConstants.SOAP_VERSION soapVersion) {
    try {

      StringBuilder faultMsgStr = new StringBuilder();
      if(sf.getFaultCode() != null)
        faultMsgStr.append("\nFault Code : " + sf.getFaultCode() + "\n");
      if (soapVersion.equals(CommonConstants.SOAP_VERSION.SOAP11)) {
        if (sf.getFaultString() != null)
          faultMsgStr.append("Fault String : " + sf.getFaultString() + "\n");
      } else {
        Iterator it = sf.getFaultReasonTexts();
        if (it.hasNext())
          faultMsgStr.append("Fault Reason : \n");

        while (it.hasNext())
          faultMsgStr.append(it.next() + "\n");
      }
      Detail msgDetail = sf.getDetail();
      //common exception handling code
      if(msgDetail != null)
      {
        Iterator it = msgDetail.getDetailEntries();

        if(it.hasNext())
          faultMsgStr.append("Fault Details : \n");
        while(it.hasNext())
        {
          DetailEntry entry = (DetailEntry)it.next();
          CloudMessage faultMessage = CloudMessageFactory.newInstance().createCloudMessage(entry);
          Document faultDoc = faultMessage.getMessagePayloadAsDocument();
          faultMsgStr.append(CloudAdapterUtil.getDomAsString(faultDoc, "UTF-8", true));
        }
      }
      // Without a URL, the prefix is empty and the text starts directly with the CDATA section or
      // the fallback phrase.
      String invocationTargetMsg = "";
      if (url != null)
        invocationTargetMsg =
            new StringBuilder().append("Received a SOAP fault while invoking endpoint target: ").append(url.toString()).append(". This indicates a processing exception on the service endpoint side. ").append("Please check service side logs to further diagnose the problem").toString();
       
      if (faultMsgStr.toString().length() > 0)
        return invocationTargetMsg + " <![CDATA[ " + faultMsgStr.toString() + " ]]>";

      return invocationTargetMsg + " SOAP Fault returned by application";
    } catch (Exception e) {
        //Ignore
    }
    // Any failure while building the text falls back to this fixed phrase.
    return "SOAP Fault returned by application";
  }



  private String messageDecorator(SOAPFault fault) {

    StringBuilder decoratedMessage = new StringBuilder();
    String heading = fault.getFaultCode() + ": " + fault.getFaultString();

    String cause = fault.getDetail().getTextContent();

    cause = fault.getFaultCode() + ": " + fault.getFaultString();
    String action = fault.getFaultCode() + ": " + fault.getFaultString();

    decoratedMessage.append(heading).append('\n').append(cause).append('\n').append(action).append('\n');
    return decoratedMessage.toString();
  }


  /**
   * Static, so every instance coordinates changes to serviceCache and the port checks on shared
   * Service objects.
   */
  private static ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

  /**
   * Creates a Service from the web services client factory with only a name and no WSDL; callers
   * must add a port before making a Dispatch.
   */
  private Service createServiceClient(QName name) {
    WsMetaFactory wsMetaFactory = WsMetaFactory.newInstance(ImplType.JRF);
    ClientFactory clientFactory = wsMetaFactory.createClientFactory();
    Service serviceClient = clientFactory.create(name); 
    
    return serviceClient;
  }
  
  private Service findOrCreateService(QName serviceName, String soapBinding, QName portName, String sessionURL) 
              {
    // Three cases: no cached service, so create one with a port at url; a cached service missing
    // this port, so add it; or a port present while a session URL is new to this instance, so
    // replace the cached service with one whose port points at the session URL.
    Service serviceClient = serviceCache.get(serviceName);
    if (serviceClient == null) {
      readWriteLock.writeLock().lock();
      try {
        // Re-checks under the write lock because another thread may have created and cached the
        // service between the unlocked get and acquiring the lock. In that case the cached
        // service is used.
        serviceClient = serviceCache.get(serviceName);
        if (serviceClient == null) // Create the service
        {
          serviceClient = createServiceClient(serviceName);
          // New services always take the configured url; overrideURLInBindingProvider later sets
          // any session URL on the Dispatch itself.
          serviceClient.addPort(portName, soapBinding, url.toString());
          serviceCache.put(serviceName, serviceClient);
        }

      } finally {
        readWriteLock.writeLock().unlock();
      }
    } else {
      // The URL in the cached service client could be different from the one we
      // want. In that case, add a new port
      boolean portDefined;
      readWriteLock.readLock().lock();
      try {
        // The read lock only guards the check; adding a port needs the write lock and a second
        // check below.
        portDefined = isPortDefined(portName, serviceClient);
      } finally {
        readWriteLock.readLock().unlock();
      }

      if (!portDefined) {
        readWriteLock.writeLock().lock();
        try {
          // re-check the condition
          boolean portAlreadyDefined = isPortDefined(portName, serviceClient);
          if (!portAlreadyDefined) {
            if (sessionURL == null)
              serviceClient.addPort(portName, soapBinding, url.toString());
            else
              serviceClient.addPort(portName, soapBinding, sessionURL);
          }
        } finally {
          readWriteLock.writeLock().unlock();
        }
      } else if(cachedSessionUrl == null && sessionURL != null) {
        readWriteLock.writeLock().lock();
        try {
          serviceClient = createServiceClient(serviceName);
          serviceCache.put(serviceName, serviceClient);
          {
            serviceClient.addPort(portName, soapBinding, sessionURL);
          }
        } finally {
          readWriteLock.writeLock().unlock();
        }
        cachedSessionUrl = sessionURL;
      } 
    }

    return serviceClient;
  }



  private void overrideURLInBindingProvider(CloudMessage message, Dispatch<SOAPMessage> dispatch,
                                            String sessionURL) {
    // No session URL now or before: the configured url is used. A current session URL wins. A
    // cached session URL without a current one leaves the Dispatch on its port address.
    if (cachedSessionUrl == null && sessionURL == null) {
      String u = url.toString();
      dispatch.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, u);
      setTargetURLOnMessage(message, u);
    } else if(sessionURL != null) {
      dispatch.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, sessionURL);
      setTargetURLOnMessage(message,sessionURL);
    }

  }

  /*
   * set the target service url on cloud message
   */
  private void setTargetURLOnMessage(CloudMessage message, String url) {
    // No-op for a null message or URL; otherwise "_targetService" is written into the message
    // properties, creating the map if missing.
    if (message != null) {
      if (url != null) {
        Map<String, String> properties = message.getMessageProperties();
        if (properties == null) {
          properties = new HashMap<String, String>();
        }
        properties.put("_targetService", url);
        message.setProperties(properties);
      }
    }
  }

  /*
   * Reads the ports of the service delegate reflectively without initializing
   * ports from the WSDL; falls back to Service.getPorts() otherwise.
   */
  private boolean isPortDefined(QName portName, Service serviceClient) 
{
    // Any reflection failure leaves iterator null, and getPorts is used instead. Ports match on
    // QName equality, so namespace and local part must both agree.
    Iterator iterator = null;
    try {
      Field f = serviceClient.getClass().getDeclaredField("delegate");
      f.setAccessible(true);
      Object delegate = f.get(serviceClient);
      if (delegate instanceof ServiceDelegateImpl) {
        iterator = ((ServiceDelegateImpl) delegate).getPortsNoInitPortsFromWSDL();
      }
    } catch (Exception e) {
      // we will ignore any exception and fall-back to regular approach
    }
    if (iterator == null)
      iterator = serviceClient.getPorts();
    while (iterator.hasNext()) {
      QName existingPort = (QName) iterator.next();
      if (existingPort.equals(portName)) {
        return true;
      }
    }
    return false;
  }


  /**
   * A valid session supplies its "endpointURL" property. Otherwise cachedSessionUrl is cleared and
   * the operation's "endpointURL" is used. Session errors leave null, meaning the configured url
   * applies.
   */
  private String getCurrentSessionURLString() {
    String currentSessionUrl = null;
    Session session = context.getSession();
    Map operationProps = context.getCloudOperationProperties();

    try {
      if (session != null && session.isValid()) {
        currentSessionUrl = (String) session.getSessionProperty("endpointURL");
      } else {
        cachedSessionUrl = null;

        if (operationProps != null)
          currentSessionUrl = (String) operationProps.get("endpointURL");
      }
    } catch (CloudInvocationException e) {
      // ignored, no session URL is returned
    }
    return currentSessionUrl;
  }
  
  /**
   * Logging the HTTP Headers
   *
   * @param contextMap
   *                 HTTP Headers
   * @param logger
   *                 CloudAdapterLoggingService object used for logging
   *
   */

  @SuppressWarnings("unchecked")
  protected void logHttpHeaders(Map<String, Object> contextMap,CloudAdapterLoggingService logger) {

    // Each header becomes one debug line with values joined by commas, for example "Accept = a,b".
    // Every Authorization value prints as "****".
    Map<String, List<String>> httpHeaders = (Map)contextMap.get(MessageContext.HTTP_REQUEST_HEADERS);
    if(httpHeaders!=null && httpHeaders.size()>0)
    {
      logger.logDebug("HTTP Headers ------------------");
      for(String key:httpHeaders.keySet())
      {
        List<String> values = httpHeaders.get(key);
        StringBuffer sb = new StringBuffer();
        String delim = " ";

        for(String value:values) {
          sb.append(delim);
          // credentials are not written to the log
          sb.append(AUTHORIZATION.equalsIgnoreCase(key) ? "****" : value);
          delim = ",";
        }
        logger.logDebug(key+" ="+sb.toString());
      }
    }
  }

  /**
   * Puts the protocol headers of the message into the HTTP request headers
   * of the request context.
   */
  @SuppressWarnings("unchecked")
  private void addHTTPRequestHeaders(Map<String, Object> requestContext,
                                     CloudMessage message) throws CloudInvocationException {


    // Extra headers are added to the message first: propagation context, the local-invoke flag,
    // the Authorization override and the child flow header. Then every PROTOCOL-target header is
    // copied into the HTTP header map.
    if(isURLOptimizationEnabled()) { //if url optimization is enabled
      CloudAdapterUtil.addPropagationContextHeader(message, "X-Oracle-IntegrationSuite-Parent-Ctx");
    }

    if(oracle.tip.adapter.cloud.CloudAdapterUtil.isLocalAdapter(context.getCloudConnectionProperties()) &&
        CommonUtils.isFeatureEnabled("oic.cloudadapter.sdk.idcs.optimization")) {
      // this header is added only for a local adapter when the feature is enabled
      addHttpHeaderToCloudMessage("X-Oracle-IntegrationSuite-Local-Activity-Invoke", "true", message);
    }

    overrideAuthorizationHeader(message);

    CloudAdapterUtil.addChildOICFlowHeaderIfRequired(context,message);
    
    List<MessageHeader> requestHeaders = message.getHeaders();
    if(requestHeaders != null && requestHeaders.size() > 0)
    {
      Map<String, List<String>> httpHeaderMap = new HashMap<String, List<String>>();
      for(MessageHeader messageHeader: requestHeaders)
      {
        if(messageHeader.getTarget() == MessageHeader.TARGET.PROTOCOL)
        {
          String name = messageHeader.getHeaderName();
          List<String> mhValues = null;
          if(messageHeader.getValueType() == MessageType.LIST)
            mhValues = (List<String>)messageHeader.getValue();
          else
            mhValues = Collections.singletonList((String)messageHeader.getValue());

          // Duplicate header names collapse: a later header with the same name replaces an earlier
          // one in the map.
          httpHeaderMap.put(name, mhValues);
        }
      }
      // The map replaces any HTTP_REQUEST_HEADERS already in the request context; with no PROTOCOL
      // headers it is not set at all.
      if(httpHeaderMap.size() > 0)
        requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, httpHeaderMap);
    }
  }

  private void overrideAuthorizationHeader(CloudMessage message) throws CloudInvocationException {
    boolean isCollocated = isCollocated();
    CloudAdapterLoggingService logger = context.getLoggingService();
    if(logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
    {
      logger.logDebug("SOAPEndpoint#overrideAuthorizationHeader isCollocated = [" + isCollocated + "]");
    }
    
    //override the authorization if this is a collocated invoke
    if( isCollocated && oracle.tip.adapter.cloud.CloudAdapterUtil.isAuthenticatedUserValid()) {
      String authToken;
      try {
        authToken = oracle.tip.adapter.cloud.CloudAdapterUtil.getIsuiteAuthToken(context);
        if(authToken!=null) {
          boolean isAuthHeaderFound = false;
          List<MessageHeader> requestHeaders = message.getHeaders();
          if (requestHeaders != null && requestHeaders.size() > 0) {
            for (MessageHeader messageHeader : requestHeaders) {
              String name = messageHeader.getHeaderName();
              if (name.equalsIgnoreCase(AUTHORIZATION)) {
                if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG))
                {
                  context.getLoggingService().logDebug("SOAPEndpoint#overrideAuthorizationHeader setting ISuiteMultiTokenAuth token");
                }
                messageHeader.setValue(authToken);
                isAuthHeaderFound = true;
                break;
              }
            }
          }
          
          if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            context.getLoggingService().logDebug("SOAPEndpoint#overrideAuthorizationHeaderc AuthorizationFound : " + isAuthHeaderFound);
          }
          
          if(!isAuthHeaderFound) {
            addHttpHeaderToCloudMessage(AUTHORIZATION, authToken, message);
          }
        }else {
          if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.ERROR)) {
            context.getLoggingService().logError("SOAPEndpoint#overrideAuthorizationHeader JWT Token generated <null>");
          }
        }
      } catch (TokenGenerationException tge) {
        context.getLoggingService().logError("SOAPEndpoint#overrideAuthorizationHeader JWT Token Generation Exception.", tge);
        // Token generation failure stops the invoke before any message is built.
        throw new CloudInvocationException(tge);
      }
    }else if(isCollocated && !oracle.tip.adapter.cloud.CloudAdapterUtil.isAuthenticatedUserValid()
                                       && oracle.tip.adapter.cloud.CloudAdapterUtil.isLocalAdapter(context.getCloudConnectionProperties())) {
      //a collocated invocation of a local adapter requires a valid authenticated user
      context.getLoggingService().logError("No valid user found for collocated invocation. Current user is " 
                                             + oracle.tip.adapter.cloud.CloudAdapterUtil.getAuthenticatedUserName());
      String errorMessage = CloudAdapterErrorCode.getLocalizedMessage(
        CloudAdapterErrorCode.ERR_INVALID_USER_FOR_COLLOCATED_INVOCATION_MSG.getResourceBundle(),
        CloudAdapterErrorCode.ERR_INVALID_USER_FOR_COLLOCATED_INVOCATION_MSG.getMessageId(),  
        new String[]{oracle.tip.adapter.cloud.CloudAdapterUtil.getAuthenticatedUserName()});
      throw new CloudInvocationException(errorMessage);
    }
  }

  private void readHTTPResponseHeaders(Map<String, Object> responseContext,
                                       CloudMessage message) {

    // The "responseHeadersMap" context object names which standard and custom HTTP headers to
    // copy; without it both lists are empty.
    Map<String, List<String>> responseHeaders =
      (Map)responseContext.get(MessageContext.HTTP_RESPONSE_HEADERS);
    Map<String, List> headerListMap = (Map)context.getContextObject("responseHeadersMap");
    List<String[]> standardHeaders = new ArrayList<String[]>();
    List<String[]> customHeaders = new ArrayList<String[]>();
    if (headerListMap != null) {
      standardHeaders = headerListMap.get("HTTPHeaders");
      customHeaders = headerListMap.get("CustomHTTPHeaders");
    }
    CloudAdapterUtil.addResponseHTTPHeadersToCloudMessage(responseHeaders, message, standardHeaders, customHeaders);
  }

  
  /**
   * Expects HTTP_RESPONSE_HEADERS in the context; the lookup uses the exact letter case of
   * headerName.
   */
  private List<String> getResponseHeader(Map<String, Object> responseContext, String headerName) {

    Map<String, List<String>> responseHeaders =
      (Map)responseContext.get(MessageContext.HTTP_RESPONSE_HEADERS);
    List<String> headerValue = responseHeaders.get(headerName);
     return headerValue;
  }
  
  private ReadWriteLock soap11MsgFactoryRWLock = new ReentrantReadWriteLock();
  private ReadWriteLock soap12MsgFactoryRWLock = new ReentrantReadWriteLock();
  
  protected SOAPMessage createSOAPMessage(CloudMessage message,
                                        CommonConstants.SOAP_VERSION version) throws CloudInvocationException  {
    try
    {
      SOAPMessage soapMessage;
      // Any version other than SOAP11 uses the SOAP 1.2 factory.
      if(version == CommonConstants.SOAP_VERSION.SOAP11)
      {
        soap11MsgFactoryRWLock.writeLock().lock();
        if(soap11MessageFactory == null)
         soap11MessageFactory = MessageFactory.newInstance("SOAP 1.1 Protocol");
        soapMessage = soap11MessageFactory.createMessage();
        soap11MsgFactoryRWLock.writeLock().unlock();
      }
      else
      {
        soap12MsgFactoryRWLock.writeLock().lock();
        if(soap12MessageFactory == null)
         soap12MessageFactory = MessageFactory.newInstance("SOAP 1.2 Protocol");
        soapMessage = soap12MessageFactory.createMessage();
        soap12MsgFactoryRWLock.writeLock().unlock();  
      }
      SOAPBody soapBody = soapMessage.getSOAPBody();
      Document doc = message.getMessagePayloadAsDocument();
      // The payload document becomes the body content before the headers are added. saveChanges
      // must come after the headers so the MIME headers reflect the final message, and the MTOM
      // setup then works on the saved message.
      // SAAJ moves the document's root into the body, so a copy keeps the message's payload
      soapBody.addDocument((Document) doc.cloneNode(true));
      processRequestHeaders(soapMessage, message);
      soapMessage.saveChanges();
      SOAPAttachmentUtil.setupMTOMAttachmentInSOAP(context, soapMessage, message);
      return soapMessage;
    }catch(SOAPException e)
    {
     throw new CloudInvocationException(e);
    }
  }


  private void processRequestHeaders(SOAPMessage soapMessage, CloudMessage message) throws CloudInvocationException
  {
    try
    {
      // Only APPLICATION-target headers become SOAP header blocks; PROTOCOL-target headers are
      // sent as HTTP headers by addHTTPRequestHeaders.
      List<MessageHeader> headers = message.getHeaders();
      if(headers != null && headers.size() > 0)
      {
        SOAPHeader soapHeader = soapMessage.getSOAPHeader();
        for(MessageHeader header: headers)
        {
          if(header.getTarget() == MessageHeader.TARGET.APPLICATION)
            processHeader(header, soapHeader);
        }
      }
    }
    catch(SOAPException e)
    {
      throw new CloudInvocationException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void processHeader(MessageHeader header, SOAPHeader soapHeader) throws SOAPException
  {
    // In a collocated call a header named exactly "Security" is dropped, since Authorization
    // carries the token there instead.
    if(isCollocated() && header.getHeaderName().equals("Security")) return;
    SOAPHeaderElement headerElement = soapHeader.addHeaderElement(header.getQualifiedName());
    List<HeaderAttribute> attributes = header.getHeaderAttributes();
    if(attributes != null && attributes.size() > 0)
    {
      for(HeaderAttribute attribute: attributes)
      {
        // mustUnderstand and actor go through the SAAJ setters; other attributes are set with a
        // namespace when they have a qualified name and without one otherwise.
        if(attribute.getName().equals("mustUnderstand"))
          headerElement.setMustUnderstand(Boolean.parseBoolean(attribute.getValue()));
        else if(attribute.getName().equals("actor"))
          headerElement.setActor(attribute.getValue());
        else
        {
          QName attrQName = attribute.getQualifiedName();
          if(attrQName == null)
            headerElement.setAttribute(attribute.getName(), attribute.getValue());
          else
            headerElement.setAttributeNS(attrQName.getNamespaceURI(),
                                         attrQName.getLocalPart(),
                                         attribute.getValue());
        }
      }
    }
    // A header has either a direct value or child headers; a non-null value wins and children are
    // ignored.
    Object headerContent = header.getValue();
    if(headerContent != null)
      processHeaderContent(headerElement, header.getValueType(), headerContent);
    else
      processHeaderContent(headerElement, header.getChildren());
  }

  private void processHeaderContent(SOAPElement headerElement, List<MessageHeader> children)
  throws SOAPException
  {
    // Recurses through nested headers; each child gets every attribute except mustUnderstand as a
    // plain unqualified attribute.
    for(MessageHeader header: children)
    {
      SOAPElement soapElement = headerElement.addChildElement(header.getQualifiedName());
      if(header.getValue() != null)
        processHeaderContent(soapElement, header.getValueType(), header.getValue());
      else
        processHeaderContent(soapElement, header.getChildren());
      if(header.getHeaderAttributes() != null && header.getHeaderAttributes().size() > 0)
      {
        for(HeaderAttribute attr: header.getHeaderAttributes())
        {
          if(!attr.getName().equals("mustUnderstand"))
            soapElement.setAttribute(attr.getName(), attr.getValue());
        }
      }
    }
  }

  private void processHeaderContent(SOAPElement headerElement,
                                    MessageType messageType, Object headerContent)
  throws SOAPException
  {
    // XML values are appended as child nodes, STRING values as text; any other value type throws
    // SOAPException.
    switch(messageType)
    {
      case XML:
        headerElement.insertBefore((Node)headerContent, null);
        break;
      case STRING:
        headerElement.addTextNode((String)headerContent);
        break;
      default:
        throw new SOAPException("Invalid value type for this message. Expecting XML or STRING, " +
                "but found " + messageType.toString());
    }
  }

  @Override
  public void addObserver(EndpointObserver observer) {
    // observers is created in initialize, so registering before that throws NullPointerException.
    observers.add(observer);
  }

  public List<EndpointObserver> getObservers() {
    return observers;
  }

  public void notifyObservers(STATE state, CloudMessage message) {
    // Observers run on the caller's thread in registration order, and an exception from one stops
    // the rest.
    for (EndpointObserver observer : observers) {
      switch (state) {
      case SENDING:
        observer.requestMessageSent(message);
        break;
      case FAULT_RECEIVED:
          observer.faultMessageReceived(message);
        break;
      case SUCCESS_RECEIVED:
        observer.responseMessageReceived(message);
        break;
      }
    }
  }

  /**
   * Package-level access to the shared static cache.
   */
  static ConcurrentHashMap<QName, Service> getServiceCache() {
    return serviceCache;
  }

  // returns if this is collocated Integration
  private boolean isCollocated() {

    // A missing flag means not collocated; a present flag must be a Boolean.
    return context.getContextObject("isCollocated") == null ? false :
           ((Boolean) context.getContextObject("isCollocated")).booleanValue();
  }
  
  private boolean isURLOptimizationEnabled() {

    return context.getContextObject("isURLOptimizationEnabled") == null ? false :
           ((Boolean) context.getContextObject("isURLOptimizationEnabled")).booleanValue();
  }

  /**
   * Stores the request, metadata, request context and headers on the shared diagnostic context;
   * any failure, such as a missing response context, is logged and not propagated.
   */
  private void addDiagnostics(SOAPMessage requestMessage, Dispatch dispatch, SourceWSDLMetadata swm) {
    try{
      if (context.getContextObject("diagnosticContext") != null) {
        DiagnosticContext ctx = (DiagnosticContext) context.getContextObject("diagnosticContext");
        ctx.setObject("soapRequest", requestMessage);
        ctx.setObject("sourceWsdlMetadata", swm);
        ctx.setObject("requestContext", dispatch.getRequestContext());
        ctx.setObject("requestHeaders",
                      CloudAdapterUtil.getHTTPHeadersAsXmlString((Map<String,List<String>>)dispatch.getRequestContext().get
                        (MessageContext.HTTP_REQUEST_HEADERS)));

        ctx.setObject("responseHeaders",
                      CloudAdapterUtil.getHTTPHeadersAsXmlString((Map<String,List<String>>)dispatch.getResponseContext().get
                        (MessageContext.HTTP_RESPONSE_HEADERS)));
      }
    }catch(Exception e)
    {
      CloudAdapterLoggingService logger = context.getLoggingService();
      logger.logError(e.getLocalizedMessage());
      logger.logWarning(null, e);
    }
  }
  
  private Exception appendEndpointInfoToException(CloudAdapterLoggingService logger,Dispatch<SOAPMessage> dispatch,Exception wse)
  {
    // For a WebServiceException whose text lacks the endpoint address, a new one is made with the
    // address and the text minus any SOAP envelope, for example "Error while dispatching SOAP
    // message to the endpoint <address>:<text>". Other exceptions come back unchanged.
    String errorMsg = "Error while dispatching SOAP message to the endpoint ";
    if(wse instanceof WebServiceException)
    {
      String endpointURL =
        (String)dispatch.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
      String wsErrMsg = removeRequestPayload(wse.getMessage());
      if (wsErrMsg != null && endpointURL != null && !wsErrMsg.contains(endpointURL)) {
        errorMsg = errorMsg.concat(endpointURL).concat(":").concat(wsErrMsg);
        wse = new WebServiceException(errorMsg,wse);
      }
    }

    // The short message is logged at error level on every call; the stack trace is added only at
    // DEBUG level.
    logger.logError(errorMsg);
    if(logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG))
    {
      logger.logError(errorMsg,wse);
    }
    return wse;
  }

  private String removeSecurityFromException(String wsErrMsg) {
    Matcher m = securityHeaderPattern.matcher(wsErrMsg);
    StringBuffer bufStr = new StringBuffer();
    boolean flag = false;
    while (flag = m.find())
      m.appendReplacement(bufStr, "");
    m.appendTail(bufStr);

    return bufStr.toString();
  }
  
  private boolean allowEmptySOAPBody() {

    // A missing flag means an empty SOAP body is not accepted as a reply.
    return context.getContextObject("allowEmptySoapBody") == null ? false :
            ((Boolean) context.getContextObject("allowEmptySoapBody")).booleanValue();
  }
  
  private void configureSessionManagement(Map<String, Object> dispatchRequestContext) {
   Object enableSessionManagement = context.getContextObject("enableSessionManagement");
   // Session maintenance is set only when the flag is true; otherwise the Dispatch keeps its
   // default.
   boolean maintainSession = enableSessionManagement != null ?
                             ((Boolean)enableSessionManagement).booleanValue() : false;
   
   if(maintainSession) {
      dispatchRequestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, maintainSession);
   }
  }
  
  @SuppressWarnings("unchecked")
  private void parseSessionManagement(Map<String, Object> dispatchResponseContext) {
    // Each cookie in the response context's cookie map is added as text to the Set-Cookie list of
    // the response headers, changing that header map in place; nothing happens when there are no
    // response headers.
    Map<String, List<String>> responseHeaders = (Map<String, List<String>>) dispatchResponseContext.get(MessageContext.HTTP_RESPONSE_HEADERS);
    Map cookieMap = (Map)dispatchResponseContext.get("oracle.webservices.cookieMap");
    if(responseHeaders != null)
    {
      List<String> cookieList = responseHeaders.get("Set-Cookie");
      if(cookieMap != null && !cookieMap.isEmpty()) {
        if(cookieList == null ) 
          cookieList = new ArrayList<String>();
        for(Iterator it = cookieMap.values().iterator(); it.hasNext(); ) {
          Cookie cookie = (Cookie)it.next();
          cookieList.add(cookie.toString());
        }
      }
      if(cookieList != null && !cookieList.isEmpty()) {
        responseHeaders.put("Set-Cookie", cookieList);
      }
    }
  }

  private Exception removeRequestPayloadFromException(Exception wse) {
    if(wse instanceof WebServiceException)
    {      
      String wsErrMsg = removeRequestPayload(wse.getMessage());
      
      if (wsErrMsg != null) {
        wse = new WebServiceException(wsErrMsg,wse);
      }
    }
    return wse;
  }
  
  private static String removeRequestPayload(String wsErrMsg) {
    // A null text stays null. For example, "fault <S:Envelope>...</S:Envelope> end" becomes "fault
    // end".
    if (wsErrMsg != null) {
      Matcher m = requestPayloadPattern.matcher(wsErrMsg);
      StringBuffer bufStr = new StringBuffer();
      boolean flag = false;
      while (flag = m.find())
        m.appendReplacement(bufStr, "");
      m.appendTail(bufStr);
  
      return bufStr.toString();
    }
    return wsErrMsg;
  }
  
  /**
   * Add HTTP Header with given name and value to CloudMessage headers
   *
   * @param headerName
   * @param headerValue
   * @param cloudMessage
   */
  private void addHttpHeaderToCloudMessage(String headerName, String headerValue, CloudMessage cloudMessage) {

    // Used for the local-invoke flag and the Authorization token; headers added this way are read
    // back by addHTTPRequestHeaders.
    cloudMessage.addMessageHeader(CloudAdapterUtil.buildHeader(headerName,
                                                               headerValue));

  }

}
