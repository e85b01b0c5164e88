package oracle.cloud.connector.impl.parser.atom.api;

import java.util.Date;
import java.util.List;

/**
 * An atom entry.
 */
public interface Entry extends Element {

  /**
   * Gets the entry type.
   * @return the entry type.
   */
  FeedType getType();

  /**
   * Gets the entry title.
   * @return the entry title.
   */
  String getTitle();

  /**
   * Gets a list of links.
   * @return a list of links.
   */
  List<Link> getLinks();

  /**
   * Gets the link with this rel attribute.
   * @param rel the rel attribute.
   * @return the link with this rel attribute.
   */
  Link getLinkWithRel(String rel); 

  /**
   * Gets the link with this rel attribute and reltype attribute.
   * @param rel the rel attribute.
   * @param reltype the reltype attribute.
   * @return the link with this rel attribute and reltype attribute.
   */
  Link getLinkWithRelAndReltype(String rel, String reltype); 

  /**
   * Gets the description.
   * @return the description.
   */
  String getDescription();

  /**
   * Gets the summary.
   * @return the summary.
   */
  String getSummary();

  /**
   * Gets the author.
   * @return the author.
   */
  String getAuthor();

  /**
   * Gets the guid.
   * @return the guid.
   */
  String getGuid();

  /**
   * Gets the published date as a Date object.
   * @return the published date as a Date object.
   */
  Date getPublishedDate();

  /**
   * Gets the published date as a String.
   * @return the published date as a String.
   */
  String getPublishedDateAsString();

  /**
   * Gets the updated date as a Date object.
   * @return the updated date as a Date object.
   */
  Date getUpdatedDate();

  /**
   * Gets the updated date as a String.
   * @return the updated date as a String.
   */
  String getUpdatedDateAsString();

  /**
   * Gets a list of categories.
   * @return a list of categories.
   */
  List<String> getCategories();

  /**
   * Determines if two Entry objects are equal.
   * @param o the other object.
   * @return true if the two Entry objects are equal, false otherwise.
   */
  @Override
  boolean equals(Object o);

  /**
   * Gets the hash code of this object.
   * @return the hash code of this object.
   */
  @Override
  int hashCode();

}
