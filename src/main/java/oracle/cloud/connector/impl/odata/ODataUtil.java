/*
 * Converts an outgoing REST message into one operation element for an OData call. The payload is
 * nested under an element named after the target operation, and the message's query and template
 * parameters become grouped child elements. Parsing helpers pull the $filter, $orderby, $top/$skip
 * and parenthesised key entries out of the parameter maps, removing what they consume. Insert
 * helpers then turn each resulting map into a wrapper element with one child per entry. Because
 * extraction changes the maps, every parsing call must run before insertQueryParams and
 * insertTemplateParams, which emit whatever is left.
 */
package oracle.cloud.connector.impl.odata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.wsdl.Definition;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTUtil;
import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Utility class containing  
 * odata specfic helper methods.
 */
public class ODataUtil extends RESTUtil 
{
		
	/**
	 * Wrap the REST message present in <code>restCloudMessage</code> 
	 * within an odata document node. The operation name is taken 
	 * from <code>context.getTargetOperationName()</code>
	 *  
	 * @param restCloudMessage - rest message to process
	 * @param context - invocation context
	 * @return odata cloud message 
	 */
	public static CloudMessage wrapRestRequestWithinOperationNode(
			RESTCloudMessage restCloudMessage, 
			CloudInvocationContext context)
			throws CloudInvocationException
	{
		
			// The payload is a DOM Element or, for a message without body content, a Document (its
			// root element is taken); any other payload fails here with ClassCastException.
			Object payload = restCloudMessage.getMessagePayload();
			Element messagePayload = payload instanceof Document ? ((Document) payload).getDocumentElement() : (Element) payload;
			
			Element executeRequestElement = null;
			
			Definition iWSDL = context.getIntegrationWSDL();
			// The operation element and every wrapper element use the integration WSDL's target
			// namespace with "/types" appended, so "urn:svc" becomes "urn:svc/types".
			String namespace = iWSDL.getTargetNamespace()+"/types";
			
			
			// With no payload there is no owner document to create nodes in, so a fresh document
			// is built. Otherwise the operation element is created in the payload's document and
			// the payload is moved under it as its first child.
			if(messagePayload == null)
				executeRequestElement = createEmptyElement(context, context.getTargetOperationName(), namespace);
			else 
			{
				Document document = messagePayload.getOwnerDocument();
	            executeRequestElement =  document.createElementNS(namespace, context.getTargetOperationName());
	            executeRequestElement.appendChild(messagePayload);
			}
			
			Map<String, List<String>> queryParam =  restCloudMessage.getQueryParameters();
			Map<String, String> templateParam = restCloudMessage.getTemplateParameters();
			
			// Each helper removes the keys it consumes from the same queryParam or templateParam
			// map passed to the two last insert calls. Without these calls going first, key
			// entries would also be written under TemplateParameters.
			Map<String, String> filterParam = getFilterParams(queryParam);
			Map<String, String> orderByParam = getOrderByParams(queryParam);
			Map<String, String> topSkipParam = getTopSkipParam(queryParam);
			Map<String, String> keyParam = getKeyParams(templateParam);
			
				
			// Wrappers are appended in call order, so children follow the payload as
			// KeyParameters, FilterParameters, OrderByParameters, TopOrSkipParameters,
			// QueryParameters, TemplateParameters, and any group whose map is empty is omitted.
			insertKeyParams(executeRequestElement, namespace, keyParam);	
			
			insertFilterParams(executeRequestElement, namespace, filterParam);
			
			insertOrderByParams(executeRequestElement, namespace, orderByParam);
			
			insertTopSkipParams(executeRequestElement, namespace, topSkipParam);
			
			insertQueryParams(executeRequestElement, namespace, queryParam);
			
			insertTemplateParams(executeRequestElement, namespace, templateParam);
            
            CloudMessageFactory cloudMessageFactory = CloudMessageFactory.newInstance();
            
            return cloudMessageFactory.createCloudMessage(executeRequestElement);
    	
	}
	
	
	private static Map<String, String> getOrderByParams(Map<String, List<String>> queryParam)
	{
		// Only the first $orderby value is parsed, and the whole key is removed, so any further
		// values are not emitted.
		List<String> list = queryParam.get("$orderby");
		
		if(list != null && list.size() > 0)
		{
			queryParam.remove("$orderby");
			
			return getOrderByMap(list.get(0));
		}
		
		return Collections.emptyMap();
	}
	
