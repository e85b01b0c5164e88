/* Stand-in for the application server's group principal: a named principal. */
package weblogic.security.principal;

/**
 * A group principal, equal to any other group principal of the same name.
 */
public class WLSGroupImpl extends NamedPrincipal {

    private static final long serialVersionUID = 1L;

    public WLSGroupImpl(String name) {
        super(name);
    }
}
