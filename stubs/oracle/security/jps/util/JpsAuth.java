/*
 * Stand-in for the security platform's authorization helpers: application roles are granted to principal names
 * in an in-memory policy store (per JVM); a subject also holds the roles it carries as JpsApplicationRole
 * principals.
 */
package oracle.security.jps.util;

import java.security.Principal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

import oracle.security.jps.principals.JpsApplicationRole;

public final class JpsAuth {

    /** principal name -> roles granted to it */
    private static final Map<String, Set<JpsApplicationRole>> GRANTS =
            new ConcurrentHashMap<String, Set<JpsApplicationRole>>();

    private JpsAuth() {
    }

    /**
     * Grants the role of the application stripe to the principal (user or group) of that name: the host's
     * (here the tests') way to fill the policy store.
     */
    public static void grantAppRole(String appStripe, String roleName, String principalName) {
        GRANTS.computeIfAbsent(principalName, k -> ConcurrentHashMap.newKeySet())
                .add(new JpsApplicationRole(roleName, appStripe));
    }

    /**
     * All application roles granted to the subject's principals within the stripes.
     *
     * @param subject the subject (null: no roles)
     * @param appStripes the application stripes to look in (null or empty: all)
     * @return the roles, never null
     */
    public static Set<JpsApplicationRole> getAllGrantedAppRoles(Subject subject, Set<String> appStripes) {
        Set<JpsApplicationRole> result = new LinkedHashSet<JpsApplicationRole>();
        if (subject == null) {
            return result;
        }
        for (Principal p : subject.getPrincipals()) {
            if (p instanceof JpsApplicationRole) {
                addIfInStripes(result, (JpsApplicationRole) p, appStripes);
            }
            Set<JpsApplicationRole> granted = p.getName() == null ? null : GRANTS.get(p.getName());
            if (granted != null) {
                for (JpsApplicationRole r : granted) {
                    addIfInStripes(result, r, appStripes);
                }
            }
        }
        return result;
    }

    private static void addIfInStripes(Set<JpsApplicationRole> result, JpsApplicationRole role, Set<String> stripes) {
        if (stripes == null || stripes.isEmpty() || role.getAppID() == null || stripes.contains(role.getAppID())) {
            result.add(role);
        }
    }
}
