/*
 * Resolves XPath namespace prefixes from a map keyed by prefix. getPrefix always returns null, and
 * getPrefixes returns every prefix whatever URI is passed.
 */
package oracle.cloud.connector.impl.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class SimpleNamespaceContext implements NamespaceContext {
    private Map mPrefixNamespaceMap = null;

    public SimpleNamespaceContext() {
        mPrefixNamespaceMap = new HashMap();
    }

    /**
     * The given map is stored, not copied, so addNamespace writes into the caller's map.
     */
    public SimpleNamespaceContext(Map nsMap) {
        mPrefixNamespaceMap = nsMap;
    }


    public String getNamespaceURI(String prefix) {
        return ((String)mPrefixNamespaceMap.get(prefix));
    }

    public String getPrefix(String nsuri) {
        return null;
    }

    public Iterator getPrefixes(String nsuri) {
        return mPrefixNamespaceMap.keySet().iterator();
    }

    public void addNamespace(String prefix, String nsuri) {
        mPrefixNamespaceMap.put(prefix, nsuri);
    }
}
