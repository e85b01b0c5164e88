package oracle.cloud.connector.api;

/**
 * The keys of the values held by a {@link TokenGenerationContext}.
 */
public enum TokenGenerationContextKey {
    /** The user the token is issued for, a String. */
    USER_NAME,
    /** The validity of the token in seconds, a String of digits. */
    EXPIRY,
    /** Boolean.TRUE when the token is for a local invocation. */
    IS_LOCAL
}
