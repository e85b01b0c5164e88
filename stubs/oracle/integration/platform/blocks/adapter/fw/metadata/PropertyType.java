/* Stand-in for the host's JCA metadata binding of a <property name="" value=""/> element: a plain holder. */
package oracle.integration.platform.blocks.adapter.fw.metadata;

public class PropertyType {

    private String name;
    private String value;

    public PropertyType() {
    }

    public PropertyType(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
