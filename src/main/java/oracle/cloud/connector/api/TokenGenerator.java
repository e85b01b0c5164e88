/*
 * Issues a token string from the values held in a TokenGenerationContext.
 */
package oracle.cloud.connector.api;

/**
 * Issues authentication tokens.
 */
public interface TokenGenerator {

    String getToken(TokenGenerationContext tokenGenerationContext) throws TokenGenerationException;
}
