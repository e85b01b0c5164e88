/*
 * Shared string constants for the UCM connector. They cover context-object and connection-property
 * keys, and the element, attribute and field names used to build GenericRequest payloads and read
 * GenericResponse ones. They also hold UCM service names, XPath expressions, and WS-Security
 * header names with their namespace URIs.
 */
package oracle.cloud.connector.impl.ucm;

public class UCMConstants {

  /**
   * Namespace of every element in the requests built by UCMFileDownloadService; AbstractUCMService
   * binds the ns2 prefix to it when querying responses.
   */
  public static final String     UCM_NAMESPACE    =  "http://www.oracle.com/UCM";
  /**
   * Connection-property and context keys; of these, UCM_URL is read by
   * AbstractUCMService.getWSDLUrl to locate the WSDL.
   */
  public static final String     FILENAME         =  "fileName";
  public static final String     UCM_DOC_ACCOUNT  =  "docAccount";
  public static final String     UCM_USER         =  "ucmUser";
  public static final String     UCM_URL          =   "ucmUrl";
  public static final String     UCM_SECURITY_GROUP          =   "securityGroup";
  /**
   * OASIS WS-Security extension and utility namespaces, matching the wsse and wsu prefixes
   * declared below.
   */
  public static String    WSS_NS_URI               =   "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  public static String     WSU_NS_URI              = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  public static final String  USERNAME_TOKEN       =  "UsernameToken";
  public static final String  WSSE                 =  "wsse";
  public static final String  SECURITY             =  "Security";
  public static final String  PASSWORD2            =  "Password";
  public static final String  USERNAME2            =  "Username";
  public static final String  USERNAME_TOKEN2      =  "UsernameToken-";
  public static final String  WSU_ID               =  "wsu:Id";
  public static final String  NONCE2               =  "Nonce";
  /**
   * Standard username-token-profile URI marking a password that is sent as plain text rather than
   * as a digest.
   */
  public static final String  HTTP_DOCS_OASIS_OPEN_ORG_WSS_2004_01_OASIS_200401_WSS_USERNAME_TOKEN_PROFILE_1_0_PASSWORD_TEXT = 
                                 "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
  public static final String  TYPE                 =  "Type";
  /**
   * Standard SOAP message security URI marking a base64-encoded value, used as an EncodingType
   * attribute value.
   */
  public static final String  HTTP_DOCS_OASIS_OPEN_ORG_WSS_2004_01_OASIS_200401_WSS_SOAP_MESSAGE_SECURITY_1_0_BASE64_BINARY = 
                                 "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
  public static final String  ENCODING_TYPE        =  "EncodingType";
  public static final String  CREATED              =  "Created";
  public static final String  GMT                  =  "GMT";
  public static final String  YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.sss'Z'";
  public static final String  TIMESTAMP            =  "Timestamp";
  public static final String  WSU                  =  "wsu";
  public static final String  TS                   =  "TS-";
  public static final String  EXPIRES              =  "Expires";
  public static final String  HTTP_DOCS_OASIS_OPEN_ORG_WSS_2004_01_OASIS_200401_WSS_WSSECURITY_UTILITY_1_0_XSD = 
                                 "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  public static final String  XMLNS_WSU           =  "xmlns:wsu";
  /**
   * Names for the GenericRequest payload: the root GenericRequest carries webKey=cs, a Service
   * child carries IdcService, and inside it a Document holds repeated Field elements identified by
   * their name attribute.
   */
  public static final String  GENERIC_REQUEST     =  "GenericRequest";
  public static final String  WEB_KEY             =  "webKey";
  public static final String  CS                  =  "cs";
  public static final String  ICD_SERVICE         =  "IdcService";
  public static final String  SERVICE             =  "Service";
  public static final String  DOCUMENT            = "Document";
  public static final String  FIELD               = "Field";
  public static final String  NAME                = "name";
  /**
   * UCM metadata field names written as Field name values; DOCUMENT_ID and QUERY_TEXT also serve
   * as context-object keys in UCMFileDownloadService.
   */
  public static final String  SECURITY_GROUP      = "dSecurityGroup";
  public static final String  DOC_ACCOUNT         = "dDocAccount";
  public static final String  DOC_TYPE            = "dDocType";
  public static final String  USER                = "dUser";
  public static final String  DOCUMENT_ID         = "dID";
  public static final String  QUERY_TEXT          = "QueryText";
  public static final String  DOC_TITLE           = "dDocTitle";
  public static final String  DOC_NAME            = "dDocName";
  public static final String  PRIMARY_FILE        = "primaryFile";
  /**
   * IdcService values naming the UCM operation; UCMFileDownloadService sends GET_FILE and
   * GET_SEARCH_RESULTS.
   */
  public static final String  CHECKIN_UNIVERSAL   = "CHECKIN_UNIVERSAL";
  public static final String  GET_FILE            = "GET_FILE";
  public static final String  GET_SEARCH_RESULTS  = "GET_SEARCH_RESULTS";
  public static final String  FILE                = "File";
  public static final String  CONTENTS            = "Contents";
  public static final String  DOC_AUTHOR          = "dDocAuthor";
  /**
   * XPath to the file contents of a request, written with the ucmns prefix named by UCM_PREFIX;
   * that prefix must be bound to UCM_NAMESPACE when the path is evaluated.
   */
  public static final String  GENERIC_REQUEST_PATH =
   "//ucmns:GenericRequest/ucmns:Service/ucmns:Document/ucmns:File/ucmns:Contents";
  public static final String  UCM_PREFIX           = "ucmns";
/**
 * XPath to the first dDocName field of a response, using the same ns2 prefix that
 * AbstractUCMService binds for status checks.
 */
public static final String DDOC_NAME_PATH =
  "//ns2:GenericResponse/ns2:Service/ns2:Document/ns2:Field[@name='dDocName']";
    public static final String DEFAULT_UCM_USER = "ora_ics_integration";
    public static final String UCM_APPLICATION = "Application";
    public static final String UCM_FORMAT = "Formats";
    public static final String UCM_APPLICATION_ZIP = "application/zip";
    /**
     * Scheme word placed, followed by a space, before the OAuth token in the Authorization header
     * built by UCMFileDownloadService.
     */
    public static final String UCM_BEARER = "Bearer";    

}
