/*
 * Builds an HTML page that describes a resource from an AS2Configuration. generateHtmlDescription
 * writes the resource URI and a link to the endpoint URL. addDetails then adds the HTTP method
 * and, for the /as2 and /mdn resource URIs only, a fixed description.
 */
package oracle.cloud.connector.impl.as2;

import java.io.IOException;

public class AS2MetadataGenerator {
	private AS2Configuration as2ResourceConfig = null;
	
	public AS2MetadataGenerator(AS2Configuration restResConfig) {
		this.as2ResourceConfig = restResConfig;
	}

	public String generateHtmlDescription() throws IOException {

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<html><body>");
		// Each heading closes before its value, so the value follows the h2 element rather than
		// sitting inside it.
		strBuilder.append("<h2>Resource: ").append("</h2>").append(as2ResourceConfig.getResourceURI());
		strBuilder.append("<h2>Endpoint URL: ").append("</h2>").append("<a href=\"")
				.append(as2ResourceConfig.getEndpointUrl()).append("\">")
				.append(as2ResourceConfig.getEndpointUrl()).append("</a>").append("\n");
		addDetails(strBuilder);
		strBuilder.append("</body></html>");

		return strBuilder.toString();
	}

	private void addDetails(StringBuilder strBuilder) {

		strBuilder.append("<h2>Method: ").append("</h2>").append(as2ResourceConfig.getHttpMethod());

		// These are exact, case-sensitive matches, so any other URI, such as "/as2/", gets only
		// the method line.
		if (as2ResourceConfig.getResourceURI().equals("/as2")) {
			strBuilder.append("<h2>Description: ");
			strBuilder.append("</h2>");
			strBuilder.append("Receives AS2 business messages such as purchase orders.");
		} else if (as2ResourceConfig.getResourceURI().equals("/mdn")) {
			strBuilder.append("<h2>Description: ");
			strBuilder.append("</h2>");
			strBuilder.append("Receives AS2 MDN (electronic return receipts) that your "
					+ "partner may send back to acknowledge the business messages you sent them.");
		}
	}
}
