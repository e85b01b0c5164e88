/* Stand-in for the host's cloud adapter inbound endpoint activation spec: a plain bean the host fills. */
package oracle.tip.adapter.cloud;

import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.api.WSDLFaultsTranslationAware;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDElement;

public class CloudActivationSpec implements WSDLFaultsTranslationAware {

    private Definition definition;
    private Map<String, String> operationProperties = new HashMap<String, String>();
    private CredentialStoreFrameworkWrapper csfWrapper;
    private XMLSchema nxsdSchema;
    private XMLSchema outputNXSDSchema;
    private Map<String, XMLSchema> allFaultSchemas;
    private Map<String, XSDElement> allFaultElements;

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

    /** Schema of the native request format, or null. */
    public XMLSchema getNXSDSchema() {
        return nxsdSchema;
    }

    public void setNXSDSchema(XMLSchema nxsdSchema) {
        this.nxsdSchema = nxsdSchema;
    }

    /** Schema of the native response format, or null. */
    public XMLSchema getOutputNXSDSchema() {
        return outputNXSDSchema;
    }

    public void setOutputNXSDSchema(XMLSchema outputNXSDSchema) {
        this.outputNXSDSchema = outputNXSDSchema;
    }

    public Map<String, XMLSchema> getAllFaultSchemas() {
        return allFaultSchemas;
    }

    public void setAllFaultSchemas(Map<String, XMLSchema> allFaultSchemas) {
        this.allFaultSchemas = allFaultSchemas;
    }

    public Map<String, XSDElement> getAllFaultElements() {
        return allFaultElements;
    }

    public void setAllFaultElements(Map<String, XSDElement> allFaultElements) {
        this.allFaultElements = allFaultElements;
    }
}
