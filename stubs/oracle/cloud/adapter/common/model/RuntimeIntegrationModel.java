/* Stand-in for the adapters' runtime model of an integration: the service its WSDL targets. */
package oracle.cloud.adapter.common.model;

public class RuntimeIntegrationModel {
    private final SourceWSDLMetadata sourceWSDLMetadata;

    public RuntimeIntegrationModel(SourceWSDLMetadata sourceWSDLMetadata) {
        this.sourceWSDLMetadata = sourceWSDLMetadata;
    }

    /** The SOAP service described by the WSDL; null when it declares none. */
    public SourceWSDLMetadata getSourceWSDLMetadata() {
        return sourceWSDLMetadata;
    }
}
