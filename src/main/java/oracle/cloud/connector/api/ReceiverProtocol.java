package oracle.cloud.connector.api;

/**
 * The protocols an inbound receiver can serve.
 */
public enum ReceiverProtocol {
    /**
     * A receiver reports exactly one of these values from getReceiverProtocol.
     */
    SOAP,
    REST,
    ODATA,
    AS2
}
