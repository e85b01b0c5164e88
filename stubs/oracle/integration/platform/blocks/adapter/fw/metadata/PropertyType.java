/* Stand-in for the host's JCA metadata binding of a <property name="" value=""/> element: a plain holder. */
package oracle.integration.platform.blocks.adapter.fw.metadata;

public class PropertyType {

    private final String name;
    private final String value;

    public PropertyType(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
