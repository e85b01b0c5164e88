/*
 * Builds MessageHeader trees for SOAP headers, either fluently around one root header made by the
 * constructor or by converting each SOAPHeaderElement of an existing SOAPHeader. The private
 * SOAPMessageHeader class is the only MessageHeader created here. Each one starts with a
 * mustUnderstand attribute, an optional actor attribute, the XML value type and empty attribute
 * and child lists. Conversion walks the SAAJ tree recursively: copyAttributes adds the remaining
 * attributes, and addChildHeaderElements turns text into a string value and element children into
 * nested headers. The fluent methods change the single root header, which build hands back as it
 * is.
 */
package oracle.cloud.connector.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.Text;

import oracle.cloud.connector.api.HeaderAttribute;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;

public class SOAPHeaderBuilder {

    private static final String SOAPENV_NS =
        "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Root header that every fluent call changes; build returns this same object, so calls made
     * after build still alter it.
     */
    private MessageHeader header;

    public SOAPHeaderBuilder(final QName headerName,
                             final boolean mustUnderstand,
                             final String actor) {
        header = new SOAPMessageHeader(headerName, mustUnderstand, actor);
    }

    /**
     * Only direct children that are SOAPHeaderElement become top-level entries, in document order,
     * and any other node is skipped. mustUnderstand and actor come from the element's own getters,
     * which is why copyAttributes leaves those attribute names out.
     */
    public static List<MessageHeader> buildFromSOAPHeader(final SOAPHeader header) {
        final List<MessageHeader> messageHeaders = new ArrayList<MessageHeader>();
        final Iterator it = header.getChildElements();
        while(it.hasNext()) {
            final Object o = it.next();
            if(o instanceof SOAPHeaderElement) {
                final SOAPHeaderElement headerElement = (SOAPHeaderElement)o;
                final SOAPMessageHeader messageHeader = new SOAPMessageHeader(headerElement.getElementQName(), headerElement.getMustUnderstand(), headerElement.getActor());
                copyAttributes(headerElement, messageHeader);
                addChildHeaderElements(messageHeader, headerElement.getChildElements());
                messageHeaders.add(messageHeader);
            }
        }
        return messageHeaders;
    }

    private static void copyAttributes(final SOAPElement element, final SOAPMessageHeader smh) {
        final Iterator it = element.getAllAttributes();
        while(it.hasNext()) {
            final Object o = it.next();
            if(o instanceof Name) {
                final Name name = (Name)o;
                // Compared by local name only, so an attribute named mustUnderstand or actor in
                // any namespace is dropped; keeping it would duplicate the one the constructor
                // already added.
                if(!name.getLocalName().equals("mustUnderstand") &&
                   !name.getLocalName().equals("actor")) {
                    HeaderAttribute headerAttr = null;
                    final String namespace = name.getURI();
                    // A null namespace gives an attribute keyed by plain name; otherwise the
                    // namespace and local name form a QName.
                    if(namespace == null) {
                        headerAttr = new HeaderAttributeImpl(name.getLocalName(), element.getAttributeValue(name));
                    } else {
                        headerAttr = new HeaderAttributeImpl(new QName(namespace, name.getLocalName()), element.getAttributeValue(name));
                    }
                    smh.addHeaderAttribute(headerAttr);
                }
            }
        }
    }

    /**
     * Mixed content is split: text nodes become the header value and element nodes become child
     * headers. For <a>foo<b/>bar</a> the value ends as "foobar" with type STRING, and b is the one
     * child. An element with no text keeps a null value and the XML type.
     */
    private static void addChildHeaderElements(final SOAPMessageHeader smh, final Iterator childIterator) {
        if(childIterator == null) return;
        final StringBuffer sb = new StringBuffer();
        while(childIterator.hasNext()) {
            final Object o = childIterator.next();
            if(o instanceof Text) {
                sb.append(((Text)o).getTextContent());
                // The value is reset after each text node to everything gathered so far, so the
                // last assignment holds the concatenation of all text children.
                smh.setValue(sb.toString());
                smh.setValueType(MessageType.STRING);
            } else if(o instanceof SOAPElement) {
                final SOAPElement child = (SOAPElement)o;
                // Nested elements use the one-argument constructor, so they carry a mustUnderstand
                // attribute of "false" and no actor, whatever the source element had; the source's
                // other attributes are then copied.
                final SOAPMessageHeader childMessageHeader = new SOAPMessageHeader(child.getElementQName());
                copyAttributes(child, childMessageHeader);
                addChildHeaderElements(childMessageHeader, child.getChildElements());
                smh.addChild(childMessageHeader);
            }
        }
    }

    /**
     * Returns a standalone header that is not attached to the root; pass it to addChild to include
     * it.
     */
    public MessageHeader createHeader(final QName name) {
        return new SOAPMessageHeader(name);
    }

    public MessageHeader createHeader(final QName name,
                                      final String value) {
        final MessageHeader mh = new SOAPMessageHeader(name);
        mh.setValue(value);
        mh.setValueType(MessageType.STRING);
        return mh;
    }

