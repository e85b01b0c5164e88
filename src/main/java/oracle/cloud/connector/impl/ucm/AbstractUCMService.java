/*
 * Base for services that call a UCM SOAP endpoint with a GenericRequest payload and read its
 * GenericResponse. A subclass builds a request document with the static DOM helpers and calls
 * setupWSDL to put the UCM WSDL into the invocation context. It then adds a WS-Security header and
 * sends the request through invoke. Afterwards it must call revert with setupWSDL's result so the
 * context's previous wsdlDefinition comes back. validateStatus reads the response's StatusCode
 * field and turns a non-zero code into a CloudInvocationException, preferring the StatusMessage
 * text. One static DOM builder serves every subclass and instance.
 */
package oracle.cloud.connector.impl.ucm;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.connector.api.AuthenticationManager;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.SOAPEndpoint;
import oracle.cloud.connector.impl.soap.SOAPUtil;
import oracle.xml.jaxp.JXDocumentBuilderFactory;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public abstract class AbstractUCMService {
    /**
     * Lets a caller supply a configured endpoint; while this stays null, invoke creates a new
     * SOAPEndpoint on each call.
     */
    public void setSoapEndpoint(SOAPEndpoint soapEndpoint){
        this.m_soapEndpoint = soapEndpoint;
    }
    /**
     * Namespace-aware, non-validating parser factory; the builder made from it in the static block
     * backs newDocument and createRootElement.
     */
    static protected DocumentBuilderFactory dbf =
        new JXDocumentBuilderFactory();
    static protected DocumentBuilder db;

    static {
        // Namespace awareness matters because every UCM element is created with createElementNS
        // and responses are queried through a prefix bound to the UCM namespace.
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            // A configuration failure here makes class initialization fail, so no subclass can
            // load without a working builder.
            throw new RuntimeException(pce);
        }
   }
    protected SOAPEndpoint m_soapEndpoint;

    /**
     * Undoes setupWSDL. With wsdlUpdated false nothing was swapped and the context is left alone.
     * Otherwise the saved definition goes back into wsdlDefinition only if one was saved, and the
     * saved slot and attachmentLocation are cleared either way.
     */
    protected void revert(CloudInvocationContext context, boolean wsdlUpdated){
        if (!wsdlUpdated)
            return;
        Definition def = (Definition)context.getContextObject("originalWsdlDefinition");
        if( def !=null ) {
            context.setContextObject("wsdlDefinition",def);
        }
        context.setContextObject("originalWsdlDefinition",null);
        context.setContextObject("attachmentLocation", null);
    }
    /**
     * Looks up the first Field named StatusCode under GenericResponse/Service/Document. The text
     * "0" returns normally, and any other text ends in an exception. When no StatusCode field is
     * found, an error is only logged and the method returns without throwing.
     */
    public void validateStatus(CloudInvocationContext context, CloudMessage responseMessage) throws CloudInvocationException{
        List<String> paths =new ArrayList<String>();
        paths.add("//ns2:GenericResponse/ns2:Service/ns2:Document/ns2:Field[@name='StatusCode']");
        Map<String,String> prefixes = new HashMap<String,String>();
        prefixes.put("ns2", UCMConstants.UCM_NAMESPACE);
        List<Element> elems =
          SOAPUtil.getElements(responseMessage.getMessagePayloadAsDocument().getDocumentElement(),paths,prefixes);
    
        if ((elems != null) && (elems.size() > 0 ))  {
            String status = elems.get(0).getTextContent();
            if( (status != null) && (status.equals("0")) ) {
               //success
               return;
            }
            if( status != null ) {
              // If StatusMessage is absent, this call returns without throwing, so the non-zero
              // status code itself is thrown.
              throwUploadFailException(responseMessage);
              throw new CloudInvocationException("status: " + status);
            }
            if( status == null ) {
                context.getLoggingService().logError("status not Available!!");
                
            }
                
        } else {
            context.getLoggingService().logError("status not Available!!");
            
        }

    }


/**
 * Throws with the first StatusMessage field's text when that field exists; otherwise returns so
 * validateStatus can fall back to the status code.
 */
