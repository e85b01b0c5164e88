package oracle.cloud.connector.api;

/**
 * The types of token a {@link TokenGenerator} can issue.
 */
public enum TokenType {
    /**
     * The only constant, so a switch over TokenType has a single case.
     */
    JWT
}
