/* Stand-in for the web-services kit's client factory: creates JAX-WS (RI) services. */
package oracle.webservices;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class ClientFactory {

    public ClientFactory() {
    }

    /** A service with no WSDL; ports are added with Service.addPort. */
    public Service create(QName serviceName) {
        return Service.create(serviceName);
    }

    /** A service described by the WSDL at wsdlLocation. */
    public Service create(URL wsdlLocation, QName serviceName) {
        return Service.create(wsdlLocation, serviceName);
    }
}