	/**
	 * Splits on commas and keys each trimmed clause by its first space-separated word, so "Name
	 * desc, Price" gives {Name="Name desc", Price="Price"}. A repeated property keeps its last
	 * clause.
	 */
	private static Map<String, String> getOrderByMap(String orderBy) 
	{
		Map<String, String> orderByMap = new HashMap<String, String>();
		
		String [] orderBys = orderBy.split(",");
		for (String orderBySplitted : orderBys)
		{
			orderBySplitted = orderBySplitted.trim();
			String [] orderBy_Types = orderBySplitted.split(" ");
			
			orderByMap.put(orderBy_Types[0], orderBySplitted);
		}
		
		return orderByMap;
	}


	private static Map<String, String> getFilterParams(Map<String, List<String>> queryParam)
	{
		// Same shape as getOrderByParams: only the first $filter value is parsed and the key is
		// removed from queryParam.
		List<String> list = queryParam.get("$filter");
		
		if(list != null && list.size() > 0)
		{
			queryParam.remove("$filter");
			
			return getFilterMap(list.get(0));
		}
		
		return Collections.emptyMap();
	}
	
	private static Map<String, String> getFilterMap(String filter) 
	{
		 Map<String, String > filterMap =  new HashMap<String, String>();
		 if(filter != null)
		 {
		 	// StringTokenizer treats runs of spaces as one delimiter and returns no empty tokens.
		 	StringTokenizer tokenizer = new StringTokenizer(filter, " ");
		 	Stack<String> operator = new Stack<String>();
		 	Stack<String> element = new Stack<String>();
		 	while(tokenizer.hasMoreTokens())
		 	{
		 		String filterString = tokenizer.nextToken();
		 		
		 		// Any token beginning with "eq" counts as the operator, and any beginning with
		 		// "and" is dropped. Every other token, including other comparison words, is pushed
		 		// as an operand.
		 		if(filterString.indexOf("eq") == 0)
		 		{
		 			operator.push("eq");
		 			continue;
		 		}
		 		
		 		if(filterString.indexOf("and") == 0)
		 			continue;
		 		
		 		element.push(filterString);
		 		
		 	}
		 	
		 	// Pairs come off the top of the stack, value first then key, one per operator. "Name
		 	// eq 'Bob' and Id eq 5" leaves operands [Name, 'Bob', Id, 5] and yields {Id="5",
		 	// Name="'Bob'"}, with the quotes kept. The loop stops once fewer than two operands or
		 	// no operators remain.
		 	while(!operator.isEmpty() || !element.isEmpty())
		 	{
		 		if(element.size() >= 2 && !operator.isEmpty())
		 		{
			 		operator.pop();
			 		String filterValue = element.pop();
			 		String filterKey = element.pop();  
			 		filterMap.put(filterKey, filterValue);
		 		}
		 		else
		 		{
		 			break;
		 		}
		 	}
		 	return filterMap;
		 }
		 
		 return filterMap;
	}
	
	/**
	 * At most one of $top and $skip is recorded. If $top is present, its first value goes under
	 * "top" and $skip is not read. A $skip entry then stays in queryParam, where insertQueryParams
	 * passes over it because of its "$" prefix.
	 */
	private static Map<String, String> getTopSkipParam(Map<String, List<String>> queryParam){
		
		List<String> list = queryParam.get("$top");
		Map<String, String> map = new HashMap<String, String>();
		
		if(list != null) 
		{
			queryParam.remove("$top");
			
			map.put("top", list.get(0));
			
			return map;
		} 
		
		list = queryParam.get("$skip");
		
		if(list != null) 
		{
			queryParam.remove("$skip");
			
			map.put("skip", list.get(0));
			
			return map;
		}
		
		return Collections.emptyMap();
	}
	
