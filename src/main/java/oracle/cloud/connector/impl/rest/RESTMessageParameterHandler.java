/*
 * Writes REST query and template parameters into a DOM request element. Each method appends one
 * wrapper in element's namespace and one child per value, named after the parameter, in the ns
 * namespace. Query names pass through RESTTranslatorUtil.normalizedXMLName first, while template
 * names are used unchanged.
 */
package oracle.cloud.connector.impl.rest;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.translator.RESTTranslatorUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class RESTMessageParameterHandler {

    public void insertQueryParams(Element element, String ns, Map<String, List<String>> queryParams,
            CloudInvocationContext context) {
        // An empty map returns without adding a QueryParameters wrapper.
        if (queryParams.size() == 0) {
            return;
        }

        Element queryElement = element.getOwnerDocument().createElementNS(element.getNamespaceURI(), "QueryParameters");
        element.appendChild(queryElement);

        String elemNS = ns;
        Iterator<String> iterator = queryParams.keySet().iterator();

        while (iterator.hasNext()) {
            String name = iterator.next();
            List<String> values = queryParams.get(name);
            // The name is normalized only after the lookup, so the raw key still fetches the
            // values. A parameter with values [1, 2] yields two sibling elements carrying the
            // normalized name.
            name = RESTTranslatorUtil.normalizedXMLName(name);
            for (String value : values) {
                Document ownerDocument = queryElement.getOwnerDocument();

                Element queryFieldElement = ownerDocument.createElementNS(elemNS, name);
                Text textNode = ownerDocument.createTextNode(value);
                queryFieldElement.appendChild(textNode);
                queryElement.appendChild(queryFieldElement);
            }
        }
    }
    
    public void insertTemplateParams(Element element, String ns, Map<String, String> templateParams,
            CloudInvocationContext context) {
        // Template parameters hold a single value each, so each key yields exactly one element; an
        // empty map adds no wrapper.
        if (templateParams.size() == 0) {
            return;
        }

        Element templateElement =
            element.getOwnerDocument().createElementNS(element.getNamespaceURI(), "TemplateParameters");
        element.appendChild(templateElement);

        String elemNS = ns;
        Iterator<String> iterator = templateParams.keySet().iterator();

        while (iterator.hasNext()) {
            String name = iterator.next();
            String value = templateParams.get(name);
            Document ownerDocument = templateElement.getOwnerDocument();

            // The key becomes the element name as it stands, without the normalization applied to
            // query names.
            Element queryFieldElement = ownerDocument.createElementNS(elemNS, name);
            Text textNode = ownerDocument.createTextNode(value);
            queryFieldElement.appendChild(textNode);
            templateElement.appendChild(queryFieldElement);
        }
    }

}
