/*
 * Fluent builder that appends a ConnectivityProperties section describing an inbound REST request
 * to the element passed to insertWithin. The setters store the element, message, namespace and
 * context for chaining, and now() must run last. It acts only when all four values are set and the
 * operation property enables request properties. The RestAPI child then records the request
 * method, URI, relative URI and path from the message. For multi-resource messages, both the
 * enabling property and the namespace depend on the requested operation name.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URL;
import java.util.Map;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceCloudInvocationContextFacade;
import oracle.cloud.connector.impl.rest.mvrp.MultiResourceUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * sample connectivity properties section for request processing	
		<ConnectivityProperties>
		  <RestAPI>
		    <http.request.method></http.request.method>
		    <http.request.uri></http.request.uri>
		    <http.request.relative.uri></http.request.relative.uri>
		    <http.request.path></http.request.path>
		  </RestAPI>
		</ConnectivityProperties>

 *
 */
public class ConnectivityRequestPayloadBuilder {
	
	private Element wrpprElmnt;
	private RESTCloudMessage srcMsg;
	private String nmspc;
	private CloudInvocationContext ctx;
	
	public ConnectivityRequestPayloadBuilder insertWithin(Element executeElement){
		this.wrpprElmnt = executeElement;
		return this;
	}
	
	public ConnectivityRequestPayloadBuilder from(RESTCloudMessage restCloudMessage){
		this.srcMsg = restCloudMessage;
		return this;
	}

	public ConnectivityRequestPayloadBuilder havingNamespace(String namespace){
		this.nmspc = namespace;
		return this;
	}

	public ConnectivityRequestPayloadBuilder using(CloudInvocationContext context){
		this.ctx = context;
		return this;
	}
	
	public boolean connectivityRequestPayloadEnabled(){
		if(this.ctx==null
		|| this.srcMsg==null
		|| this.wrpprElmnt==null
		|| this.nmspc==null
		){
			return false;
		}
		else{
			// Multi-resource messages keep properties per operation, so the map is looked up
			// through the facade by the requested operation; other messages use the context's
			// operation properties directly.
			Map cloudOperationProperties = null;
			if(MultiResourceUtil.isMultiResourceMessage(srcMsg)){
				MultiResourceCloudInvocationContextFacade contextFacade = new MultiResourceCloudInvocationContextFacade(ctx);
				cloudOperationProperties = contextFacade.getRESTOperationProperties(this.srcMsg.getRequestedOperation());
			}
			else{
				cloudOperationProperties = this.ctx.getCloudOperationProperties();
			}
			String inclusionStatus = (String)cloudOperationProperties.get("generateConnectivityPropertiesInboundRequest");
			// Only the exact value "RESTINREQ" enables the section; a missing or different value
			// disables it.
			return ("RESTINREQ".equals(inclusionStatus))? true : false;
		}
	}

