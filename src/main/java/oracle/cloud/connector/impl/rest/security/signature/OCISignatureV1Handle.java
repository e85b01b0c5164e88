/*
 * Signs outgoing REST messages so that OCI can authenticate them. handleRequestMessage passes each
 * RESTCloudMessage to signService. signService validates the stored credentials and operation
 * properties, builds the key id "tenancy/user/fingerprint", decodes and parses the PEM private
 * key, and hands both to OCISignature together with the endpoint URI and resource captured by the
 * constructor. Each of the three helper steps reads the same credential map from the credential
 * store, keyed by the csfMap and csfkey connection properties, using the context's "csfWrapper"
 * object when one is present.
 */
package oracle.cloud.connector.impl.rest.security.signature;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTResource;
import oracle.cloud.connector.impl.rest.URLEncoderDecoder;
import oracle.cloud.connector.impl.rest.security.signature.oci.OCISignature;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

/** 
 * This class gets the api request in correct format and signs the request using the {@link OCISignature} class so that OCI can authenticate
 * the api request.
 *
 */
public class OCISignatureV1Handle extends BaseSignatureHandler {
    /**
     * Keys looked up in the credential map returned by the credential store; PassPhrase is read
     * only when the stored private key is encrypted.
     */
    private static final String TenancyOCID = "TenancyOCID";
    private static final String UserOCID = "UserOCID";
    private static final String PrivateKey = "PrivateKey";
    private static final String FingerPrint = "FingerPrint";
    private static final String PassPhrase = "PassPhrase";
    
    /**
     * Passed unchanged to OCISignature.signRequest on every signing call.
     */
    private RESTResource restResource = null;
    /**
     * Set once by the constructor; stays null when the resource or its URI builder is null or the
     * encoded string cannot be parsed, and then validateRequiredCredentials rejects every request.
     */
    private URI endpointURL = null;
    
    /**
     * Connection property names whose values select the credential map and the key inside it.
     */
    private static final String CSF_MAP = "csfMap";
	 private static final String CSF_KEY = "csfkey";
	 /**
	  * Joins tenancy OCID, user OCID and fingerprint into the api key id.
	  */
	 private static final String API_KEY_DELIMITER = "/";
    
    private HashMap<String, String> queryStringParameters = new HashMap<String, String>();
    
    /**
     * This method takes restResource instance as constructor parameter and get the endpoint url from it.
     */
    public OCISignatureV1Handle(RESTResource restResource) {
        if( restResource != null && restResource.getUriBuilder() != null ) {
            try {
                // The builder string is passed through URLEncoderDecoder.encode before parsing; a
                // URISyntaxException is only logged, so construction still succeeds with
                // endpointURL left null.
                endpointURL = new URI(URLEncoderDecoder.encode(restResource.getUriBuilder().toString()));
            } catch (URISyntaxException e) {
                _soaLogger.log(Level.WARNING, "Exception in getting the endpoint URL from rest resource");
            }
        }
        this.restResource = restResource;
    }
    
    /**
     * This method creates content that is to be signed from the RESTCloudMessage.
     */
    @Override
    public String getContentToSign(RESTCloudMessage restCloudMessage,
            CloudInvocationContext cloudInvocationContext)
            throws SignatureException {
        // Validation runs before the key id is built, so a missing value fails with one
        // SignatureException message instead of producing a key id containing "null".
        validateRequiredCredentials(cloudInvocationContext);
        _soaLogger.log(Level.FINE, "[OCISignatureV1Handle] Required properties to sign validated.");
        return extractApiKey(restCloudMessage, cloudInvocationContext);
    }
    
    /**
     * Succeeds only when the four mandatory credentials, the endpoint URI and the HttpVerb and
     * targetOperation operation properties are all non-null; empty strings pass this check.
     */
    private void validateRequiredCredentials(CloudInvocationContext cloudInvocationContext) throws SignatureException {
        _soaLogger.log(Level.FINE, "[OCISignatureV1Handle.validateRequiredCredentials] Validating required credentials.");
        Map cloudConnectionProperties = cloudInvocationContext.getCloudConnectionProperties();
        Map cloudOperationProperties = cloudInvocationContext.getCloudOperationProperties();
        CredentialStoreFrameworkWrapper csfWrapper = null;
        try {
            // A wrapper supplied in the context is reused; otherwise a new store wrapper is
            // created for this lookup.
            if(cloudInvocationContext.getContextObject("csfWrapper") != null) {
                csfWrapper = (CredentialStoreFrameworkWrapper)cloudInvocationContext.getContextObject("csfWrapper");                	
            } else {
                csfWrapper = new CredentialStoreFrameworkWrapperImpl();
            }
            String csfKey = (String) cloudConnectionProperties.get(CSF_KEY);
            String csfMap = (String) cloudConnectionProperties.get(CSF_MAP);
            Map<String, String> credentials = csfWrapper.getCSFCredentials(csfMap, csfKey, false, true);
            if( credentials.get(TenancyOCID) == null || 
                    credentials.get(UserOCID) == null || 
                    credentials.get(PrivateKey) == null || 
                    credentials.get(FingerPrint) == null|| 
                    endpointURL == null ||  
                    cloudOperationProperties.get("HttpVerb") == null || 
                    cloudOperationProperties.get("targetOperation") == null ) {
                throw new SignatureException(
                        "All required properties not present for signature generation.");
            }
        } catch (SignatureException se) {
            throw se;
        } catch (Exception e) {
            throw new SignatureException("[OCISignatureV1Handle.validateRequiredCredentials] Error: " + 
                    e.getMessage());
        }
    }
    
