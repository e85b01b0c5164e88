/* Stand-in for the application server's user principal: a named principal. */
package weblogic.security.principal;

/**
 * A user principal, equal to any other user principal of the same name.
 */
public class WLSUserImpl extends NamedPrincipal {

    private static final long serialVersionUID = 1L;

    public WLSUserImpl(String name) {
        super(name);
    }
}
