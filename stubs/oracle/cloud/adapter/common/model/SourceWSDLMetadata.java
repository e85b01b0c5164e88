/* Stand-in for the adapters' model of a target SOAP service taken from its WSDL: a plain holder. */
package oracle.cloud.adapter.common.model;

import javax.xml.namespace.QName;

public class SourceWSDLMetadata {
    private String soapVersion;
    private String wsdlTargetNamespace;
    private String portName;
    private QName wsdlPortType;
    private String endpointURL;
    private QName serviceName;

    /** The name of a CommonConstants.SOAP_VERSION constant. */
    public String getSOAPVersion() {
        return soapVersion;
    }

    public void setSOAPVersion(String soapVersion) {
        this.soapVersion = soapVersion;
    }

    public String getWsdlTargetNamespace() {
        return wsdlTargetNamespace;
    }

    public void setWsdlTargetNamespace(String wsdlTargetNamespace) {
        this.wsdlTargetNamespace = wsdlTargetNamespace;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public QName getWsdlPortType() {
        return wsdlPortType;
    }

    public void setWsdlPortType(QName wsdlPortType) {
        this.wsdlPortType = wsdlPortType;
    }

    public String getEndpointURL() {
        return endpointURL;
    }

    public void setEndpointURL(String endpointURL) {
        this.endpointURL = endpointURL;
    }

    public QName getServiceName() {
        return serviceName;
    }

    public void setServiceName(QName serviceName) {
        this.serviceName = serviceName;
    }
}
