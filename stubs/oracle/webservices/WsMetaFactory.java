/* Stand-in for the web-services kit's meta factory: hands out the client factory (JAX-WS RI) and the SAAJ SOAP factory. */
package oracle.webservices;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

public class WsMetaFactory {

    private WsMetaFactory() {
    }

    /** A factory; the kind is ignored (there is only one). */
    public static WsMetaFactory newInstance(ImplType implType) {
        return new WsMetaFactory();
    }

    public ClientFactory createClientFactory() {
        return new ClientFactory();
    }

    /**
     * The SAAJ SOAP 1.1 factory. Its elements are SAAJ's own; they are not OracleSOAPElement.
     */
    public SOAPFactory createSOAPFactory() {
        try {
            return SOAPFactory.newInstance();
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }
}
