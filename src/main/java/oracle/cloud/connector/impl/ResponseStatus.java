package oracle.cloud.connector.impl;

import javax.ws.rs.core.Response;

/**
 * Maps numeric HTTP status codes to the JAX-RS 2 {@link Response.Status} values and families.
 */
public final class ResponseStatus {

    private ResponseStatus() {
    }

    /**
     * Returns the JAX-RS status for the code, or null when JAX-RS defines no constant for it
     * (for example 299 or 418).
     */
    public static Response.Status fromStatusCode(int statusCode) {
        // Callers must check for null before using the result.
        return Response.Status.fromStatusCode(statusCode);
    }

    /**
     * Returns the family of any code by its first digit, whether or not a status constant exists
     * for it; codes outside 100-599 give {@link Response.Status.Family#OTHER}.
     */
    public static Response.Status.Family getFamilyByStatusCode(int statusCode) {
        // For example 299 gives SUCCESSFUL although fromStatusCode(299) is null.
        return Response.Status.Family.familyOf(statusCode);
    }
}
