package oracle.cloud.connector.api;

import java.util.EnumMap;
import java.util.Map;

/**
 * The values a {@link TokenGenerator} uses to issue a token.
 */
public class TokenGenerationContext {

    /**
     * EnumMap throws on a null key in put, and never holds null values because setValue removes
     * instead; get(null) just returns null.
     */
    private final Map<TokenGenerationContextKey, Object> values =
        new EnumMap<TokenGenerationContextKey, Object>(TokenGenerationContextKey.class);

    public TokenGenerationContext() {
    }

    /**
     * Returns the value of the key, or null if it is not set.
     */
    public Object getValue(TokenGenerationContextKey key) {
        return values.get(key);
    }

    /**
     * Sets the value of the key; a null value removes it.
     */
    public void setValue(TokenGenerationContextKey key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
