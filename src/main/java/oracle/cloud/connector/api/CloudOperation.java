package oracle.cloud.connector.api;

/**
 * An operation invoked on a cloud application.
 */
public interface CloudOperation {

    /**
     * Remote faults come out as RemoteApplicationException, which is a CloudInvocationException.
     */
    CloudMessage invoke(CloudMessage message) throws CloudInvocationException;

    void setCloudMessageFactory(CloudMessageFactory factory);
}
