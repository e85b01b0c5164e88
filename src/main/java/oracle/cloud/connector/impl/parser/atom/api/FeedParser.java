package oracle.cloud.connector.impl.parser.atom.api;

import java.io.InputStream;

/**
 * A feed parser.
 */
public interface FeedParser {

  /**
   * Parses an atom feed.
   * @param stream the input stream to parse.
   * @return the parsed feed.
   * @throws oracle.cloud.connector.impl.parser.atom.api.FeedException if
   * the feed cannot be parsed.
   */
  Feed parse(InputStream stream) throws FeedException;

}
