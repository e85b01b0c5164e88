package oracle.cloud.connector.api;

/**
 * Constants used at runtime.
 */
public final class CloudRuntimeConstants {

    /**
     * A private constructor keeps this holder of constants from being instantiated.
     */
    private CloudRuntimeConstants() {
    }

    /**
     * HTTP headers added to the responses of inbound requests. {@link #toString()} gives the
     * header name.
     */
    public enum OICResponseHeaders {
        /** The id of the integration instance that served the request. */
        x_oracle_ics_instanceId("X-ORACLE-ICS-INSTANCE-ID");

        private final String headerName;

        OICResponseHeaders(String headerName) {
            this.headerName = headerName;
        }

        @Override
        public String toString() {
            // Returns the HTTP header name, not the constant name, so the constant can be used
            // wherever a header name string is needed.
            return headerName;
        }
    }
}
