/*
 * Holds a name/value pair for a header attribute, optionally with a qualified name; nothing can
 * change it after construction.
 */
package oracle.cloud.connector.impl;

import javax.xml.namespace.QName;

import oracle.cloud.connector.api.HeaderAttribute;

/**
 * This class represents a SOAP header Attribute
 * @see oracle.cloud.connector.api.MessageHeader
 */
public class HeaderAttributeImpl
  implements HeaderAttribute {
  
  private String name;
  private QName qualifiedName;
  private String value;

  /**
   * Leaves qualifiedName null, so getQualifiedName returns null for attributes made this way.
   */
  public HeaderAttributeImpl(String name, String value) {
    this.name = name;
    this.value = value;
  }
  
  /**
   * The plain name is taken from the QName's local part, so a null QName throws
   * NullPointerException here.
   */
  public HeaderAttributeImpl(QName qualifiedName, String value) {
    this.qualifiedName = qualifiedName;
    this.name = qualifiedName.getLocalPart();
    this.value = value;
  }
  
  @Override
  public QName getQualifiedName() {
    return qualifiedName;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getValue() {
    return value;
  }
}
