/* Stand-in for the policy store's application role principal: a role name within an application stripe. */
package oracle.security.jps.principals;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

public class JpsApplicationRole implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String appID;

    /**
     * @param name the role name
     * @param appID the application stripe the role belongs to (null: any)
     */
    public JpsApplicationRole(String name, String appID) {
        this.name = name;
        this.appID = appID;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAppID() {
        return appID;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JpsApplicationRole)) {
            return false;
        }
        JpsApplicationRole r = (JpsApplicationRole) o;
        return name.equals(r.name) && Objects.equals(appID, r.appID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, appID);
    }

    @Override
    public String toString() {
        return "JpsApplicationRole[" + (appID == null ? "" : appID + "/") + name + "]";
    }
}
