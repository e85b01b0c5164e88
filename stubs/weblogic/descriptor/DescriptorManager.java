/* Stand-in for the application server's descriptor manager: creates descriptor trees and writes them as XML. */
package weblogic.descriptor;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Creates descriptors and serializes them.
 */
public class DescriptorManager {

    /**
     * Creates an empty descriptor whose root bean is a new instance of beanType, a descriptor bean
     * class with a public no-argument constructor.
     */
    public Descriptor createDescriptorRoot(Class<?> beanType) {
        try {
            return new Descriptor(
                beanType.asSubclass(AbstractDescriptorBean.class).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + beanType.getName(), e);
        }
    }

    /** Writes the whole descriptor as an XML document. The stream is not closed. */
    public void writeDescriptorAsXML(Descriptor descriptor, OutputStream out) throws IOException {
        writeDescriptorBeanAsXML(descriptor.getRootBean(), out);
    }

    /** Writes bean and everything under it as an XML document. The stream is not closed. */
    public void writeDescriptorBeanAsXML(DescriptorBean bean, OutputStream out) throws IOException {
        AbstractDescriptorBean b = (AbstractDescriptorBean) bean;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().newDocument();
            AbstractDescriptorBean root = b;
            while (root.getParentBean() instanceof AbstractDescriptorBean) {
                root = (AbstractDescriptorBean) root.getParentBean();
            }
            doc.appendChild(b.toElement(doc, root.getNamespace()));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(out));
            out.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot write descriptor: " + e.getMessage(), e);
        }
    }
}
