/*
 * Builds protocol-level MessageHeader objects from a name and zero or more string values. Callers
 * set the name, add values, then call build. The builder keeps its name between builds; the value
 * list is reset after each build unless build(false) is used. The built header is a private
 * Serializable type, and the shape of its value depends on how many values were added.
 */
package oracle.cloud.connector.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.cloud.connector.api.HeaderAttribute;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;

public class HTTPHeaderBuilder  {
  String name;
  /**
   * Values are kept in the order they were added. A header built from two or more values holds
   * this same list object.
   */
  List<String> values = new ArrayList<String>();

  public HTTPHeaderBuilder() {
    super();
  }

  public HTTPHeaderBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public HTTPHeaderBuilder addValue(String value) {
    this.values.add(value);
    return this;
  }

  /**
   * Replaces the list with a new one instead of emptying it, so a header built earlier keeps the
   * values it was given.
   */
  public HTTPHeaderBuilder clearValues() {
    this.values = new ArrayList<String>();
    return this;
  }
  
  public MessageHeader build() {
    return build(true);
  }

  /**
   * A missing name fails at once with IllegalArgumentException. With clear set to false, the
   * builder and the header share the list, so later addValue calls also change a multi-valued
   * header that was already built.
   */
  public MessageHeader build(boolean clear) {
    if (this.name == null)
      throw new IllegalArgumentException("Header name cannot be null");
    MessageHeader mh = new HTTPHeader(this.name, this.values);
    if (clear)
      clearValues();
    return mh;
  }

  private static class HTTPHeader implements MessageHeader, Serializable {
    String headerName;
    Object headerValue;
    MessageType headerMessageType;
    
    public HTTPHeader(String headerName, List<String> values) {
      super();
      this.headerName = headerName;
      // Zero values give STRING with "", one value gives STRING with that value, and two or more
      // give LIST with the whole list.
      if (values.size() < 2) {
        this.headerMessageType = MessageType.STRING;
        this.headerValue = values.size() > 0 ? values.get(0) : "";
      } else {
        this.headerMessageType = MessageType.LIST;
        this.headerValue = values;
      }
    }
    
    @Override
    public String getHeaderName() {
      return this.headerName;
    }

    @Override
    public QName getQualifiedName() {
      return new QName("", this.headerName);
    }

    @Override
    public MessageType getValueType() {
      return this.headerMessageType;
    }

    /**
     * The value type is fixed at construction. This call and the attribute, child and target
     * setters below leave the header unchanged, and the attribute and child getters return null.
     */
    @Override
    public void setValueType(MessageType type) {
      return;
    }

    @Override
    public Object getValue() {
      return this.headerValue;
    }

    @Override
    public void setValue(Object value) {
      this.headerValue = value;
    }

    @Override
    public List<HeaderAttribute> getHeaderAttributes() {
      return null;
    }

    @Override
    public void addHeaderAttribute(HeaderAttribute headerAttribute) {
      return;
    }

    @Override
    public List<MessageHeader> getChildren() {
      return null;
    }

    @Override
    public void addChild(MessageHeader child) {
      return;
    }

    @Override
    public void addHeaderAttribute(String name, String value) {
      return;
    }

    public void addHeaderAttribute(QName qName, String value) {
      return;
    }

    public void setTarget(TARGET target) {
      return;
    }

    @Override
    public TARGET getTarget() {
      return TARGET.PROTOCOL;
    }
  }
}
