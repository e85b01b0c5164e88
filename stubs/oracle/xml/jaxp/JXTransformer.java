/* Stand-in for the XML kit's identity transformer: the JDK's identity transformer underneath. */
package oracle.xml.jaxp;

import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

/**
 * Forwards each overridden method to an identity transformer built once from the JDK's default
 * TransformerFactory, so transform copies the source to the result unchanged; a configuration
 * failure at construction becomes an IllegalStateException.
 */
public class JXTransformer extends Transformer {

    private final Transformer delegate;

    public JXTransformer() {
        try {
            delegate = TransformerFactory.newDefaultInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void transform(Source xmlSource, Result outputTarget) throws TransformerException {
        delegate.transform(xmlSource, outputTarget);
    }

    @Override
    public void setParameter(String name, Object value) {
        delegate.setParameter(name, value);
    }

    @Override
    public Object getParameter(String name) {
        return delegate.getParameter(name);
    }

    @Override
    public void clearParameters() {
        delegate.clearParameters();
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        delegate.setURIResolver(resolver);
    }

    @Override
    public URIResolver getURIResolver() {
        return delegate.getURIResolver();
    }

    @Override
    public void setOutputProperties(Properties oformat) {
        delegate.setOutputProperties(oformat);
    }

    @Override
    public Properties getOutputProperties() {
        return delegate.getOutputProperties();
    }

    @Override
    public void setOutputProperty(String name, String value) {
        delegate.setOutputProperty(name, value);
    }

    @Override
    public String getOutputProperty(String name) {
        return delegate.getOutputProperty(name);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        delegate.setErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        return delegate.getErrorListener();
    }
}