private void throwUploadFailException(CloudMessage responseMessage) throws CloudInvocationException{
    List<String> paths =new ArrayList<String>();
    paths.add("//ns2:GenericResponse/ns2:Service/ns2:Document/ns2:Field[@name='StatusMessage']");
    Map<String,String> prefixes = new HashMap<String,String>();
    prefixes.put("ns2", UCMConstants.UCM_NAMESPACE);
    List<Element> elems =
      SOAPUtil.getElements(responseMessage.getMessagePayloadAsDocument().getDocumentElement(),paths,prefixes);

    if ((elems != null) && (elems.size() > 0 ))  {
        String status = elems.get(0).getTextContent();
        if( status != null ) {
          throw new CloudInvocationException(status);
        }
    } 
}

    /**
     * initialize is called with the current context on every invocation, on an injected endpoint
     * as well as a new one, before the request is sent.
     */
    protected CloudMessage invoke(CloudInvocationContext context, CloudMessage ucmRequestMessage) throws CloudInvocationException {
        
        SOAPEndpoint endPoint=m_soapEndpoint;
        if(endPoint ==null)
        {
         endPoint =new SOAPEndpoint();
        }
        endPoint.initialize(context);
        return endPoint.invoke(ucmRequestMessage);
    }

    /**
     * Copies every header and the property set from the original message onto the UCM request,
     * then appends the WS-Security header after the copied ones.
     */
    protected void setupHeaders(CloudInvocationContext context, CloudMessage ucmRequestMessage, CloudMessage originalMessage) throws CloudInvocationException {
        ucmRequestMessage.addAllHeaders(originalMessage.getHeaders());
        ucmRequestMessage.setProperties(originalMessage.getMessageProperties());
        processRequestHeaders(ucmRequestMessage,context.getCloudConnectionProperties()
                              ,context.getAuthenticationManager());

    }
    /**
     * The header is built from the connection properties and authentication manager passed in, and
     * added to the message given.
     */
    protected void processRequestHeaders(CloudMessage message,Map jcaEndpointConnectionProperties,
                                         AuthenticationManager authManager) throws CloudInvocationException {
        MessageHeader header =
            UCMSecurityHelper.createWSSHeader(jcaEndpointConnectionProperties,authManager);
        message.addMessageHeader(header);

    }

    /**
     * A definition cached under "ucmWsdlDefinition" is reused; otherwise the WSDL is parsed from
     * the ucmUrl connection property. The definition it replaces is kept as
     * "originalWsdlDefinition" for revert; the result is always stored as "wsdlDefinition", and
     * the method always returns true.
     */
    protected boolean setupWSDL(CloudInvocationContext context) throws CloudInvocationException {
        String wsdlURL = getWSDLUrl(context);

        //if this is for repeated invocation of the connector
        //we would already have created a definition.
        Definition def =
            (Definition)context.getContextObject("ucmWsdlDefinition");
        if (def == null) {
            def = CloudAdapterUtil.parseDefinition(wsdlURL, context);
        }
        // wsdlDefinition is read before it is overwritten, so revert must run between two calls;
        // otherwise the second call saves the UCM definition itself as the original.
        context.setContextObject("originalWsdlDefinition",
                                 context.getContextObject("wsdlDefinition"));
        context.setContextObject("wsdlDefinition",
                                 def);
        return true;
    }
    /**
     * Reads the ucmUrl connection property; this is null when the property is absent.
     */
    protected String getWSDLUrl(CloudInvocationContext context) {
        return (String)context.getCloudConnectionProperties().get(UCMConstants.UCM_URL);
    }

    /**
     * Each call returns a new empty document from the shared builder.
     */
    public static Document newDocument() {
        return db.newDocument();
    }

    /**
     * Creates a new document whose root is the given namespaced element; callers reach that
     * document through getOwnerDocument.
     */
    public static Element createRootElement(String localPart,
                                            String namespaceUri) {
        Document document = newDocument();

        return (Element)document.appendChild(document.createElementNS(namespaceUri,
                                                                      localPart));
    }

    /**
     * normalize merges adjacent text nodes and drops empty ones, so an element holding only text
     * has one text node as its first child. If the first child is missing or is another kind of
     * node, an empty text node is appended and returned; for a new Field element this text node
     * becomes its only child.
     */
    protected Text getOrCreateText(Element aElement) {
        // This is to be sure that we don't have useless children already
        // or multiple text nodes etc...
        aElement.normalize();
        Node node = aElement.getFirstChild();
        if (node ==
            null || !(node instanceof Text)) // Create the text node if it was not there
        {
            node = aElement.getOwnerDocument().createTextNode("");
            aElement.appendChild(node);
        }
        return (Text)node;
    }
    /**
     * Writes the element's XML to the debug log. A null element, or one that is not an Oracle
     * XMLElement, produces no output, and write errors are ignored.
     */
    protected void  print(Element elem,CloudAdapterLoggingService cloudAdapterLoggingService) {
        XMLElement xmlElem = null ;
        if(elem == null)
            return;
        if(elem instanceof XMLElement) {
            xmlElem = (XMLElement)elem;
        }
        if(xmlElem == null)
            return;
        java.io.StringWriter writer = new StringWriter();
        try{
            xmlElem.print(writer);
            cloudAdapterLoggingService.logDebug("ucmpayload===" + writer.toString());
        } catch(IOException e) {
        
        }
    
    

  }   
}
