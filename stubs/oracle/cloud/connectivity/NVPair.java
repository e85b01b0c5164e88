/* Stand-in for the connectivity library's name/value pair: a plain holder. */
package oracle.cloud.connectivity;

public class NVPair {
    private final String name;
    private final Object value;

    public NVPair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The value as text; null stays null. */
    public String getStringValue() {
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return name + "=" + getStringValue();
    }
}