	/**
	 * For each template key containing both parentheses, the text before "(" and the text inside
	 * the parentheses are joined by "_". The value is cut to the text inside its own parentheses,
	 * so key "Orders(OrderID)" with value "Orders(7)" gives "Orders_OrderID"="7".
	 */
	private static Map<String, String> getKeyParams(Map<String, String> templateParam)
	{
		Map<String, String> map = new HashMap<String, String>();
		
		if(templateParam != null)
		{
			Set<String> keySet = templateParam.keySet();
			Iterator<String> keyIterator = keySet.iterator();
			while(keyIterator.hasNext())
			{
				String key = keyIterator.next();
				if(key.indexOf("(") >= 0 && key.indexOf(")") >= 0)
				{
					String primaryKey = key.substring(0, key.indexOf("("))+"_"+
							key.substring(key.indexOf("(")+1, key.indexOf(")"));
					
					String value = templateParam.get(key);
					
					
					String primaryValue = value.substring(value.indexOf("(") + 1, value.indexOf(")"));
					
					map.put(primaryKey, primaryValue);
					
					// Removing through the iterator avoids ConcurrentModificationException and
					// keeps the entry out of the TemplateParameters group written later.
					keyIterator.remove();
				}
			}
		}
		
		return map;
	}
	
	
	/**
	 * Called only when the message has no payload. The element is created in a new empty document
	 * but not appended as its root. A parser configuration failure is rethrown as
	 * CloudInvocationException.
	 */
	private static  Element createEmptyElement(CloudInvocationContext context, String elementName, String namespace)
			throws CloudInvocationException
	{
        DocumentBuilder docBuilder = null;
        try
        {
            DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
            docBuilder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			throw new CloudInvocationException(e);
		}

        Document document = docBuilder.newDocument();
        return document.createElementNS(namespace, elementName);
	}			

	
	private static void insertTemplateParams(Element element, String ns, Map<String, String> templateParams)
	{
		// Template entries left after getKeyParams each become one child named after the key, with
		// the value as text. Children use a fixed types namespace rather than ns.
		if(templateParams.size() == 0)
            return;
		
		Element templateElement = element.getOwnerDocument().createElementNS(ns, "TemplateParameters");
		
		element.appendChild(templateElement);
		
		Iterator<String> iterator = templateParams.keySet().iterator();
		
		while(iterator.hasNext())
		{
			String name = iterator.next();
			String value = templateParams.get(name);
			
			Document ownerDocument = templateElement.getOwnerDocument();
			
			Element queryFieldElement = ownerDocument.createElementNS("http://xml.oracle.com/types",  name);
			
			Text textNode = ownerDocument.createTextNode(value);
			
			queryFieldElement.appendChild(textNode);
			
			templateElement.appendChild(queryFieldElement);
			                            
		}
	}
	
	private static void insertQueryParams(Element element, String ns, Map<String, List<String>> queryParams)
	{
		if(queryParams.size() == 0)
            return;
		
		Element queryElement = element.getOwnerDocument().createElementNS(ns, "QueryParameters");
		
		element.appendChild(queryElement);
		
		Iterator<String> iterator = queryParams.keySet().iterator();
		
		while(iterator.hasNext())
		{
			String name = iterator.next();
			
			// Names starting with "$" are skipped, which covers system options the parsers did not
			// consume, such as $skip when $top was also given.
			if(name.startsWith("$"))
				continue;
			
			List<String> values = queryParams.get(name);
			
			// A parameter with several values yields several sibling elements of the same name, in
			// list order.
			for(String value	:	values)
			{
				Document ownerDocument = queryElement.getOwnerDocument();
				
				Element queryFieldElement = ownerDocument.createElementNS("http://xml.oracle.com/types",  name);
				
				Text textNode = ownerDocument.createTextNode(value);
				
				queryFieldElement.appendChild(textNode);
				
				queryElement.appendChild(queryFieldElement);
			}
		}
		
	}
	

