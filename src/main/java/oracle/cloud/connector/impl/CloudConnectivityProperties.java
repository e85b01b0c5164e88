package oracle.cloud.connector.impl;

import oracle.cloud.connector.util.XMLHelper;

import org.w3c.dom.Element;

/**
 * Cloud endpoint connectivity properties wrapper.
 * <p/>
 * This class wraps the xml element {@code connectivityProperties} from the operation metadata and give a convenience 
 * method to extract the value based on the xpath.
 */
public class CloudConnectivityProperties {

    private final XMLHelper helper;
    private final Element element;

    public CloudConnectivityProperties(Element connectivityPropertiesNode) {

        // A null element gives a null helper, so get returns null for every xpath instead of
        // failing.
        helper = (connectivityPropertiesNode == null) ? null : new XMLHelper(connectivityPropertiesNode);
        element = connectivityPropertiesNode;
    }

    /**
     * Extract the value from the cloud connectivity properties based on the given xpath string.
     * <p/>
     * For example, 
     * <pre>
     * {@code
     * <connectivityProperties>
     *     <property>
     *       <name>defaultPort</name>
     *       <value>443</value>
     *     </property>
     * </connectivityProperties>
     * }
     * </pre>
     * 
     * Xpath string - property/name[normalize-space(text())='defaultPort']/../value
     * <p/>
     * @param xpath to be used to extract the value from the connectivity properties.
     * @return return the value if matching xpath exist else null is returned.
     */
    public String get(String xpath) {
        if (helper == null) {
            return null;
        }
        return helper.getTextContent(xpath);
    }


    public Element getElement() {
        // Returns the wrapped element itself, which may be null.
        return element;
    }
}
