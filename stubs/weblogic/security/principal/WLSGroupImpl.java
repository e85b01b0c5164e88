/* Stand-in for the application server's group principal: a named principal. */
package weblogic.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * A group principal, equal to any other group principal of the same name.
 */
public class WLSGroupImpl implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public WLSGroupImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String other = ((WLSGroupImpl) o).name;
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
