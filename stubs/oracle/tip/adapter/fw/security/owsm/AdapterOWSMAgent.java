/*
 * Stand-in for the host's web-service security policy agent. It enforces no policy: messages pass
 * unchanged and no principal is authenticated.
 */
package oracle.tip.adapter.fw.security.owsm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPMessage;

public class AdapterOWSMAgent {

    /**
     * Applies the request policies. Returns {processed message, authenticated principal names
     * (String[]), principals (Set), subject}; with no policy these are the message and nulls.
     */
    public Object[] handleCloudSdkServiceRequest(HttpServletRequest request, HttpServletResponse response,
                                                 SOAPMessage message) throws Exception {
        return new Object[] { message, null, null, null };
    }

    /** Applies the response policies. Returns {processed message}. */
    public Object[] handleCloudSdkServiceResponse(HttpServletRequest request, HttpServletResponse response,
                                                  SOAPMessage message) throws Exception {
        return new Object[] { message };
    }

    public boolean isEnableTimestampInResponse() {
        return false;
    }
}
