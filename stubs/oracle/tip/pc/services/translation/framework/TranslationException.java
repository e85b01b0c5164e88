/* Stand-in for the translation kit's checked exception. */
package oracle.tip.pc.services.translation.framework;

/**
 * Carries only a message and an optional cause.
 */
public class TranslationException extends Exception {
    private static final long serialVersionUID = 1L;

    public TranslationException(String message) {
        super(message);
    }

    public TranslationException(String message, Throwable cause) {
        super(message, cause);
    }
}
