package oracle.cloud.connector.impl.ucm;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import oracle.cloud.connector.api.AuthenticationManager;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.BasicAuthenticationManager;
import oracle.cloud.connector.impl.SOAPHeaderBuilder;

/**
 * Builds the WS-Security SOAP header sent with UCM requests:
 * <pre>
 * &lt;wsse:Security mustUnderstand="1"&gt;
 *   &lt;wsse:UsernameToken wsu:Id="UsernameToken-..."&gt;
 *     &lt;wsse:Username&gt;..&lt;/wsse:Username&gt;
 *     &lt;wsse:Password Type="...#PasswordText"&gt;..&lt;/wsse:Password&gt;
 *     &lt;wsse:Nonce EncodingType="...#Base64Binary"&gt;..&lt;/wsse:Nonce&gt;
 *     &lt;wsu:Created&gt;..&lt;/wsu:Created&gt;
 *   &lt;/wsse:UsernameToken&gt;
 *   &lt;wsu:Timestamp wsu:Id="TS-..."&gt;
 *     &lt;wsu:Created&gt;..&lt;/wsu:Created&gt;
 *     &lt;wsu:Expires&gt;..&lt;/wsu:Expires&gt;
 *   &lt;/wsu:Timestamp&gt;
 * &lt;/wsse:Security&gt;
 * </pre>
 * Every call gives a new nonce, new ids and the current time.
 */
public class UCMSecurityHelper {

    /**
     * Lifetime of the timestamp: the message expires this many seconds after it is created.
     */
    public static final long TIMESTAMP_TTL_SECONDS = 300;

    /**
     * 16 random bytes encode to 24 Base64 characters, the last two being "==" padding.
     */
    private static final int NONCE_LENGTH = 16;

    private static final String WSSE_PREFIX = UCMConstants.WSSE;
    private static final String WSU_PREFIX = UCMConstants.WSU;

    /**
     * xsd:dateTime in UTC with milliseconds, e.g. 2024-05-01T10:15:42.123Z.
     */
    private static final DateTimeFormatter TIME_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * One generator is shared by all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private UCMSecurityHelper() {
    }

    /**
     * Creates the WS-Security header.
     * <p/>
     * The user is the "ucmUser" connection property when set. Otherwise username and password
     * come from the authentication manager; when it has none, the "username" and "password"
     * connection properties are used.
     *
     * @param connectionProperties the connection properties; may be null.
     * @param authManager          the authentication manager; may be null.
     * @return the Security header with its UsernameToken and Timestamp.
     * @throws CloudInvocationException if no username or password is available.
     */
    public static MessageHeader createWSSHeader(Map<?, ?> connectionProperties,
                                                AuthenticationManager authManager) throws CloudInvocationException {
        // Sources are tried in order: authentication manager, then connection properties, then
        // "ucmUser" for the name only. The first source that gives a username also decides the
        // password.
        String username = null;
        String password = null;
        if (authManager != null) {
            Map<String, String> credentials = authManager.getAuthenticationProperties();
            if (credentials != null) {
                username = credentials.get(BasicAuthenticationManager.USERNAME_PROPERTY);
                password = credentials.get(BasicAuthenticationManager.PASSWORD_PROPERTY);
            }
        }
        // Properties are read only when the manager gave no username. Both values are then
        // replaced, so a password from the manager alone is dropped.
        if (username == null && connectionProperties != null) {
            username = asString(connectionProperties.get(BasicAuthenticationManager.USERNAME_PROPERTY));
            password = asString(connectionProperties.get(BasicAuthenticationManager.PASSWORD_PROPERTY));
        }
        // Only the username is replaced. The password still comes from the manager or the
        // properties. An empty "ucmUser" is ignored.
        String ucmUser = connectionProperties == null ? null : asString(connectionProperties.get(UCMConstants.UCM_USER));
        if (ucmUser != null && !ucmUser.isEmpty()) {
            username = ucmUser;
        }
        // Empty strings pass this check. Only a missing value fails.
        if (username == null || password == null) {
            throw new CloudInvocationException("Username and password are required to build the WS-Security header for UCM.");
        }

        // One instant feeds both Created elements and Expires, so they agree, e.g. Created
        // 10:15:42.123Z gives Expires 10:20:42.123Z.
        Instant now = Instant.now();
        String created = TIME_FORMAT.format(now);
        String expires = TIME_FORMAT.format(now.plusSeconds(TIMESTAMP_TTL_SECONDS));

        // The Security element: UsernameToken is added before Timestamp, matching the class
        // comment's layout.
        SOAPHeaderBuilder builder =
            new SOAPHeaderBuilder(wsse(UCMConstants.SECURITY), true, null);

        MessageHeader usernameToken = builder.createHeader(wsse(UCMConstants.USERNAME_TOKEN));
        // wsu is declared here because the wsu:Id on this element and the wsu:Created inside it
        // need it.
        usernameToken.addHeaderAttribute(UCMConstants.XMLNS_WSU, UCMConstants.WSU_NS_URI);
        // The id suffix is new on every call, so two headers never share an id.
        usernameToken.addHeaderAttribute(UCMConstants.WSU_ID, UCMConstants.USERNAME_TOKEN2 + newId());

        usernameToken.addChild(builder.createHeader(wsse(UCMConstants.USERNAME2), username));

        MessageHeader passwordHeader = builder.createHeader(wsse(UCMConstants.PASSWORD2), password);
        passwordHeader.addHeaderAttribute(UCMConstants.TYPE,
            UCMConstants.HTTP_DOCS_OASIS_OPEN_ORG_WSS_2004_01_OASIS_200401_WSS_USERNAME_TOKEN_PROFILE_1_0_PASSWORD_TEXT);
        usernameToken.addChild(passwordHeader);

        MessageHeader nonceHeader = builder.createHeader(wsse(UCMConstants.NONCE2), newNonce());
        nonceHeader.addHeaderAttribute(UCMConstants.ENCODING_TYPE,
            UCMConstants.HTTP_DOCS_OASIS_OPEN_ORG_WSS_2004_01_OASIS_200401_WSS_SOAP_MESSAGE_SECURITY_1_0_BASE64_BINARY);
        usernameToken.addChild(nonceHeader);

        usernameToken.addChild(builder.createHeader(wsu(UCMConstants.CREATED), created));
        builder.addChild(usernameToken);

        MessageHeader timestamp = builder.createHeader(wsu(UCMConstants.TIMESTAMP));
        // The Timestamp id comes from its own newId() call and differs from the UsernameToken id.
        timestamp.addHeaderAttribute(UCMConstants.WSU_ID, UCMConstants.TS + newId());
        timestamp.addChild(builder.createHeader(wsu(UCMConstants.CREATED), created));
        timestamp.addChild(builder.createHeader(wsu(UCMConstants.EXPIRES), expires));
        builder.addChild(timestamp);

        return builder.build();
    }

    private static QName wsse(String localName) {
        return new QName(UCMConstants.WSS_NS_URI, localName, WSSE_PREFIX);
    }

    private static QName wsu(String localName) {
        return new QName(UCMConstants.WSU_NS_URI, localName, WSU_PREFIX);
    }

    private static String newId() {
        // 32 uppercase hex characters: the 36-character UUID with its four hyphens removed.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * 16 random bytes, Base64 encoded.
     */
    private static String newNonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return Base64.getEncoder().encodeToString(nonce);
    }

    /**
     * Null stays null. Any other value is turned into text, so non-String property values are
     * accepted.
     */
    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
