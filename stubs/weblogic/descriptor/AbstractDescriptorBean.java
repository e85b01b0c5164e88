/* Stand-in for the application server's descriptor bean implementation: keeps what is set on it and writes itself as XML. */
package weblogic.descriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the descriptor beans. Each property is kept under its XML element name, in the order it
 * was first set: a text value, a list of text values, or a list of child beans.
 */
public abstract class AbstractDescriptorBean implements DescriptorBean {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private volatile Descriptor descriptor;
    private volatile AbstractDescriptorBean parent;
    private String elementName;

    public Descriptor getDescriptor() {
        AbstractDescriptorBean p = parent;
        if (p != null) {
            return p.getDescriptor();
        }
        synchronized (this) {
            if (descriptor == null) {
                // A root bean made with "new" gets its descriptor on first use.
                new Descriptor(this);
            }
            return descriptor;
        }
    }

    public DescriptorBean getParentBean() {
        return parent;
    }

    void setDescriptor(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * The XML element name: the name it was created under in its parent, or for a root bean the
     * class name without "Bean", in lower case words joined by "-".
     */
    protected String getElementName() {
        if (elementName != null) {
            return elementName;
        }
        String simple = getClass().getSimpleName();
        if (simple.endsWith("Bean")) {
            simple = simple.substring(0, simple.length() - 4);
        }
        return simple.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
    }

    /** The XML namespace of the tree, or null for none. Only asked of the root bean. */
    protected String getNamespace() {
        return null;
    }

    protected synchronized String getString(String name) {
        Object value = properties.get(name);
        return value instanceof String ? (String) value : null;
    }

    /** Sets a single text value; null removes it. */
    protected synchronized void setString(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @SuppressWarnings("unchecked")
    protected synchronized String[] getStrings(String name) {
        Object value = properties.get(name);
        if (!(value instanceof List)) {
            return new String[0];
        }
        return ((List<String>) value).toArray(new String[0]);
    }

    /** Replaces a list of text values; null or empty removes it. */
    protected synchronized void setStrings(String name, String[] values) {
        if (values == null || values.length == 0) {
            properties.remove(name);
            return;
        }
        List<String> list = new ArrayList<String>();
        for (String v : values) {
            if (v != null) {
                list.add(v);
            }
        }
        properties.put(name, list);
    }

    @SuppressWarnings("unchecked")
    protected synchronized void addString(String name, String value) {
        if (value == null) {
            return;
        }
        Object current = properties.get(name);
        if (!(current instanceof List)) {
            current = new ArrayList<Object>();
            properties.put(name, current);
        }
        ((List<Object>) current).add(value);
    }

    protected synchronized String getAttribute(String name) {
        return attributes.get(name);
    }

    protected synchronized void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /** Adds child as a new element name of this bean and returns it. */
    @SuppressWarnings("unchecked")
    protected synchronized <T extends AbstractDescriptorBean> T addChild(String name, T child) {
        AbstractDescriptorBean c = child;
        c.parent = this;
        c.elementName = name;
        Object current = properties.get(name);
        if (!(current instanceof List)) {
            current = new ArrayList<Object>();
            properties.put(name, current);
        }
        ((List<Object>) current).add(child);
        return child;
    }

    /** The children created under name, in creation order. */
    @SuppressWarnings("unchecked")
    protected synchronized <T> T[] getChildren(String name, Class<T> type) {
        List<T> result = new ArrayList<T>();
        Object value = properties.get(name);
        if (value instanceof List) {
            for (Object o : (List<Object>) value) {
                if (type.isInstance(o)) {
                    result.add((T) o);
                }
            }
        }
        return result.toArray((T[]) Array.newInstance(type, result.size()));
    }

    /** Builds the XML element of this bean and its children. */
    synchronized Element toElement(Document doc, String namespace) {
        Element e = doc.createElementNS(namespace, getElementName());
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            e.setAttribute(a.getKey(), a.getValue());
        }
        for (Map.Entry<String, Object> p : properties.entrySet()) {
            Object value = p.getValue();
            if (value instanceof String) {
                appendText(doc, e, namespace, p.getKey(), (String) value);
            } else if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    if (item instanceof AbstractDescriptorBean) {
                        e.appendChild(((AbstractDescriptorBean) item).toElement(doc, namespace));
                    } else {
                        appendText(doc, e, namespace, p.getKey(), String.valueOf(item));
                    }
                }
            }
        }
        return e;
    }

    private static void appendText(Document doc, Element parent, String namespace, String name, String text) {
        Element child = doc.createElementNS(namespace, name);
        child.setTextContent(text);
        parent.appendChild(child);
    }
}
