/*
 * Translation failure that records the direction in which it occurred; getTitle and getErrorCode
 * derive a fault title and code from that direction.
 */
package oracle.cloud.connector.impl.rest.translator;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.impl.rest.RESTConstants;

public class RESTTranslationException extends
        CloudInvocationException {

    /**
     * Stays UNKNWON when either one-argument constructor is used.
     */
    RESTConstants.TRANSLATION_TYPE translationType = RESTConstants.TRANSLATION_TYPE.UNKNWON;
    private String title;

    public RESTTranslationException(Throwable t) {
        super(t);
    }

    public RESTTranslationException(String message) {
        super(message);
    }

    public RESTTranslationException(Throwable t, RESTConstants.TRANSLATION_TYPE translationType) {
        this(t);
        this.translationType = translationType;
    }

    public RESTTranslationException(String message, RESTConstants.TRANSLATION_TYPE translationType) {
        this(message);
        this.translationType = translationType;
    }

    public String getTitle() {
        // Only the two directional types produce a title. For any other type the current title
        // field is returned, and nothing in this class sets that field outside these two branches.
        if (this.translationType == RESTConstants.TRANSLATION_TYPE.IN_NATIVE_XML) {
            this.title = "exception occurred while translating the request from native to xml.";
        } else if (this.translationType == RESTConstants.TRANSLATION_TYPE.IN_XML_NATIVE) {
            this.title = "exception occurred while translating the response into the accepted media type.";
        }
        return this.title;
    }

    public String getErrorCode() {
        // Adds the enum ordinal after a fixed 0, so ordinal 2 gives TRANSLATION-ERROR-02 and
        // ordinal 12 gives TRANSLATION-ERROR-012. Reordering the enum constants changes these
        // codes.
        return "TRANSLATION-ERROR-0" + this.translationType.ordinal();
    }

    public RESTConstants.TRANSLATION_TYPE getTranslationType() {
        return this.translationType;
    }
}