    /**
     * Builds the api key id from three stored credentials. For example, tenancy "t1", user "u1"
     * and fingerprint "aa:bb" give "t1/u1/aa:bb". A null credential would be appended as "null",
     * which getContentToSign prevents by validating first.
     */
    private String extractApiKey(RESTCloudMessage restCloudMessage, CloudInvocationContext cloudInvocationContext)
            throws SignatureException {
        	_soaLogger.log(Level.FINE, "[OCISignatureV1Handle.extractApiKey] Extracting api key.");
        	String tenancyOCID = null;
        	String userOCID = null;
        	String fingerPrint = null;
            StringBuilder apiKey = new StringBuilder("");
            CredentialStoreFrameworkWrapper csfWrapper = null;
            try {
                if(cloudInvocationContext.getContextObject("csfWrapper") != null) {
                    csfWrapper = (CredentialStoreFrameworkWrapper)cloudInvocationContext.getContextObject("csfWrapper");                	
                } else {
                    csfWrapper = new CredentialStoreFrameworkWrapperImpl();
                }
                String csfKey = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_KEY);
                String csfMap = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_MAP);
                Map<String, String> credentials = csfWrapper.getCSFCredentials(csfMap, csfKey, false, true);
                tenancyOCID = credentials.get(TenancyOCID);
                userOCID = credentials.get(UserOCID);
                fingerPrint = credentials.get(FingerPrint);
                apiKey.append(tenancyOCID).append(API_KEY_DELIMITER);
                apiKey.append(userOCID).append(API_KEY_DELIMITER);
                apiKey.append(fingerPrint);
            } catch (UnsupportedEncodingException e) {
            	throw new SignatureException(e);
			} catch (Exception e) {
				throw new SignatureException(e);
			}
            return apiKey.toString();
    }

    /**
     * Reads the PrivateKey credential, which holds Base64 of the PEM text, parses it with Bouncy
     * Castle, decrypts it with PassPhrase when it is encrypted, and returns only the private half
     * of the pair.
     */
    private PrivateKey extractPrivateKey(CloudInvocationContext cloudInvocationContext) throws SignatureException {
    	_soaLogger.log(Level.FINE, "[OCISignatureV1Handle.extractPrivateKey] Extracting private key.");
    	CredentialStoreFrameworkWrapper csfWrapper = null;
    	try {
            if (cloudInvocationContext.getContextObject("csfWrapper") != null) {
                csfWrapper = (CredentialStoreFrameworkWrapper)cloudInvocationContext.getContextObject("csfWrapper");
            } else {
                csfWrapper = new CredentialStoreFrameworkWrapperImpl();
            }
            String csfKey = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_KEY);
            String csfMap = (String) cloudInvocationContext.getCloudConnectionProperties().get(CSF_MAP);
            Map<String, String> credentials = csfWrapper.getCSFCredentials(csfMap, csfKey, false, true);
            String encodedPrivateKey = credentials.get(PrivateKey);
    		// The decoded bytes are turned into a string with the platform default charset before
    		// being fed to the PEM parser.
    		byte[] privateKeyDec = DatatypeConverter.parseBase64Binary(encodedPrivateKey);
            String privateKey = new String(privateKeyDec);
    		PEMParser pemParser = null;
            Class providerClass = null;
            JcaPEMKeyConverter converter = null;
            Provider provider = null;
            try {
            	// The FIPS provider is preferred; it is loaded by reflection and later used under
            	// the name "BCFIPS". Security.addProvider returns -1 without adding anything when
            	// a provider of the same name is already installed, so repeated signing does not
            	// stack providers.
            	providerClass = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
      			provider = (Provider)providerClass.newInstance();
      			Security.addProvider(provider);
    			pemParser = new PEMParser(new StringReader(privateKey));
    			converter = new JcaPEMKeyConverter().setProvider("BCFIPS");
            } catch (ClassNotFoundException e) {
                // In gov mode a missing FIPS provider is fatal; otherwise the standard Bouncy
                // Castle provider, registered as "BC", is used.
                if (CommonUtils.isGovMode()) {
          			throw new Exception("Unable to find right bouncycastle fips  provider class");
                }
                _soaLogger.log(Level.INFO, "[OCISignatureV1Handle] Non Gov mode. Getting Bouncy castle class.");
        		providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");	
          		provider = (Provider)providerClass.newInstance();
                Security.addProvider(provider);
                pemParser = new PEMParser(new StringReader(privateKey));
                converter = new JcaPEMKeyConverter().setProvider("BC");
		    }
			// Private Key Format.         
			Object object = pemParser.readObject();
            KeyPair  keyPair = null;
			// An encrypted PEM pair needs a PassPhrase; a null, empty or whitespace-only value is
			// rejected before any decryption is attempted.
			if (object instanceof PEMEncryptedKeyPair) {
				String password = credentials.get(PassPhrase);
				if (password == null || password.trim().length() == 0) {
				    throw new SignatureException("Unable to import private key. Key is encrypted, but no password was provided.");
				}
				// Encrypted key - we will use provided password
   				PEMDecryptorProvider decryptor = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
  				keyPair = converter.getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(decryptor));
			} else {			
				// Any other PEM object is cast to PEMKeyPair; a different type raises
				// ClassCastException, which the generic catch below turns into a
				// SignatureException.
				keyPair = converter.getKeyPair((PEMKeyPair) object);
			}					
            return keyPair.getPrivate();
    	} catch (UnsupportedEncodingException e) {
            throw new SignatureException(e);
		} catch (GeneralSecurityException e) {
            throw new SignatureException(e);
		} catch (IOException e) {
            throw new SignatureException(e);
		} catch (Exception e) {
            throw new SignatureException(e);
		}
    }
    
    @Override
    public byte[] getSignatureKey(RESTCloudMessage restCloudMessage,
            CloudInvocationContext cloudInvocationContext)
            throws SignatureException {
        return null;
    }

    @Override
    public String encodeSignature(byte[] signature) throws SignatureException {
        return null;
    }

    @Override
    public void applySignatureToMessage(RESTCloudMessage restCloudMessage,
            String signature) throws SignatureException {
    }
    
    /** 
     * This handle method handles the request, signs it and returns false.
     * 
     * @param context : Represents the invocation context.
     * @param message : Represents the message; only a REST message is signed.
     */
    @Override
    public boolean handleRequestMessage(CloudInvocationContext context,
            CloudMessage message) throws CloudInvocationException {
        // Messages that are not RESTCloudMessage instances pass through unsigned.
        if (message instanceof RESTCloudMessage) {
            try {
                signService((RESTCloudMessage) message, 
                                  context);
            } catch (Exception exp) {
                // Any signing failure, including NoSuchAlgorithmException, is wrapped in
                // CloudInvocationException.
                throw new CloudInvocationException(exp);
            }
        }
        // The result is false whether or not the message was signed.
        return false;
    }

    /** 
     * Signs the given REST message with the api key and private key from the credential store.
     * 
     * @param restCloudMessage : Represents a REST Message
     * @param cloudInvocationContext : Represents the invocation context.
     * @return RESTCloudMessage : the signed message
     * @throws SignatureException
     */
    public RESTCloudMessage signService(RESTCloudMessage restCloudMessage,
            CloudInvocationContext cloudInvocationContext) 
                    throws SignatureException, NoSuchAlgorithmException {
    	_soaLogger.log(Level.FINE, "[OCISignatureV1Handle] Received request to sign.");
    	// getContentToSign validates before returning the key id, so extractPrivateKey only runs
    	// once the credentials and the endpoint have been checked; each step does its own
    	// credential store lookup, which makes three lookups per request.
    	String apiKey = getContentToSign(restCloudMessage, cloudInvocationContext);
    	_soaLogger.log(Level.FINE, "[OCISignatureV1Handle] Extracted api key."); 
    	PrivateKey privateKey = extractPrivateKey(cloudInvocationContext);
    	_soaLogger.log(Level.FINE, "[OCISignatureV1Handle] Extracted private key."); 
        OCISignature signer = new OCISignature(apiKey, privateKey);
        // OCISignature writes the signature into the given message, so the same instance is
        // returned rather than a copy.
        signer.signRequest(restCloudMessage, cloudInvocationContext, endpointURL, restResource);
        _soaLogger.log(Level.FINE, "[OCISignatureV1Handle] Signature request to sign completed."); 
        return restCloudMessage;
    }
}
