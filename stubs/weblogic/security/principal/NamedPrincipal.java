/* Stand-in for the application server's principal base class: a named principal. */
package weblogic.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal equal to any other principal of the same class and name.
 */
public abstract class NamedPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    protected NamedPrincipal(String name) {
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
        String other = ((NamedPrincipal) o).name;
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
