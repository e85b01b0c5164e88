/*
 * Extends the REST message receiver but reports the ODATA protocol, so every subclass identifies
 * itself as OData.
 */
package oracle.cloud.connector.impl.odata;

import oracle.cloud.connector.api.ReceiverProtocol;
import oracle.cloud.connector.impl.rest.BaseRESTMessageReceiver;

public abstract class BaseODataMessageReceiver extends BaseRESTMessageReceiver {

    @Override
    public ReceiverProtocol getReceiverProtocol() {
        return ReceiverProtocol.ODATA;
    }
}
