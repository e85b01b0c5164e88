/*
 * Decides whether a Subject holds at least one of three permitted application roles in the
 * icswebapp stripe, comparing role names in lower case.
 */
package oracle.cloud.connector.impl.rest.security;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.util.JpsAuth;

public class UserAuthorizationUtil {
	
	private static final Logger LOGGER = Logger.getLogger("oracle.soa.adapter.cloud");
	
    private static String ROLE_ICS_DEVELOPER = "integrationservicedeveloper";
    private static String ROLE_ICS_RUNTIME = "integrationserviceruntime";
    private static String ROLE_ICS_ADMIN = "integrationserviceadmin";
    
    /**
     * Lowercase names; granted role names are lowercased before comparison, so matching ignores
     * case.
     */
    private static String[] PERMITTED_ROLES = {ROLE_ICS_ADMIN, ROLE_ICS_DEVELOPER, ROLE_ICS_RUNTIME};
    
    private static String ICS_WEB_APP = "icswebapp";
    /**
     * The only application stripe searched for granted roles.
     */
    private static Set<String> APPLICATION_STRIPES = new HashSet<String>(
                                        Arrays.asList(new String[]{ICS_WEB_APP}));
    
    /**
     * Returns false when no roles are granted, when none match, or when the lookup throws.
     */
    public static boolean isUserAuthorized(Subject subject) {
    	try {
			Set<JpsApplicationRole> roles = JpsAuth.getAllGrantedAppRoles(subject,APPLICATION_STRIPES);
			
			if (roles != null && roles.size() > 0) {
				Set<String> roleSet = new HashSet<String>();
				for (JpsApplicationRole appRole : roles) {
					roleSet.add(appRole.getName().toLowerCase());
				}
				boolean userHasRole = false;
				
				for (String role : PERMITTED_ROLES) {
					if (roleSet.contains(role)) {
						userHasRole = true;
						break;
					}
				}
				return userHasRole;
			}
		} catch (Exception e) {
			// The Subject itself appears in the log only when canLogPayload allows it; the generic
			// message and the exception are always logged.
			if (CloudAdapterUtil.canLogPayload())
				LOGGER.log(Level.SEVERE,"Unable to check application role for subject ["+subject+"]",e);
			LOGGER.log(Level.SEVERE,"Unable to check application role",e);
		
		}
		return false;
		
    }


}
