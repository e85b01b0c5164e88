/* Stand-in for the web-services kit's client factory: creates JAX-WS (RI) services. */
package oracle.webservices;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class ClientFactory {

    /** A service with no WSDL; ports are added with Service.addPort. */
    public Service create(QName serviceName) {
        return Service.create(serviceName);
    }
}