	private static void insertFilterParams(Element element, String ns, Map<String, String> filterParams)
	{
		if(filterParams.size() == 0)
            return;
		
		Element queryElement = element.getOwnerDocument().createElementNS(ns, "FilterParameters");
		
		element.appendChild(queryElement);
		
		Iterator<String> iterator = filterParams.keySet().iterator();
		
		while(iterator.hasNext())
		{
			String name = iterator.next();
			String value = filterParams.get(name);
			
			Document ownerDocument = queryElement.getOwnerDocument();
			
			// Each filter key becomes an element name, so a key that is not a valid XML name makes
			// createElementNS throw DOMException.
			Element queryFieldElement = ownerDocument.createElementNS("http://xml.oracle.com/types",  name);
			
			Text textNode = ownerDocument.createTextNode(value);
			
			queryFieldElement.appendChild(textNode);
			
			queryElement.appendChild(queryFieldElement);
		}
		
	}
	
	
	private static void insertOrderByParams(Element element, String ns, Map<String, String> orderByParams)
	{
		if(orderByParams.size() == 0)
            return;
		
		Element queryElement = element.getOwnerDocument().createElementNS(ns, "OrderByParameters");
		
		element.appendChild(queryElement);
		
		Iterator<String> iterator = orderByParams.keySet().iterator();
		
		// Children follow HashMap iteration order, not the order of the $orderby string. Each
		// child holds its full clause, such as "Name desc".
		while(iterator.hasNext())
		{
			String name = iterator.next();
			String value = orderByParams.get(name);
			
			Document ownerDocument = queryElement.getOwnerDocument();
			
			Element queryFieldElement = ownerDocument.createElementNS("http://xml.oracle.com/types",  name);
			
			Text textNode = ownerDocument.createTextNode(value);
			
			queryFieldElement.appendChild(textNode);
			
			queryElement.appendChild(queryFieldElement);
		}
		
	}

	private static void insertTopSkipParams(Element element, String ns, Map<String, String> topSkipParams)
	{
		// The map holds at most one entry, so this wrapper gets a single child named "top" or
		// "skip".
		if(topSkipParams.size() == 0)
            return;
		
		Element queryElement = element.getOwnerDocument().createElementNS(ns, "TopOrSkipParameters");
		
		element.appendChild(queryElement);
		
		Iterator<String> iterator = topSkipParams.keySet().iterator();
		
		while(iterator.hasNext())
		{
			String name = iterator.next();

			
			String value = topSkipParams.get(name);
			
			Document ownerDocument = queryElement.getOwnerDocument();
			
			Element queryFieldElement = ownerDocument.createElementNS("http://xml.oracle.com/types",  name);
			
			Text textNode = ownerDocument.createTextNode(value);
			
			queryFieldElement.appendChild(textNode);
			
			queryElement.appendChild(queryFieldElement);
		}
		
	}
	

	
	private static void insertKeyParams(Element element, String ns, Map<String, String> keyParams)
	{
		if(keyParams.size() == 0)
            return;
		
		Element queryElement = element.getOwnerDocument().createElementNS(ns, "KeyParameters");
		
		element.appendChild(queryElement);
		
		Iterator<String> iterator = keyParams.keySet().iterator();
		
		while(iterator.hasNext())
		{
			String name = iterator.next();

			String value = keyParams.get(name);
			
			Document ownerDocument = queryElement.getOwnerDocument();
			
			// Child names take the "Entity_Key" form built by getKeyParams, and each holds the
			// bare value taken from inside the parentheses.
			Element queryFieldElement = ownerDocument.createElementNS("http://xml.oracle.com/types",  name);
			
			Text textNode = ownerDocument.createTextNode(value);
			
			queryFieldElement.appendChild(textNode);
			
			queryElement.appendChild(queryFieldElement);
		}
		
	}
}
