package oracle.cloud.connector.impl.parser.atom.api;

/**
 * A link of an atom entry: its href, rel and reltype attributes.
 */
public class Link {

  /**
   * All three values are null until set; nothing here checks them.
   */
  private String href;

  private String rel;

  private String relType;

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public String getRel() {
    return rel;
  }

  public void setRel(String rel) {
    this.rel = rel;
  }

  public String getRelType() {
    return relType;
  }

  public void setRelType(String relType) {
    this.relType = relType;
  }
}
