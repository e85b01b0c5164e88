/*
 * Stand-in for the web-services kit's SAAJ message class. Only a base type here: the SAAJ
 * messages of the class path are not instances of it.
 */
package oracle.j2ee.ws.saaj.soap;

import javax.xml.soap.SOAPMessage;

public abstract class MessageImpl extends SOAPMessage {

    /** The property's value, or null. */
    @Override
    public abstract Object getProperty(String property);
}
