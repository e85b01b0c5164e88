/*
 * Exposes one Atom 1.0 entry as plain values by reading the child elements gathered by the
 * inherited getElement and getElementList lookups, keyed by the element names held in the
 * constants below. Single-valued getters return the element's text, or null when the element is
 * absent. Links and categories are rebuilt from element attributes on every call rather than
 * cached. The rel-based link lookups scan that freshly built list, so each lookup pays for a full
 * rebuild.
 */
package oracle.cloud.connector.impl.parser.atom.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.cloud.connector.impl.parser.atom.api.Element;
import oracle.cloud.connector.impl.parser.atom.api.FeedType;
import oracle.cloud.connector.impl.parser.atom.api.Link;
import oracle.cloud.connector.impl.parser.atom.utils.FeedUtils;

import org.xml.sax.Attributes;

public class AtomEntry extends BaseEntry {

  private static final String TITLE = "title";

  private static final String LINK = "link";

  private static final String UPDATED = "updated";

  private static final String PUBLISHED = "published";

  private static final String ID = "id";

  private static final String CONTENT = "content";

  private static final String SUMMARY = "summary";

  private static final String AUTHOR = "author";

  private static final String NAME = "name";

  private static final String CATEGORY = "category";

  public AtomEntry(String uri, String name, Attributes attributes) {
    super(uri, name, attributes);
  }

  public FeedType getType() {
    return FeedType.ATOM_1_0;
  }

  public String getTitle() {
    Element title = getElement(TITLE);
    return title != null ? title.getContent() : null;
  }

  /**
   * Adds one Link per link child in the order the lookup returns them, copying the href, rel and
   * reltype attributes; SAX Attributes.getValue yields null for any attribute the element lacks.
   */
  public List<Link> getLinks() {
    List<Element> linkElements = getElementList(LINK);
    List<Link> links = new ArrayList<Link>();
    for (Element e : linkElements) {
      Link link = new Link();
      link.setHref(e.getAttributes().getValue("href"));
      link.setRel(e.getAttributes().getValue("rel"));
      link.setRelType(e.getAttributes().getValue("reltype"));
      links.add(link);
    }
    return links;
  }

  /**
   * Returns the first link whose rel equals the argument exactly, or null; links with no rel never
   * match, so passing null also yields null.
   */
  public Link getLinkWithRel(String rel) {
    List<Link> links = getLinks();
    Link link = null;
    for (Link l : links) {
      if (l.getRel() != null && l.getRel().equals(rel)) {
        link = l;
        break;
      }
    }
    return link;
  }

  /**
   * Both rel and reltype must be present and equal to the arguments; for example rel "alternate"
   * with a null reltype matches nothing, and the first full match in list order wins.
   */
  public Link getLinkWithRelAndReltype(String rel, String relType) {
    List<Link> links = getLinks();
    Link link = null;
    for (Link l : links) {
      if (l.getRel() != null && l.getRel().equals(rel) && l.getRelType() != null &&
          l.getRelType().equals(relType)) {
        link = l;
        break;
      }
    }
    return link;
  }

  /**
   * Content takes priority over summary: an entry with both returns the content text, and one with
   * only a summary returns the summary text.
   */
  public String getDescription() {
    Element descr = getElement(CONTENT);
    if (descr == null) {
      descr = getElement(SUMMARY);
    }
    return descr != null ? descr.getContent() : null;
  }

  public String getSummary() {
    Element summary = getElement(SUMMARY);
    return summary != null ? summary.getContent() : null;
  }

  /**
   * The author's name is nested one level down, so null comes back when either the author element
   * or its name child is missing.
   */
  public String getAuthor() {
    Element author = getElement(AUTHOR);
    if (author != null) {
      Element name = author.getElement(NAME);
      return name != null ? name.getContent() : null;
    } else {
      return null;
    }
  }

  public String getGuid() {
    Element guid = getElement(ID);
    return guid != null ? guid.getContent() : null;
  }

  /**
   * Parses the raw text through FeedUtils.convertAtomDate; getPublishedDateAsString returns the
   * same text unparsed.
   */
  public Date getPublishedDate() {
    Element publishedDate = getElement(PUBLISHED);
    return publishedDate != null ? FeedUtils.convertAtomDate(publishedDate.getContent()) : null;
  }

  public String getPublishedDateAsString() {
    Element publishedDate = getElement(PUBLISHED);
    return publishedDate != null ? publishedDate.getContent() : null;
  }

  public Date getUpdatedDate() {
    Element updatedDate = getElement(UPDATED);
    return updatedDate != null ? FeedUtils.convertAtomDate(updatedDate.getContent()) : null;
  }

  public String getUpdatedDateAsString() {
    Element updatedDate = getElement(UPDATED);
    return updatedDate != null ? updatedDate.getContent() : null;
  }

  public List<String> getCategories() {
    List<Element> elementList = getElementList(CATEGORY);
    List<String> categories = new ArrayList<String>();
    for (Element element : elementList) {
      // A category element with no term attribute adds a null entry rather than being skipped.
      categories.add(element.getAttributes().getValue("term"));
    }
    return categories;
  }
}
