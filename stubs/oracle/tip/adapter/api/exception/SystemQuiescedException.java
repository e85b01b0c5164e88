/* Stand-in for the host's "system is quiesced" error: a plain resource exception. */
package oracle.tip.adapter.api.exception;

import javax.resource.ResourceException;

public class SystemQuiescedException extends ResourceException {

    private static final long serialVersionUID = 1L;

    public SystemQuiescedException(String message) {
        super(message);
    }
}
