package oracle.cloud.connector.impl.parser.atom;

import oracle.cloud.connector.impl.parser.atom.api.FeedParser;
import oracle.cloud.connector.impl.parser.atom.impl.DefaultFeedParser;

/**
 * A factory that provides a default implementation of FeedParser.
 */
public class FeedParserFactory {

  /**
   * Creates a new parser.
   */
  public static FeedParser newParser() {
    // A new parser is returned on every call; none is shared.
    return new DefaultFeedParser();
  }

}
