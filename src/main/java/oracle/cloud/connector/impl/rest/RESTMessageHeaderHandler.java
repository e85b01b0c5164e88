/*
 * Moves HTTP headers between message objects and either XML or the servlet response. For requests,
 * insertHeaders calls getListOfHeaders, which uses populateHeaders to read the header names that
 * the integration WSDL's schema declares under the StandardHTTPHeaders and CustomHTTPHeaders
 * types. It then sorts incoming headers into two multivalued maps by those lists and has addHeader
 * write each map as one XML group under an HTTPHeaders element. Headers the schema does not
 * declare are dropped. For responses, setHttpResponseHeaders copies message headers onto a servlet
 * response wrapper and falls back to a configured media type for Content-Type.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.core.MultivaluedMap;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceUtil;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.BaseSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SequenceSchemaElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class RESTMessageHeaderHandler {
    
    public void insertHeaders(Element element, String nameSpace, List<MessageHeader> headersList,
            CloudInvocationContext context) throws Exception {
        // Null or empty input returns before the schema is read, so no HTTPHeaders element is
        // added.
        if (headersList == null || headersList.size() == 0) {
            return;
        }
        // getListOfHeaders puts both the Standard and the Custom key every time, possibly with
        // empty lists, so the two lookups below never come back null.
        Map<String, List<String>> reqHeaders = getListOfHeaders(nameSpace, context);
        List<String> standardHeaders = reqHeaders.get("Standard");
        List<String> customHeaders = reqHeaders.get("Custom");
        MultivaluedMap<String, String> stdHeaderToUse = new MultivaluedMapImpl();
        MultivaluedMap<String, String> custHeaderToUse = new MultivaluedMapImpl();
        for (MessageHeader msgHeader : headersList) {
            String name = msgHeader.getHeaderName();
            // Matching is exact and case-sensitive through List.contains. A name found in both
            // lists counts as standard only, because that check runs first.
            if (standardHeaders.contains(name)) {
                addToHeaderMap(stdHeaderToUse, msgHeader);
            } else if (customHeaders.contains(name)) {
                addToHeaderMap(custHeaderToUse, msgHeader);
            } else {
                // Do nothing as header is not present in the WSDL.
            }
        }
        
        // The wrapper takes element's namespace, while the groups and fields under it use
        // nameSpace. It is appended whenever headersList is non-empty, even if no header matched,
        // which leaves an empty HTTPHeaders element.
        Element headersElement =  element.getOwnerDocument().createElementNS(element.getNamespaceURI(), "HTTPHeaders");
        element.appendChild(headersElement);
        
        // Each group is written only when it holds at least one header, with the standard group
        // before the custom one.
        if(stdHeaderToUse.size() > 0) {
            addHeader(stdHeaderToUse, headersElement, nameSpace, "StandardHTTPHeaders");
        }
        
        
        if (custHeaderToUse.size() > 0) {
            addHeader(custHeaderToUse, headersElement, nameSpace, "CustomHTTPHeaders");
        }
    }
    
    /**
     * Both lists are empty when no schema for the namespace is found in the integration WSDL.
     */
    public Map<String, List<String>> getListOfHeaders(String httpRequestHeaderNamespaceUri,
            CloudInvocationContext context) throws Exception {

        Map<String, List<String>> headersMap = new HashMap<String, List<String>>();
        List<String> standardHeaders = new ArrayList<String>();
        List<String> customHeaders = new ArrayList<String>();

        // Get the integration WSDL from the context
        Definition iWSDL = context.getIntegrationWSDL();
        SchemaSchemaElement schemaElement = MultiResourceUtil.getSchemaElement(httpRequestHeaderNamespaceUri, iWSDL);
        if (schemaElement != null) {
            populateHeaders(schemaElement, standardHeaders, httpRequestHeaderNamespaceUri, "StandardHTTPHeaders");
            populateHeaders(schemaElement, customHeaders, httpRequestHeaderNamespaceUri, "CustomHTTPHeaders");
        }
        headersMap.put("Standard", standardHeaders);
        headersMap.put("Custom", customHeaders);
        return headersMap;
    }
    
    public void populateHeaders(SchemaSchemaElement schemaElement, List<String> headerList, String nameSpace,
            String name) {
        // Looks up the named complex type, for example QName(nameSpace, "StandardHTTPHeaders");
        // when it is absent, headerList is left untouched.
        BaseSchemaElement headerType = schemaElement.findType(new QName(nameSpace, name));
        if (headerType != null) {
            Iterator iter = headerType.getChildElements();
            while (iter.hasNext()) {
                BaseSchemaElement sequence = (BaseSchemaElement) iter.next();
                // Only sequence children contribute names; any other kind of child is skipped.
                if (!(sequence instanceof SequenceSchemaElement)) {
                    continue;
                }
                Iterator seqIter = sequence.getChildElements();
                while (seqIter.hasNext()) {
                    BaseSchemaElement header = (BaseSchemaElement) seqIter.next();
                    // Each sequence child's name attribute becomes a header name, added in schema
                    // order. A sequence declaring Accept and Authorization adds ["Accept",
                    // "Authorization"].
                    String headerName = header.getElementAttrs().getNamedItem("name").getNodeValue();
                    headerList.add(headerName);
                }
            }
        }
    }
    
    private void addToHeaderMap(MultivaluedMap<String, String> headerMap, MessageHeader msgHeader) {
        // A String value adds one entry; an ArrayList adds one per element, so Accept with [a, b]
        // stores two values under Accept. A value of any other type, or null, adds nothing.
        if (msgHeader.getValue() instanceof String) {
            headerMap.add(msgHeader.getHeaderName(), (String) msgHeader.getValue());
        } else if (msgHeader.getValue() instanceof ArrayList) {
            for (String value : (ArrayList<String>) msgHeader.getValue()) {
                headerMap.add(msgHeader.getHeaderName(), value);
            }
        }
    }

    private void addHeader(MultivaluedMap<String, String> headerMap, Element headersElement, String nameSpace,
            String headerNodeName) {
        Document ownerDocument = headersElement.getOwnerDocument();
        Element headers = ownerDocument.createElementNS(nameSpace, headerNodeName);
        headersElement.appendChild(headers);

        // Now populate the headers
        for (String headerKey : headerMap.keySet()) {
            Document owner = headers.getOwnerDocument();
            for (String headerValue : headerMap.get(headerKey)) {
                Element header = owner.createElementNS(nameSpace, headerKey);
                Text textNode = owner.createTextNode(headerValue);
                header.appendChild(textNode);
                headers.appendChild(header);

            }
        }

    }
    
    /**
     * Headers with a null value are skipped. Every other value is written via toString with
     * addHeader, so a repeated name gives repeated response headers.
     */
    public void setHttpResponseHeaders(RESTCloudMessage cloudResponseMessage, HttpServletResponseWrapper responseWrapper,
      Map cloudOperationProps) {
      
      String contentTypeHeader = null;
      
      Iterator<MessageHeader> messageHeaders = cloudResponseMessage.getHeaders().iterator();
      
      while (messageHeaders.hasNext()) {
        
        MessageHeader currentHeader = messageHeaders.next();
        String headerName = currentHeader.getHeaderName();
        Object headerValue = currentHeader.getValue(); 
        
        if (headerValue != null) {
          String value = headerValue.toString();
          responseWrapper.addHeader(headerName, value);
          
          // The name match is exact and case-sensitive. If several Content-Type headers arrive,
          // the last non-null value is kept here, although all of them were already added above.
          if (headerName.equals("Content-Type")) {
            contentTypeHeader = value;
          }
        }
        
      }
        
        // only set the Content-Type if we know what we are expected to return.
        if (CommonUtils.isNull(contentTypeHeader)) {
          
          // Fallback when no Content-Type came from the message: the ResponseMediaType entry of
          // cloudOperationProps is used, and the cast expects that entry to be a String.
          String responseMediaType = (String)
            cloudOperationProps.get("ResponseMediaType");
          
          if (!CommonUtils.isNull(responseMediaType)) {
            responseWrapper.addHeader("Content-Type", responseMediaType);
          }
          
        }
        
    }

}
