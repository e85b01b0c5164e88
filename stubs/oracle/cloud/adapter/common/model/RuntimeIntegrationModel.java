/* Stand-in for the adapters' runtime model of an integration: the WSDL it was built from and the service it targets. */
package oracle.cloud.adapter.common.model;

import javax.wsdl.Definition;

public class RuntimeIntegrationModel {
    private Definition definition;
    private SourceWSDLMetadata sourceWSDLMetadata;

    public RuntimeIntegrationModel() {
    }

    public RuntimeIntegrationModel(Definition definition, SourceWSDLMetadata sourceWSDLMetadata) {
        this.definition = definition;
        this.sourceWSDLMetadata = sourceWSDLMetadata;
    }

    public Definition getDefinition() {
        return definition;
    }

    public void setDefinition(Definition definition) {
        this.definition = definition;
    }

    /** The SOAP service described by the WSDL; null when it declares none. */
    public SourceWSDLMetadata getSourceWSDLMetadata() {
        return sourceWSDLMetadata;
    }

    public void setSourceWSDLMetadata(SourceWSDLMetadata sourceWSDLMetadata) {
        this.sourceWSDLMetadata = sourceWSDLMetadata;
    }
}