    public MessageHeader build() {
        return header;
    }

    /**
     * Appends after the existing children, so repeated calls keep call order and duplicate names
     * are allowed.
     */
    public SOAPHeaderBuilder addChild(final QName name,
                                      final String value) {
        final MessageHeader mh = createHeader(name, value);
        header.addChild(mh);
        return this;
    }

    public SOAPHeaderBuilder setValue(final MessageType messageType,
                                      final Object value) {
        header.setValue(value);
        header.setValueType(messageType);
        return this;
    }

    public SOAPHeaderBuilder addChild(final MessageHeader messageHeader) {
        header.addChild(messageHeader);
        return this;
    }

    private static class SOAPMessageHeader implements MessageHeader {

        private QName qualifiedName;
        private String name;
        private List<HeaderAttribute> headerAttributes;

        /**
         * Stays XML until a type is set through setValue, createHeader with a value, or text
         * content found during conversion.
         */
        private MessageType messageType = MessageType.XML;
        private Object value;

        private List<MessageHeader> children;

        public SOAPMessageHeader(final QName qualifiedName) {
            this(qualifiedName, null);
        }

        public SOAPMessageHeader(final QName qualifiedName,
                                 final String value) {
            this(qualifiedName, false, null);
        }

        public SOAPMessageHeader(final QName qualifiedName,
                                 final boolean mustUnderstand,
                                 final String actor) {
            this.qualifiedName = qualifiedName;
            this.name = qualifiedName.getLocalPart();
            headerAttributes = new ArrayList<HeaderAttribute>();
            children = new ArrayList<MessageHeader>();
            // Every header gets this attribute, with the text "true" or "false".
            createAttribute("mustUnderstand", "" + mustUnderstand);
            if(actor != null) createAttribute("actor", actor);
        }

        private void createAttribute(final String name,
                                     final String value) {
            final HeaderAttribute attribute = new HeaderAttributeImpl(name, value);
            headerAttributes.add(attribute);
        }

        public String getHeaderName() {
            return name;
        }

        public QName getQualifiedName() {
            return qualifiedName;
        }


        public MessageType getValueType() {
            return messageType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(final Object value) {
            this.value = value;
        }

        /**
         * Returns the live list, so changes made by the caller show up in this header.
         */
        public List<HeaderAttribute> getHeaderAttributes() {
            return headerAttributes;
        }

        public void addHeaderAttribute(final HeaderAttribute attribute) {
            headerAttributes.add(attribute);
        }

        public List<MessageHeader> getChildren() {
            return children;
        }

        public void addChild(final MessageHeader header) {
            children.add(header);
        }

        public void addHeaderAttribute(final String name,
                                       final String value) {
            final HeaderAttribute attr = new HeaderAttributeImpl(name, value);
            headerAttributes.add(attr);
        }

        public void addHeaderAttribute(QName name,
                                       String value) {
            final HeaderAttribute attr = new HeaderAttributeImpl(name, value);
            headerAttributes.add(attr);
        }

        public void setValueType(MessageType type) {
            this.messageType = type;
        }

        /**
         * Ignores its argument; getTarget reports APPLICATION in every case.
         */
        public void setTarget(TARGET target) {
            // always Application for SOAP
        }

        public TARGET getTarget() {
            return MessageHeader.TARGET.APPLICATION;
        }

        /**
          * Prints the SOAP headers only in developer mode, i.e. if the property "cloud.adapter.developerMode"
          * is set to true. If set to false, only the class name and object id will be printed.
          *
          * @return The header details, or the class name and identity hash code
          */
        @Override
        public String toString() {
            String DEVELOPER_MODE_PROPERTY = "cloud.adapter.developerMode";
            // Read on every call, so the output follows the property as soon as it changes;
            // parseBoolean yields true only for "true" in any letter case.
            String devMode = System.getProperty(DEVELOPER_MODE_PROPERTY, "false");
            if (Boolean.parseBoolean(devMode)) {
                StringBuilder sb = new StringBuilder();
                printDetails(sb, this);
                return sb.toString();
            } else {
                return this.getClass().getName() + " @ " +
                        System.identityHashCode(this);
            }
        }

        /**
         * Depth-first: the qualified name, one line per attribute as name, comma and value, then
         * the value (printed as "null" when unset), then each child in the same format.
         */
        private void printDetails(final StringBuilder sb, final MessageHeader mh) {
            sb.append(mh.getQualifiedName());
            sb.append("\n");
            for(final HeaderAttribute attrib : mh.getHeaderAttributes()) {
                sb.append(attrib.getQualifiedName());
                sb.append(" , ");
                sb.append(attrib.getValue());
                sb.append("\n");
            }
            sb.append(mh.getValue());
            sb.append("\n");
            for(final MessageHeader child : mh.getChildren()) {
                printDetails(sb, child);
            }
        }
    }
}
