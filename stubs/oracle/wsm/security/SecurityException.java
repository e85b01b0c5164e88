/* Stand-in for the web-services policy framework's security exception: a checked exception with a fault code. */
package oracle.wsm.security;

import javax.xml.namespace.QName;

public class SecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    private final QName faultCode;

    public SecurityException(String message) {
        this(null, message, null);
    }

    public SecurityException(QName faultCode, String message, Throwable cause) {
        super(message, cause);
        this.faultCode = faultCode;
    }

    public QName getFaultCode() {
        return faultCode;
    }
}
