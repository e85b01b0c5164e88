/* Stand-in for the REST converters' checked exception. */
package oracle.soa.rest.converters;

public class RESTConverterException extends Exception {
    private static final long serialVersionUID = 1L;

    public RESTConverterException(String message) {
        super(message);
    }

    public RESTConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
