/*
 * Adds the message/rfc822 media type to JAX-RS MediaType as both an object and a string.
 */
package oracle.cloud.connector.impl.rest;

import javax.ws.rs.core.MediaType;

public class RESTCustomMediaType extends MediaType {
    public static final MediaType MESSAGE_RFC822_TYPE =
        new MediaType("message", "rfc822");
    public static final String MESSAGE_RFC822 = "message/rfc822";
}
