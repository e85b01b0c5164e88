/*
 * Stand-in for the web-services kit's SAAJ message class. Only a base type here (message
 * properties kept in a map): the SAAJ messages of the class path are not instances of it.
 */
package oracle.j2ee.ws.saaj.soap;

import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

public abstract class MessageImpl extends SOAPMessage {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    protected MessageImpl() {
    }

    @Override
    public void setProperty(String property, Object value) {
        properties.put(property, value);
    }

    /** The property's value, or null. */
    @Override
    public Object getProperty(String property) {
        return properties.get(property);
    }
}
