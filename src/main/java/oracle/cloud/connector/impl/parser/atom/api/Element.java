package oracle.cloud.connector.impl.parser.atom.api;

import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * An element of an atom doc.
 */
public interface Element {

  /**
   * Gets this element's URI.
   * @return the this element's URI.
   */
  String getUri();

  /**
   * Gets this element's name.
   * @return this element's name.
   */
  String getName();

  /**
   * Gets this element's attributes.
   * @return this element's attributes.
   */
  Attributes getAttributes();

  /**
   * Gets this element's content.
   * @return this element's content.
   */
  String getContent();

  /**
   * Gets this element's child element of the specified name.
   * @param name the name.
   * @return this element's child element of the specified name.
   */
  Element getElement(String name);

  /**
   * Gets this element's child elements of the specified name.
   * @param name the name.
   * @return this element's child elements of the specified name.
   */
  List<Element> getElementList(String name);

  /**
   * Gets this element's child elements keys.
   * @return this element's child elements keys.
   */
  Set<String> getElementKeys();

}
