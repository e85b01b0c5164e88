/*
 * Contract for message handlers that sign REST messages: sign returns the signed message, and the
 * other methods split signing into producing the content, obtaining key bytes, encoding signature
 * bytes as text and applying that text to the message.
 */
package oracle.cloud.connector.impl.rest.security.signature;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.impl.RESTCloudMessage;

public interface SignatureHandler extends CloudMessageHandler {
    public RESTCloudMessage sign(RESTCloudMessage restCloudMessage,
            CloudInvocationContext cloudInvocationContext)
            throws SignatureException;

    public String getContentToSign(RESTCloudMessage restCloudMessage,
            CloudInvocationContext cloudInvocationContext)
            throws SignatureException;

    public byte[] getSignatureKey(RESTCloudMessage restCloudMessage,
            CloudInvocationContext cloudInvocationContext)
            throws SignatureException;

    /**
     * Its string result is what applySignatureToMessage takes as its signature argument.
     */
    public String encodeSignature(byte[] signature) throws SignatureException;

    public void applySignatureToMessage(RESTCloudMessage restCloudMessage, 
            String signature)
            throws SignatureException;
    
}
