/*
 * Stand-in for the web-services kit's SOAP element type: a SAAJ element that can carry its
 * content as a binary attachment. Only an interface here: SAAJ's own elements do not implement it.
 */
package oracle.webservices.soap;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPElement;

public interface OracleSOAPElement extends SOAPElement {

    /** Sets the element's content to the data of the handler (sent as an attachment). */
    void setDataHandler(DataHandler dataHandler);
}
