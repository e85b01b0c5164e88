package oracle.cloud.connector.api;

/**
 * The kinds of payload a {@link CloudMessage} or a {@link MessageHeader} value can hold.
 */
public enum MessageType {
    /** A DOM document or element. */
    XML,
    /** JSON text. */
    JSON,
    /** Plain text. */
    STRING,
    /** Raw bytes or a stream. */
    BINARY,
    /** A list of values. */
    LIST,
    /** A map of values. */
    MAP
}
