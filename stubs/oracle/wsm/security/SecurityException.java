/* Stand-in for the web-services policy framework's security exception: a checked exception with a fault code. */
package oracle.wsm.security;

import javax.xml.namespace.QName;

public class SecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }

    /** The stand-in raises no coded faults: always null. */
    public QName getFaultCode() {
        return null;
    }
}
