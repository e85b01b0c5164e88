/*
 * Base receiver for custom adapters that exposes an integration as a SOAP or REST endpoint on top
 * of the REST receiver base. The constructor keeps the endpoint factory's invocation context,
 * logger and connection factory and registers the integration WSDL. Activation later derives an
 * endpoint WSDL next to it, points its bindings at this receiver's SSL URL and context path, and
 * hands the result to the base class. Operation properties from the same context supply the
 * request and response element names and help pick the protocol, while subclasses implement the
 * request and response handlers.
 */
package oracle.cloud.connector.impl.custom;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudConnectorException;
import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CustomAdapterMessageReceiver;
import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.rest.BaseRESTMessageReceiver;

public abstract class BaseCustomAdapterMessageReceiver extends BaseRESTMessageReceiver implements CustomAdapterMessageReceiver {
  protected boolean m_isReleased = false;
  /**
   * Invocation context of the endpoint factory; its operation properties drive the element names,
   * the protocol choice and the endpoint WSDL location.
   */
  protected CloudInvocationContext m_context;
  protected CloudEndpointFactory m_cloudEndpointFactory;
  protected CloudApplicationConnectionFactory m_cacf;
  protected CloudEndpoint m_cloudEndpoint;
  protected CloudAdapterLoggingService m_logger;

  /**
   * The integration WSDL registered here is the same one whose base URI activation later uses to
   * locate the endpoint WSDL.
   */
  public BaseCustomAdapterMessageReceiver(CloudApplicationConnectionFactory connectionFactory,
                                 CloudEndpointFactory cloudEndpointFactory) throws CloudConnectorException, CloudInvocationException {

    m_cloudEndpoint = cloudEndpointFactory.createEndpoint();
    m_cloudEndpointFactory = cloudEndpointFactory;
    m_context = cloudEndpointFactory.getCloudInvocationContext();
    m_logger = m_context.getLoggingService();
    m_cacf = connectionFactory;
    Definition intgWsdlDef = cloudEndpointFactory.getCloudInvocationContext().getIntegrationWSDL();
    setExternalWSDL(intgWsdlDef);
  }

  /**
   * Builds the endpoint WSDL location from the integration WSDL URI: with an endpointWSDLURL
   * operation property the last path segment is replaced by it, e.g. .../wsdl/flow.wsdl with
   * property ep.wsdl gives .../wsdl/ep.wsdl; without the property the integration URI itself is
   * parsed.
   */
  private Definition getEndpointWsdlDef(CloudInvocationContext cloudInvocationContext, String uri) throws
      CloudInvocationException {
    Map<String, String> operationProps = cloudInvocationContext.getCloudOperationProperties();

    String endpointWsdlURL = (String)operationProps.get("endpointWSDLURL");
    String endpointWsdlUri = uri;
    if (endpointWsdlURL != null) {
      endpointWsdlUri = uri.substring(0, uri.lastIndexOf("/"));
      endpointWsdlUri = endpointWsdlUri.concat("/").concat(endpointWsdlURL);
    }
    return CloudAdapterUtil.parseDefinition(endpointWsdlUri, cloudInvocationContext);
  }

  private String getEndpointWsdl(Definition endpointDef) throws Exception {

    // Re-parses the definition from its own serialized text under the same base URI, so the
    // binding replacement below works on the freshly parsed definition.
    endpointDef =
        oracle.tip.adapter.cloud.CloudAdapterUtil.parseWSDL(endpointDef.getDocumentBaseURI(),
            oracle.tip.adapter.cloud.CloudAdapterUtil.serializeWSDL(endpointDef));

    String uri = getBaseSSLURL() + getContextURI();

    if (uri != null && !uri.endsWith("/")) {
      uri = uri + "/";
    }

    if (m_logger != null && m_logger.isLevel(CloudAdapterLoggingService.Level.INFO)) {
      m_logger.logInfo("Soap Endpoint URI =>" + uri);
    }

    Definition modified = oracle.tip.adapter.cloud.CloudAdapterUtil.replaceBindings(endpointDef, uri);

    String wsdl = oracle.tip.adapter.cloud.CloudAdapterUtil.serializeWSDL(modified);
    if (m_logger != null && m_logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
      m_logger.logDebug("Soap Endpoint WSDL ==>");
      m_logger.logDebug(wsdl);
      m_logger.logDebug("<==");
    }

    return wsdl;
  }

  @Override
  public void activation() throws Exception {
    getLogger().logInfo("Soap Base url: " + this.getBaseURL());
    getLogger().logInfo("Soap Base SSL url: " + this.getBaseSSLURL());

    // Only failures from building the endpoint WSDL are wrapped in CloudInvocationException;
    // errors from getEndpointWsdlDef already have that type and propagate as they are.
    Definition endpointWSDL = getEndpointWsdlDef(this.m_cloudEndpointFactory.getCloudInvocationContext(),
                                m_cloudEndpointFactory.getCloudInvocationContext().getIntegrationWSDL().getDocumentBaseURI());
    try {
      setSOAPBindingWSDL(getEndpointWsdl(endpointWSDL));
    } catch (Exception e) {
      throw new CloudInvocationException(e);
    }
  }

  /**
   * Connection factory properties win whenever they contain adapterType at all, and operation
   * properties are consulted only when that key is absent there. A present but blank or
   * unrecognised value, e.g. SOAP11, is not looked up elsewhere and falls through to SOAP;
   * matching ignores case, so rest gives REST.
   */
  @Override
  public ReceiverProtocol getReceiverProtocol() {
    Map<String, ?> props = m_cacf.getConnectionFactoryProperties();
    boolean hasAdapterType = (props != null) && props.containsKey("adapterType");

    if(!hasAdapterType) {
      props = m_context.getCloudOperationProperties();
      hasAdapterType = (props != null) && props.containsKey("adapterType");
    }

    if (hasAdapterType) {
      String adapterType = (String) props.get("adapterType");
      if (!CommonUtils.isNull(adapterType)) {
        if ("SOAP".equalsIgnoreCase(adapterType)) {
          return ReceiverProtocol.SOAP;
        }

        if ("REST".equalsIgnoreCase(adapterType)) {
          return ReceiverProtocol.REST;
        }
      }
    }

    if (m_logger != null && m_logger.isLevel(CloudAdapterLoggingService.Level.INFO)) {
      m_logger.logInfo("Unable to determine the adapterType hence defaulting to SOAP");
    }

    return ReceiverProtocol.SOAP;
  }

  public void release() {
    m_isReleased = true;
  }

  public void run() {

  }

  /**
   * Both element names come from operation properties; a missing local name makes the QName
   * constructor throw IllegalArgumentException.
   */
  @Override
  protected QName getRequestElementQName() {
    String localName = (String) m_context.getCloudOperationProperties().get("RequestElementName");
    String nameSpace = (String) m_context.getCloudOperationProperties().get("RequestElementNS");
    return new QName(nameSpace, localName);
  }

  @Override
  protected QName getResponseElementQName() {
    String localName = (String) m_context.getCloudOperationProperties().get("ResponseElementName");
    String nameSpace = (String) m_context.getCloudOperationProperties().get("ResponseElementNS");
    return new QName(nameSpace, localName);
  }

  /**
   * Returns the message unchanged; any transformation is left to the abstract handlers below.
   */
  @Override
  public CloudMessage onMessage(CloudMessage cloudMessage) throws Exception {
    return cloudMessage;
  }

  public abstract CloudMessage handleRequestMessage(CloudMessage cloudMessage) throws Exception;
  public abstract CloudMessage handleResponseMessage(CloudMessage cloudMessage) throws Exception;
}
