/*
 * Turns an operation's property map into OData query settings on top of the REST configuration.
 * The constructor parses three optional string properties: a top/skip entry and comma-separated
 * filter and order-by entries. Each entry is a name, optionally followed by a colon and further
 * text that is dropped. The parsed names are kept in fields exposed by getters and replaceable
 * through setters.
 */
package oracle.cloud.connector.impl.odata;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.cloud.connector.impl.rest.RESTConfiguration;

public class ODataConfiguration extends RESTConfiguration {
    
    /**
     * Holds only the first colon-separated token of TopSkipParameters, so "top:int" gives "top";
     * it stays null when the property is absent.
     */
    private String topSkipParameters;
    private int topSkipParamValue;
    /**
     * Filter field names in the order they appear in FilterParameters; the list starts empty, so a
     * missing property leaves it empty rather than null.
     */
    private List<String> filterParameters = new LinkedList<String>();
    private List<String> orderByParameters = new LinkedList<String>();
    
    public ODataConfiguration(Map operationProperties) {
        super(operationProperties);
        // Set the Top Skip parameters
        final String topOrSkip = (String)operationProperties.get("TopSkipParameters");
        if (topOrSkip != null) {
            StringTokenizer tokenizer = new StringTokenizer(topOrSkip, ":");
            if (tokenizer.hasMoreTokens()) {
                setTopSkipParameters(tokenizer.nextToken());
            }
        }
        // Set the entire Filter parameters
        final String filterString = (String)operationProperties.get("FilterParameters");
        if (filterString != null) {
            // Example: "name:string,age:int" yields ["name", "age"]. StringTokenizer skips empty
            // tokens, so consecutive commas add nothing.
            StringTokenizer tokenizer = new StringTokenizer(filterString, ",");
            while (tokenizer.hasMoreTokens()) {
                StringTokenizer tokenizerInner = new StringTokenizer(tokenizer.nextToken(), ":");
                if (tokenizerInner.hasMoreTokens()) {
                    filterParameters.add(tokenizerInner.nextToken());
                }
            }
        }

        // Set the entire orderby parameters
        final String orderByString = (String)operationProperties.get("OrderByParameters");
        if (orderByString != null) {
            // Parsed the same way as the filter list, keeping one name per comma-separated entry.
            StringTokenizer tokenizer = new StringTokenizer(orderByString, ",");
            while (tokenizer.hasMoreTokens()) {
                StringTokenizer tokenizerInner = new StringTokenizer(tokenizer.nextToken(), ":");
                if (tokenizerInner.hasMoreTokens()) {
                    orderByParameters.add(tokenizerInner.nextToken());
                }
            }
        }
    }

    public String getTopSkipParameters(){
        return topSkipParameters;
    }
    
    public void setTopSkipParameters(String topSkipParameters){
        this.topSkipParameters = topSkipParameters;
    }
    public List<String> getFilterParameters() {
        // Returns the list field itself, so callers that modify it change this configuration.
        return filterParameters;
    }

    public void setFilterParameters(List<String> filterParameters) {
        this.filterParameters = filterParameters;
    }

    public List<String> getOrderByParameters() {
        return orderByParameters;
    }

    public void setOrderByParameters(List<String> orderByParameters) {
        this.orderByParameters = orderByParameters;
    }
}
