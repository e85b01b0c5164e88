/* Stand-in for the web-services kit's JAX-WS service delegate: the JAX-WS RI's delegate, which can list its ports without loading more from the WSDL. */
package oracle.j2ee.ws.common.jaxws;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;

import com.sun.xml.ws.client.WSServiceDelegate;

public class ServiceDelegateImpl extends WSServiceDelegate {

    public ServiceDelegateImpl(URL wsdlDocumentLocation, QName serviceName, Class<? extends Service> serviceClass,
            WebServiceFeature... features) {
        super(wsdlDocumentLocation, serviceName, serviceClass, features);
    }

    /** The names of the ports the delegate knows now (added ones and those of its WSDL). */
    public Iterator<QName> getPortsNoInitPortsFromWSDL() {
        return new ArrayList<QName>(getQNameToPortInfoMap().keySet()).iterator();
    }
}
