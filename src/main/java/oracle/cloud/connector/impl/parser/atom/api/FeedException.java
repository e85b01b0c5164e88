package oracle.cloud.connector.impl.parser.atom.api;

/**
 * Thrown when a feed cannot be read or is not an atom feed.
 */
public class FeedException extends Exception {

  /**
   * Fixed so serialized exceptions stay compatible.
   */
  private static final long serialVersionUID = 1L;

  public FeedException(String message) {
    super(message);
  }

  public FeedException(String message, Throwable cause) {
    super(message, cause);
  }
}
