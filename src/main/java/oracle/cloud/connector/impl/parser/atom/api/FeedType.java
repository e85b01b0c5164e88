package oracle.cloud.connector.impl.parser.atom.api;

/**
 * Enum of supported feed types.
 */
public enum FeedType {

  /**
   * Atom version 1.0.
   */
  ATOM_1_0

}
