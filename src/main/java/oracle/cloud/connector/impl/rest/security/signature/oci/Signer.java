/*
 * Produces a signed copy of a Signature. sign builds the signing string from the Signature's
 * header list, the verb, the path and the header values, then signs its UTF-8 bytes either with
 * java.security.Signature and a private key or with a Mac. The result is Base64-encoded. The key,
 * the Signature template, its algorithm and an optional JCA provider are fixed at construction and
 * shared by every sign call.
 */
package oracle.cloud.connector.impl.rest.security.signature.oci;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.xml.bind.DatatypeConverter;

import oracle.cloud.connector.impl.rest.security.signature.SignatureException;

public class Signer {

    private final Signature signature;
    private final SecureHashAlgorithm algorithm;
    private final Provider provider;
    private final Key key;

    /**
     * A null provider makes algorithm lookups use the JCA default provider order.
     */
    public Signer(final Key key, final Signature signature) {
        this(key, signature, (Provider)null);
    }

    /**
     * Key and signature must be non-null; the algorithm is read once here and decides which branch
     * sign takes.
     */
    public Signer(final Key key,  final Signature signature, final Provider provider) {
        Objects.requireNonNull(key,"Key cannot be null");
        this.signature = Objects.requireNonNull(signature,"Signature cannot be null");
        this.algorithm = signature.getAlgorithm();
        this.provider = provider;
        this.key = key;
    }

    /**
     * Any failure inside the try, including SignatureException and an unknown algorithm type, is
     * rethrown as IllegalStateException; only errors from building the signing string reach the
     * caller as SignatureException. The result keeps the template's key id, algorithm and headers.
     */
    public Signature sign(final String method, final String uri,final Map<String, String> headers) throws IOException, SignatureException {
        final byte[] binarySignature;
        final String signingString = createSigningString(method,uri,headers);
        try {
            if(java.security.Signature.class.equals(algorithm.getType())) {
                binarySignature = asymetricAlgorithmSign(signingString.getBytes("UTF-8"));
            } else if(Mac.class.equals(algorithm.getType())){
                binarySignature = symetricAlgoritmSign(signingString.getBytes("UTF-8"));
            } else {
                throw new NoSuchAlgorithmException(String.format("Unknown Algorithm type %s %s",algorithm.getName(),algorithm.getType().getName()));
            }
        } catch (Exception exp) {
            throw new IllegalStateException("Can't initialise the signing of string using the provided algorithm and key",exp);
        }
        final String signedAndEncodedString =  DatatypeConverter.printBase64Binary(binarySignature);
        return new Signature(signature.getKeyId(), signature.getAlgorithm(), signedAndEncodedString , signature.getHeaders());
    }

    /**
     * A fresh Mac per call keeps state from leaking between calls; a missing algorithm becomes
     * SignatureException carrying just its name, and other failures become IllegalStateException.
     */
    public byte[] symetricAlgoritmSign(byte[] signingStringBytes) throws SignatureException {
        try {
            final Mac mac =  provider == null ? Mac.getInstance(algorithm.getAlgorithmName()) : Mac.getInstance(algorithm.getAlgorithmName(), provider);
            mac.init(key);
            return mac.doFinal(signingStringBytes);
        } catch(NoSuchAlgorithmException exp) {
            throw new SignatureException(algorithm.getAlgorithmName());
        } catch (Exception exp) {
            throw new IllegalStateException(exp);
        }
    }

    /**
     * The key must be a PrivateKey; any other key type fails the cast and surfaces as
     * IllegalStateException.
     */
    public byte[] asymetricAlgorithmSign(byte[] signingStringBytes) throws SignatureException {
        try {
            final java.security.Signature instance;
            instance = provider == null ? java.security.Signature.getInstance(algorithm.getAlgorithmName()) :
                java.security.Signature.getInstance(algorithm.getAlgorithmName(), provider);
            instance.initSign((PrivateKey) key);
            instance.update(signingStringBytes);
            return instance.sign();
        } catch (NoSuchAlgorithmException exp) {
            throw new SignatureException(algorithm.getAlgorithmName());
        } catch (Exception exp) {
            throw new IllegalStateException(exp);
        }
    }

    /**
     * Uses the header list fixed at construction, so that list decides which headers go into the
     * signing string.
     */
    public String createSigningString(final String method, final String uri, final Map<String, String> headers) throws SignatureException {
        return Signature.createSigningString(signature.getHeaders(), method, uri,headers);
    }
}
