/*
 * Holds string constants and no logic. The values mix HTTP header names in their usual
 * capitalisation, such as Authorization, Content-Type and SOAPAction, with camel-case keys. The
 * keys cover credentials, SOAP messages, query and template parameters, and inbound request and
 * response details.
 */
package oracle.cloud.connector.impl;

public class LogConstants {
  public static final String AUTHORIZATION = "Authorization";
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  /**
   * The value is spelled "Nounce", so any lookup keyed on this constant must use that exact
   * spelling.
   */
  public static final String NOUNCE = "Nounce";
  public static final String SESSION_ID = "sessionId";
  public static final String SOAP_REQUEST = "soapRequest";
  public static final String SOAP_ENVELOPE = "soapEnvelope";
  public static final String SRC_WSDL_METADATA = "sourceWsdlMetadata";
  public static final String SECURITY_PARAMS = "securityParams";
  public static final String QUERY_PARAMS = "queryParams";
  public static final String TEMPLATE_PARAMS = "templateParams";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String REQUEST_CURL = "requestCURL";
  public static final String SOAP_ACTION = "SOAPAction";
  public static final String SOAP_FAULT = "SOAPFault";
  public static final String REQUEST_CONTEXT = "requestContext";
  public static final String RESPONSE_HEADERS = "responseHeaders";
  public static final String INBOUND_HTTP_HEADERS = "inboundHttpHeaders";
  public static final String INBOUND_HTTP_REQUEST_DETAILS = "inboundHttpRequestDetails";
  public static final String INBOUND_REQUEST_PAYLOAD = "inboundRequestPayload";
}
