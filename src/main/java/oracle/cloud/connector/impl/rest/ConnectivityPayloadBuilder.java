/*
 * Fluent builder that appends a ConnectivityProperties section describing an outbound REST
 * response to a wrapper element. The four setters store the wrapper element, source message,
 * message namespace and invocation context, and each returns the builder for chaining. now() must
 * be called last, and it does nothing unless all four values are set and the operation property
 * enables the section. When enabled it adds ConnectivityProperties/RestAPI holding the HTTP
 * status, its reason phrase and the target URI without its query string, all in a namespace
 * derived from the message namespace.
 */
package oracle.cloud.connector.impl.rest;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URL;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.RESTCloudMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConnectivityPayloadBuilder {
	
	private Element wrpprElmnt;
	private RESTCloudMessage srcMsg;
	private String nmspc;
	private CloudInvocationContext ctx;
	
	public ConnectivityPayloadBuilder insertWithin(Element executeResponseElement){
		this.wrpprElmnt = executeResponseElement;
		return this;
	}
	
	public ConnectivityPayloadBuilder from(RESTCloudMessage restCloudMessage){
		this.srcMsg = restCloudMessage;
		return this;
	}

	public ConnectivityPayloadBuilder havingNamespace(String namespace){
		this.nmspc = namespace;
		return this;
	}

	public ConnectivityPayloadBuilder using(CloudInvocationContext context){
		this.ctx = context;
		return this;
	}
	
	public boolean connectivityPayloadEnabled(){
		if(this.ctx==null
		|| this.srcMsg==null
		|| this.wrpprElmnt==null
		|| this.nmspc==null
		){
			return false;
		}
		else{
			// Enabled only when the operation property equals exactly "RESTOUTRES"; a missing or
			// different value returns false.
			String inclusionStatus = (String)this.ctx.getCloudOperationProperties().get("generateConnectivityPropertiesOutboundResponse");
			return ("RESTOUTRES".equals(inclusionStatus))? true : false;
		}
	}

	/**
	 * Derives the connectivity properties namespace from the path of the message namespace.
	 */
	private String getConnectivityNamespace(){
		// Only the path of the namespace URL is used, and its host is dropped. The path is split
		// on "/": "adapter" becomes "adapter/connectivityproperties/", "types" becomes
		// "RESTOUTRES" with no trailing slash, and every other token keeps a trailing "/". For
		// example, the path "/a/adapter/b/types" gives the fixed prefix plus
		// "/a/adapter/connectivityproperties/b/RESTOUTRES", where the leading empty token supplies
		// the first "/".
		try {
			URL url = new URL(this.nmspc);
			String path = url.getPath();
			StringBuilder connectivityPathBuilder = new StringBuilder("http://xmlns.oracle.com");
			String[] split = path.split("/");
			for(String token: split){
				if("adapter".equals(token)){
					connectivityPathBuilder.append(token).append("/").append("connectivityproperties").append("/");
				}
				else if("types".equals(token)){
					connectivityPathBuilder.append("RESTOUTRES");
				}
				else {
					connectivityPathBuilder.append(token).append("/");
				}
			}
			
			return connectivityPathBuilder.toString();
			
		} catch (Exception e) {
			// A malformed namespace URL surfaces as IllegalStateException carrying only the
			// original message.
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void now(){
		if(this.connectivityPayloadEnabled()){
        	String conNmspc = getConnectivityNamespace();
			//append a ConnectivityProperties node to the end of the wrapper element
			Element connectivityPropertiesElement = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"ConnectivityProperties");
			// The element is attached before its children are built; the DOM is live, so the
			// RestAPI subtree added at the end still appears inside it.
			this.wrpprElmnt.appendChild(connectivityPropertiesElement);
			//append a sub-node named RestAPI
			Element restAPIElement = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"RestAPI");
			//append a sub-node named http.response.status as a child of RestAPI
			Element httpResponseStatus = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"http.response.status");
			Node textNode = wrpprElmnt.getOwnerDocument().createTextNode(String.valueOf(this.srcMsg.getStatus()));
			httpResponseStatus.appendChild(textNode);
			restAPIElement.appendChild(httpResponseStatus);
			//append a sub-node named http.response.reason as a child of RestAPI
			Element httpResponseReason = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"http.response.reason");
			textNode = wrpprElmnt.getOwnerDocument().createTextNode(getReason(this.srcMsg.getStatus()));
			httpResponseReason.appendChild(textNode);
			restAPIElement.appendChild(httpResponseReason);
			//append a sub-node named http.target.endpoint.uri as a child of RestAPI
			Element httpTarget = wrpprElmnt.getOwnerDocument().createElementNS(conNmspc,"http.target.endpoint.uri");
			textNode = wrpprElmnt.getOwnerDocument().createTextNode(getTargetEndpointURI(this.srcMsg)	);
			httpTarget.appendChild(textNode);
			restAPIElement.appendChild(httpTarget);
			
			connectivityPropertiesElement.appendChild(restAPIElement);

		}
		
	}

	/**
	 * Drops everything from the first "?", e.g. "a/b?x=1" gives "a/b"; a null target gives "".
	 */
	private String getTargetEndpointURI(RESTCloudMessage srcMsg) {
		String targetUri = CloudAdapterUtil.getTargetURLFromMessage(srcMsg);
		if(targetUri!=null){
			return targetUri.split("\\?")[0];
		}
		return "";
	}
	
	/**
	 * A code with no ClientResponse.Status constant, such as 299, yields an empty reason.
	 */
	private String getReason(int status){
		ClientResponse.Status crStatus = ClientResponse.Status.fromStatusCode(status);
		if(crStatus!=null){
			return crStatus.getReasonPhrase();
		}
		return "";
	}

}
