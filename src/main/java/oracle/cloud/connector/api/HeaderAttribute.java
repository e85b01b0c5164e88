package oracle.cloud.connector.api;

import javax.xml.namespace.QName;

/**
 * An attribute of a {@link MessageHeader}.
 */
public interface HeaderAttribute {

    /**
     * Returns the qualified name, or null when the attribute was created with a plain name.
     */
    QName getQualifiedName();

    /**
     * For an attribute created with a plain name, this is the only name, because its qualified
     * name is null.
     */
    String getName();

    String getValue();
}
