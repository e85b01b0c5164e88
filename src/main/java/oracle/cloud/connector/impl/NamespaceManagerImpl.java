/*
 * Keeps a mutable prefix-to-namespace map and invents prefixes ns0, ns1 and so on for namespaces
 * it has not seen. loadPrefixes walks a DOM tree recursively and records each prefixed xmlns
 * declaration whose namespace is not yet mapped. It also creates a prefix for each element's
 * default namespace. Lookups in both directions read the same map, and the prefix counter only
 * grows across calls.
 */
package oracle.cloud.connector.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connector.api.NamespaceManager;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NamespaceManagerImpl implements NamespaceManager {
	
	Map<String, String> namespaceMap = new HashMap<String, String>();
	String prefixPrefix = "ns";
	int prefixIndex = 0;

	public String getNamespaceURI(String prefix) {
		return namespaceMap.get(prefix);
	}

	/**
	 * Linear scan over the map; returns null when the namespace is not mapped.
	 */
	public String getPrefix(String namespaceURI) {
		String nsPrefix = null;
		for (String prefix : namespaceMap.keySet()) {
			String ns = namespaceMap.get(prefix);
			if (ns.equals(namespaceURI)) {
				nsPrefix = prefix;
				break;
			}
		}
		
		return nsPrefix;
	}

	/**
	 * Ignores its argument and returns every mapped prefix.
	 */
	public Iterator getPrefixes(String namespaceURI) {
		return namespaceMap.keySet().iterator();
	}
	
	@Override
	public String getOrCreatePrefix(String namespace) {
		return getOrCreatePrefix(namespace, null);
	}

	public String getOrCreatePrefix(String namespace, Node context) {
		String prefix = getPrefix(namespace);
		if (prefix == null) {
			prefix = createNewPrefix(context);
			namespaceMap.put(prefix, namespace);
		}
		
		return prefix;
	}
	
	private String createNewPrefix(Node context) {
		// With ns0 and ns1 mapped and prefixIndex at 0, the loop tries ns0 and ns1 and returns
		// ns2, leaving prefixIndex at 3.
		String prefix = prefixPrefix + prefixIndex;
		if (context == null) {
			// For a global lookup, the prefix has to be globally unique
			while (getNamespaceURI(prefix) != null) {
				prefixIndex++;
				prefix = prefixPrefix + prefixIndex;
			}
		} else while (getNamespaceURI(prefix) != null
				|| context.lookupNamespaceURI(prefix) != null) {
			// For the context-based lookup, the prefix has to be unique within 
			// the context
			prefixIndex++;
			prefix = prefixPrefix + prefixIndex;
		}
		
		// Moves past the returned prefix so the next call starts after it.
		prefixIndex++;
		
		return prefix;
	}
	
	@Override
	public void loadPrefixes(Node node) {
		NamedNodeMap nodeMap = node.getAttributes();
		if (nodeMap != null) {
			String targetNS = null;
			for (int i = 0; i < nodeMap.getLength(); i++) {
				Node attrNode = nodeMap.item(i);				
				if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attr = (Attr) attrNode;
					String attributeName = attr.getName();
					if (attributeName.startsWith("xmlns")) {
						if (attributeName.indexOf(":") != -1) {
							// Takes the part after the colon, so xmlns:soap gives soap.
							String prefixPart = attributeName.split(":")[1];
							String ns = attr.getValue();
							// A namespace already mapped keeps its first prefix, while a new
							// namespace under an existing prefix overwrites that prefix's entry.
							if (!namespaceMap.containsValue(ns)) {
								namespaceMap.put(prefixPart, ns);
							}
						} else {
							// An unprefixed xmlns declares the default namespace, which gets a
							// prefix unique within this node's scope after the loop.
							targetNS = attr.getValue();
						}
					}
				}
			}
			if (targetNS != null) {
				getOrCreatePrefix(targetNS, node);
			}
		}
		
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {

			Node toProcess = nl.item(i);
			// Recurses only into element children.
			if (toProcess.getNodeType() == Node.ELEMENT_NODE)
				loadPrefixes(toProcess);

		}
	}
	
	public void printNamespaces() {
		Iterator mapIterator = namespaceMap.entrySet().iterator();
		while (mapIterator.hasNext()) {
			// Each mapping is logged at FINE level.
			Map.Entry mapElement = (Map.Entry) mapIterator.next();
			Logger.getLogger("oracle.soa.adapter").log(Level.FINE, mapElement.getKey() + " : " 
					+ mapElement.getValue());
		}
	}
}
