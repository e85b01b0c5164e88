package oracle.cloud.connector.impl.soap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides the tree path information for a hierarchical data element to be returned
 * using one or more XPath expressions. The path expressions can reach a tree leaf directly or 
 * reach a root descendant node after which a global sequence prefix representing the depth of
 * the leaf must be appended to identify it as a leaf (used for flattening structures).
 * 
 * The class also used to store optional namespace prefix mappings/bindings as required in the
 * case of XPath expressions involving XML attributes and/or elements with namespaces.
 */
public class BinaryElementPathInfo {

    private Map<String,List<String>> xpaths = null;
    private Map<String,String> prefixes = null;

    /**
     * Creates a new instance of this class.
     */
    public BinaryElementPathInfo() {
        // Starts with empty mutable maps, so the getters return null only if a setter or the other
        // constructor passes null.
        xpaths = new HashMap<String,List<String>>();
        prefixes = new HashMap<String,String>();
    }
    
    /**
     * Creates a new instance of this class with the supplied XPath expressions and namespace prefixes.
     */
    public BinaryElementPathInfo(Map<String,List<String>> xpaths, Map<String,String> prefixes) {
        // The maps are stored as given. Later changes made by the caller show through the getters.
        this.xpaths = xpaths;
        this.prefixes = prefixes;
    }

    /**
     * Returns a set of zero or more XPath expressions (in the order of culmination as configured)
     * for mapping the hierarchical records associated with the respective element to a flattened
     * leaf data-stream. A culmination (record) point representing a group of flat data streams must 
     * be marked by a sequence prefix containing a hyphen followed by a numerical value indicative
     * of its corresponding 0-based record position.
     * @return A map containing keys of XPath expressions for multi-value and single-value constructs.
     */
    public Map getXpathExpressions() {
        // Returns the stored map itself, so changes to it alter this instance.
        return xpaths;
    }
    
    /**
     * Returns a set of namespace prefix mappings used in this element's XPath expressions.
     * @return A map containing namespace URI and prefix name bindings.
     */
    public Map getNamespacePrefixes() {
        return prefixes;
    }
    
    protected void setXpathExpressions(Map<String,List<String>> xpaths) {
        this.xpaths = xpaths;
    }
    
    protected void setNamespacePrefixes(Map<String,String> prefixes) {
        this.prefixes = prefixes;
    }
    
    public String toString() {
        // Both maps are joined with no separator; a null map contributes an empty string.
        return (xpaths != null ? xpaths.toString() : "") + (prefixes != null ? prefixes.toString() : "");
    }
}
