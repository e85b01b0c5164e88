/* Stand-in for the application server's user principal: a named principal. */
package weblogic.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user principal, equal to any other user principal of the same name.
 */
public class WLSUserImpl implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public WLSUserImpl(String name) {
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
        String other = ((WLSUserImpl) o).name;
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
