package oracle.cloud.connector.impl.parser.atom.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.cloud.connector.impl.parser.atom.api.Element;
import oracle.cloud.connector.impl.parser.atom.api.Entry;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base of parsed feed entries. It holds the entry element itself (namespace, name, attributes,
 * text content and child elements by name); subclasses give the format-specific view.
 * <p/>
 * Two entries are equal when they are of the same type and have the same id, updated date and
 * title, i.e. they are the same version of the same entry.
 */
public abstract class BaseEntry implements Entry {

  /**
   * Every element accessor below delegates to this single element.
   */
  private final DefaultElement element;

  public BaseEntry(String uri, String name, Attributes attributes) {
    this.element = new DefaultElement(uri, name, attributes);
  }

  public String getUri() {
    return element.getUri();
  }

  public String getName() {
    return element.getName();
  }

  public Attributes getAttributes() {
    return element.getAttributes();
  }

  public String getContent() {
    return element.getContent();
  }

  public Element getElement(String name) {
    return element.getElement(name);
  }

  public List<Element> getElementList(String name) {
    return element.getElementList(name);
  }

  public Set<String> getElementKeys() {
    return element.getElementKeys();
  }

  /**
   * Sets the text content of the entry element.
   */
  public void setContent(String content) {
    element.setContent(content);
  }

  /**
   * Adds a child element under the given key (its name).
   */
  public void addElement(String key, Element child) {
    element.addElement(key, child);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Any Entry implementation can be equal to this one, not only BaseEntry subclasses.
    if (!(o instanceof Entry)) {
      return false;
    }
    Entry other = (Entry) o;
    // Type is compared by identity; the other values may be null.
    return getType() == other.getType() &&
        Objects.equals(getGuid(), other.getGuid()) &&
        Objects.equals(getUpdatedDateAsString(), other.getUpdatedDateAsString()) &&
        Objects.equals(getTitle(), other.getTitle());
  }

  @Override
  public int hashCode() {
    // Uses the same four values as equals, so equal entries share a hash code; if one of them
    // changes while the entry is in a hash set or map, it can no longer be found there.
    return Objects.hash(getType(), getGuid(), getUpdatedDateAsString(), getTitle());
  }

  /**
   * A plain element of a feed document. Child elements are kept in document order under their
   * key; attributes are copied so the element does not depend on the parser.
   */
  public static class DefaultElement implements Element {

    private final String uri;
    private final String name;
    private final Attributes attributes;
    private String content;
    private final Map<String, List<Element>> children = new LinkedHashMap<String, List<Element>>();

    public DefaultElement(String uri, String name, Attributes attributes) {
      this.uri = uri;
      this.name = name;
      // Copied because a SAX parser may reuse its Attributes object after the callback; null
      // becomes an empty set.
      this.attributes = attributes == null ? new AttributesImpl() : new AttributesImpl(attributes);
    }

    public String getUri() {
      return uri;
    }

    public String getName() {
      return name;
    }

    public Attributes getAttributes() {
      return attributes;
    }

    /**
     * The text content; null when the element has none set.
     */
    public String getContent() {
      return content;
    }

    public void setContent(String content) {
      this.content = content;
    }

    /**
     * The first child element with this name, or null.
     */
    public Element getElement(String name) {
      List<Element> list = children.get(name);
      return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    /**
     * The child elements with this name in document order; empty when there are none.
     */
    public List<Element> getElementList(String name) {
      List<Element> list = children.get(name);
      // A new copy each time: changing the returned list leaves the element unchanged.
      return list == null ? new ArrayList<Element>() : new ArrayList<Element>(list);
    }

    public Set<String> getElementKeys() {
      // Read-only but live: keys added later show up, in the order first added.
      return Collections.unmodifiableSet(children.keySet());
    }

    public void addElement(String key, Element child) {
      List<Element> list = children.get(key);
      // The LinkedHashMap keeps keys in order of first appearance; repeated names go into the same
      // list.
      if (list == null) {
        list = new ArrayList<Element>();
        children.put(key, list);
      }
      list.add(child);
    }
  }
}