	/**
	 * Derives the connectivity properties namespace from the path of the message namespace.
	 */
	private String getConnectivityNamespace(){
		try {
			String operationName = this.srcMsg.getRequestedOperation();
			if(!CommonUtils.isNull(operationName)){
				//if requested operation not null then its a mvrp case
				return getConnectivityNamespace(operationName);
			}
			
			// Same derivation as for responses but ending in "RESTINREQ": the path
			// "/a/adapter/b/types" gives the fixed prefix plus
			// "/a/adapter/connectivityproperties/b/RESTINREQ".
			URL url = new URL(this.nmspc);
			String path = url.getPath();
			StringBuilder connectivityPathBuilder = new StringBuilder("http://xmlns.oracle.com");
			String[] split = path.split("/");
			for(String token: split){
				if("adapter".equals(token)){
					connectivityPathBuilder.append(token).append("/").append("connectivityproperties").append("/");
				}
				else if("types".equals(token)){
					connectivityPathBuilder.append("RESTINREQ");
				}
				else {
					connectivityPathBuilder.append(token).append("/");
				}
			}
			
			return connectivityPathBuilder.toString();
			
		} catch (Exception e) {
			// A malformed namespace URL from either branch becomes IllegalStateException carrying
			// only the original message.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Multi-resource variant: a token equal to the operation name is dropped, and the exact match
	 * is tested before the suffix rule, which cuts "_REQUEST" from the other tokens. For example,
	 * operation "getItem" with the path "/a/adapter/b/getItem/getItem_REQUEST/types" gives the
	 * prefix plus "/a/adapter/connectivityproperties/b/getItem/RESTINREQ". The "getItem" token is
	 * skipped, and "getItem_REQUEST" is kept as "getItem".
	 */
	public String getConnectivityNamespace(String operationName) throws Exception {
			URL url = new URL(this.nmspc);
			String path = url.getPath();
			StringBuilder connectivityPathBuilder = new StringBuilder("http://xmlns.oracle.com");
			String[] split = path.split("/");
			for(String token: split){
				if("adapter".equals(token)){
					connectivityPathBuilder.append(token).append("/").append("connectivityproperties").append("/");
				}
				else if("types".equals(token)){
					connectivityPathBuilder.append("RESTINREQ");
				}
				else if(token.equals(operationName)){
					//in connectivity properties payload we have to ignore the operation name
					continue;
				}
				else {
					// lastIndexOf cuts at the final occurrence, so only the trailing "_REQUEST" is
					// removed, e.g. "x_REQUEST_REQUEST" gives "x_REQUEST/".
					if(token.endsWith("_REQUEST")){
						//in connectivity properties payload we have to ignore the _REQUEST suffix
						connectivityPathBuilder.append(token.substring(0, token.lastIndexOf("_REQUEST"))).append("/");
					}
					else
						connectivityPathBuilder.append(token).append("/");
				}
			}
			
			return connectivityPathBuilder.toString();

	}
	
	
	public void now(){
		if(this.connectivityRequestPayloadEnabled()){
        	String conNmspc = getConnectivityNamespace();
			//append a ConnectivityProperties node to the end of the wrapper element
			Element connectivityPropertiesElement = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"ConnectivityProperties");
			this.wrpprElmnt.appendChild(connectivityPropertiesElement);
			//append a sub-node named RestAPI
			Element restAPIElement = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"RestAPI");
			//append a sub-node named http.request.method as a child of RestAPI
			Element httpRequestMethod = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"http.request.method");
			// String.valueOf renders the method as text, while the URI, relative URI and path
			// below go into text nodes exactly as the message returns them; the section is
			// attached to the wrapper before these children, which still appear because the DOM is
			// live.
			Node textNode = wrpprElmnt.getOwnerDocument().createTextNode(String.valueOf(this.srcMsg.getMethod()));
			httpRequestMethod.appendChild(textNode);
			restAPIElement.appendChild(httpRequestMethod);
			//append a sub-node named http.request.uri as a child of RestAPI
			Element httpRequestUri = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"http.request.uri");
			textNode = wrpprElmnt.getOwnerDocument().createTextNode(this.srcMsg.getRequestUri());
			httpRequestUri.appendChild(textNode);
			restAPIElement.appendChild(httpRequestUri);
			//append a sub-node named http.request.relative.uri as a child of RestAPI
			Element httpRequestRelativeUri = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"http.request.relative.uri");
			textNode = wrpprElmnt.getOwnerDocument().createTextNode(this.srcMsg.getRequestRelativeUri());
			httpRequestRelativeUri.appendChild(textNode);
			restAPIElement.appendChild(httpRequestRelativeUri);
			//append a sub-node named http.request.path as a child of RestAPI
			Element httpRequestPath = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"http.request.path");
			textNode = wrpprElmnt.getOwnerDocument().createTextNode(this.srcMsg.getRequestPath() );
			httpRequestPath.appendChild(textNode);
			restAPIElement.appendChild(httpRequestPath);
			
			connectivityPropertiesElement.appendChild(restAPIElement);

		}
		
	}

	private String getTargetEndpointURI(RESTCloudMessage srcMsg) {
		return CloudAdapterUtil.getTargetURLFromMessage(srcMsg);
	}
	
	private String getReason(int status){
		return ClientResponse.Status.fromStatusCode(status).getReasonPhrase();
	}

}
