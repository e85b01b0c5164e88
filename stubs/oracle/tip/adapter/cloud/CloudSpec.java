/* Stand-in for what the host's activation and interaction specs share: a plain bean the host fills. */
package oracle.tip.adapter.cloud;

import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.api.WSDLFaultsTranslationAware;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDElement;

abstract class CloudSpec implements WSDLFaultsTranslationAware {

    private Definition definition;
    private Map<String, String> operationProperties = new HashMap<String, String>();
    private CredentialStoreFrameworkWrapper csfWrapper;

    /** The integration WSDL. */
    public Definition getDefinition() {
        return definition;
    }

    public void setDefinition(Definition definition) {
        this.definition = definition;
    }

    /** The operation (interaction) properties. */
    public Map<String, String> getOperationProperties() {
        return operationProperties;
    }

    public void setOperationProperties(Map<String, String> operationProperties) {
        this.operationProperties = operationProperties;
    }

    /** The credential store, or null. */
    public CredentialStoreFrameworkWrapper getCSFWraper() {
        return csfWrapper;
    }

    public void setCSFWraper(CredentialStoreFrameworkWrapper csfWrapper) {
        this.csfWrapper = csfWrapper;
    }

    /** Schema of the native request format: none here. */
    public XMLSchema getNXSDSchema() {
        return null;
    }

    /** Schema of the native response format: none here. */
    public XMLSchema getOutputNXSDSchema() {
        return null;
    }

    /** No fault schemas here. */
    public Map<String, XMLSchema> getAllFaultSchemas() {
        return null;
    }

    /** No fault elements here. */
    public Map<String, XSDElement> getAllFaultElements() {
        return null;
    }
}
