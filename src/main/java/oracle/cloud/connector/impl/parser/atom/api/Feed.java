package oracle.cloud.connector.impl.parser.atom.api;

import java.util.Date;
import java.util.List;

/**
 * A feed document.
 */
public interface Feed extends Element {

  /**
   * Gets the feed type.
   * @return the feed type.
   */
  FeedType getType();

  /**
   * Gets the feed id.
   * @return the feed id.
   */
  String getId();

  /**
   * Gets the feed title.
   * @return the feed title.
   */
  String getTitle();

  /**
   * Gets the feed link.
   * @return the feed link.
   */
  String getLink();

  /**
   * Gets the feed description.
   * @return the feed description.
   */
  String getDescription();

  /**
   * Gets the feed language.
   * @return the feed language.
   */
  String getLanguage();

  /**
   * Gets the feed copyright.
   * @return the feed copyright.
   */
  String getCopyright();

  /**
   * Gets the feed publication date.
   * @return the feed publication date.
   */
  Date getPubDate();

  /**
   * Gets a list of categories.
   * @return a list of categories.
   */
  List<String> getCategories();

  /**
   * Gets a list of feed entries.
   * @return a list of feed entries.
   */
  List<Entry> getEntryList();

}
