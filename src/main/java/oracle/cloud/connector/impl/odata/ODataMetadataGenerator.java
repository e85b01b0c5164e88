/*
 * Renders an HTML description of one configured OData operation from an ODataConfiguration.
 * generateHtmlDescription writes an XML declaration, the html body and a heading naming the
 * resource, then delegates to addDetails for the method and the remaining sections. Each section
 * appears only when its configuration value is non-empty or non-null. An operation with no filters
 * therefore gets no Filter Parameters heading.
 */
package oracle.cloud.connector.impl.odata;

import java.io.IOException;
import java.util.List;

public class ODataMetadataGenerator {
    
    /**
     * Source of every rendered value; it is set once by the constructor and only read afterwards.
     */
    private ODataConfiguration restResConfig = null;
    
    public ODataMetadataGenerator(ODataConfiguration restResConfig) {
        this.restResConfig = restResConfig;
    }

    public String generateHtmlDescription() throws IOException {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("<?xml version='1.0' encoding='UTF-8' ?>").
                append("<html>" +
                "<body>");
        strBuilder.append("<h2>Resource ").
                append(restResConfig.getResourceURI() != null ? restResConfig.getResourceURI() : "/").
                append("</h2>");
        addDetails(strBuilder);
        strBuilder.append("</body></html>");
        return strBuilder.toString();
    }

    /**
     * Wraps every section after the method heading in a div indented by 20 pixels. The section
     * order is query, filter, order-by, top/skip, request, then response.
     */
    private void addDetails(StringBuilder strBuilder) {
        strBuilder.append("<h3> Method ").append(restResConfig.getHttpMethod()).append("</h3>");
        strBuilder.append("<div style='margin-left:20px'>");
        List<String> queryParameters = restResConfig.getQueryParameters();
        // A list renders only when it has at least one entry; each value becomes one list item
        // exactly as given, without escaping.
        if(queryParameters.size() > 0){
            strBuilder.append("<h3>Query Parameters</h3><ul>");
            for (String parameter:queryParameters) {
                strBuilder.append("<li>").append(parameter).append("</li>");
            }
            strBuilder.append("</ul>");
        }

        List<String> filterParameters = restResConfig.getFilterParameters();
        if(filterParameters.size() > 0){
            strBuilder.append("<h3>Filter Parameters</h3><ul>");
            for (String parameter:filterParameters) {
                strBuilder.append("<li>").append(parameter).append("</li>");
            }
            strBuilder.append("</ul>");
        }

        List<String> orderByParameters = restResConfig.getOrderByParameters();
        if(orderByParameters.size() > 0){
            strBuilder.append("<h3>Order By</h3><ul>");
            for (String parameter:orderByParameters) {
                strBuilder.append("<li>").append(parameter).append("</li>");
            }
            strBuilder.append("</ul>");
        }

        // Top/skip is a single string rather than a list, so it is tested for null instead of size
        // and rendered as one item.
        String topOrSkipParameters = restResConfig.getTopSkipParameters();
        if(topOrSkipParameters != null){
            strBuilder.append("<h3>Top/Skip</h3><ul>");
            strBuilder.append("<li>").append(topOrSkipParameters).append("</li>");
            strBuilder.append("</ul>");
        }
        
        String requestMediaType = restResConfig.getRequestMediaType();
        if (requestMediaType != null){
            strBuilder.append("<h3>Request</h3>");
            strBuilder.append("<strong>Request Media Type</strong><ul>");
            strBuilder.append("<li>").append(requestMediaType).append("</li>");
            strBuilder.append("</ul>");
            // The sample is appended verbatim inside the ul without li tags, and only when a
            // request media type is also configured; a sample on its own is not shown.
            if (restResConfig.getRequestSample() != null) {
                strBuilder.append("<strong>Request sample</strong><ul>");
                strBuilder.append(restResConfig.getRequestSample());
                strBuilder.append("</ul>");
            }
        }
        String responseMediaType = restResConfig.getResponseMediaType();
        if (responseMediaType != null){
            strBuilder.append("<h3>Response</h3>");
            strBuilder.append("<strong>Response Media Type</strong><ul>");
            strBuilder.append("<li>").append(responseMediaType).append("</li>");
            strBuilder.append("</ul>");
            // The response follows the same rule as the request: its sample shows only alongside a
            // response media type.
            if (restResConfig.getResponseSample() != null) {
                strBuilder.append("<strong>Response sample</strong><ul>");
                strBuilder.append(restResConfig.getResponseSample());
                strBuilder.append("</ul>");
            }
        }
        strBuilder.append("</div>");
    }
}
