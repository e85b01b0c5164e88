package oracle.cloud.connector.impl.rest.security.signature;

import static oracle.cloud.connector.impl.OutboundAuthTestSupport.call;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.context;
import static oracle.cloud.connector.impl.HttpTestSupport.map;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.onBothStacks;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.onRequest;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.impl.OutboundAuthTestSupport.Request;
import oracle.cloud.connector.impl.OutboundAuthTestSupport.Server;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.rest.RESTUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.jupiter.api.Test;

/**
 * Request signatures on real REST calls, each checked by a local server that computes the
 * signature itself: OAuth 1.0a (RFC 5849), AWS signature V4 and V2, OCI signature V1.
 */
public class SignatureTest {

    /** An adapter handler that puts query parameters on the request. */
    static CloudMessageHandler query(String... kv) {
        return onRequest((c, m) -> {
            for (int i = 0; i < kv.length; i += 2) {
                ((RESTCloudMessage)m).getQueryParameters().put(kv[i], new ArrayList<String>(List.of(kv[i + 1])));
            }
        });
    }

    static Map<String, String> get() {
        return map("HttpVerb", "GET", "targetOperation", "GET");
    }

    /** RFC 3986 percent-encoding. */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** The parameters encoded, sorted and joined: a=1&b=2. */
    static String normalized(Map<String, String> params) {
        List<String> pairs = new ArrayList<String>();
        new TreeMap<String, String>(params).forEach((k, v) -> pairs.add(enc(k) + "=" + enc(v)));
        return String.join("&", pairs);
    }

    static byte[] hmac(String alg, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** name="value" pairs of an Authorization header. */
    static Map<String, String> params(String header) {
        Map<String, String> p = new HashMap<String, String>();
        Matcher m = Pattern.compile("([\\w-]+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            p.put(m.group(1), m.group(2));
        }
        return p;
    }

    /** RFC 5849 section 3.4: HMAC-SHA1 over method, base URI and the normalized parameters. */
    static boolean oauth10Valid(Request r, String base, String consumerSecret, String tokenSecret) throws Exception {
        Map<String, String> p = params(r.header("Authorization"));
        Map<String, String> all = r.query();
        p.forEach((k, v) -> all.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8)));
        String signature = all.remove("oauth_signature");
        all.remove("realm");
        String text = r.method + "&" + enc(base) + "&" + enc(normalized(all));
        return Base64.getEncoder().encodeToString(hmac("HmacSHA1",
            (enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), text)).equals(signature);
    }

    @Test
    public void oauth10aSignatureVerifiedByServer() throws Exception {
        try (Server server = new Server()) {
            String url = server.url("/photos");
            server.on("/photos", r -> oauth10Valid(r, url, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
            store("SOA", "oauth1", "oauth_consumer_key", "dpf43f3p2l4k3l03", "oauth_consumer_secret",
                "kd94hf93k423kf44", "oauth_token", "nnch734d00sl2jdk", "oauth_token_secret", "pfkkdhi9sl3r4s00",
                "realm", "Photos");
            onBothStacks(() -> {
                call(context(map("connectionUrl", url, "csfkey", "oauth1", "securityPolicy", "OAUTH_ONE_TOKEN_BASED"),
                    get(), url), null, query("file", "vacation.jpg", "size", "original"));
                assertEquals(200, server.status);
                assertTrue(server.last.header("Authorization").startsWith("OAuth realm=\"Photos\",oauth_consumer_key="));
                assertEquals("original", server.last.query().get("size"));
            });
        }
    }

    /** AWS signature V4: the server rebuilds the canonical request from what it received. */
    static boolean awsV4Valid(Request r, String secret) throws Exception {
        Map<String, String> a = new HashMap<String, String>();
        for (String part : r.header("Authorization").substring("AWS4-HMAC-SHA256 ".length()).split(",\\s*")) {
            a.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
        }
        String[] scope = a.get("Credential").split("/", 2)[1].split("/");
        StringBuilder headers = new StringBuilder();
        for (String h : a.get("SignedHeaders").split(";")) {
            headers.append(h).append(':').append(r.header(h).trim()).append('\n');
        }
        String canonical = r.method + "\n" + URI.create(r.uri).getRawPath() + "\n" + normalized(r.query()) + "\n"
            + headers + "\n" + a.get("SignedHeaders") + "\n" + r.header("x-amz-content-sha256");
        String toSign = "AWS4-HMAC-SHA256\n" + r.header("X-Amz-Date") + "\n" + String.join("/", scope) + "\n"
            + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String s : scope) {
            key = hmac("HmacSHA256", key, s);
        }
        return hex(hmac("HmacSHA256", key, toSign)).equals(a.get("Signature"))
            && (r.method.equals("GET")
                || r.header("x-amz-content-sha256").equals(hex(MessageDigest.getInstance("SHA-256").digest(r.body))));
    }

    @Test
    public void awsSignatureV4VerifiedByServer() throws Exception {
        try (Server server = new Server()) {
            String url = server.on("/queue/q1", r -> awsV4Valid(r, "wJalrXUtnFEMI/K7MDENG")).url("/queue/q1");
            store("aws", "aws-key", "AccessKey", "AKIDEXAMPLE", "SecretKey", "wJalrXUtnFEMI/K7MDENG", "AWSRegion",
                "us-east-1", "ServiceName", "sqs");
            Map<String, String> conn = map("connectionUrl", url, "csfkey", "aws-key", "csfMap", "aws",
                "securityPolicy", "AWS_SIGNATURE_VERSION4");
            onBothStacks(() -> {
                call(context(conn, get(), url), null, query("Action", "ReceiveMessage", "Max", "5"));
                assertEquals(200, server.status);
                assertTrue(server.last.header("Authorization").startsWith("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/"));
                assertTrue(server.last.header("Authorization").contains("/us-east-1/sqs/aws4_request, SignedHeaders="));
                // a string body is hashed as the bytes sent
                call(context(conn, map("HttpVerb", "POST", "targetOperation", "POST"), url), null,
                    onRequest((c, m) -> m.setMessagePayload("{\"name\":\"q2\"}")));
                assertEquals(200, server.status);
            });
            // a missing region: no signature is made and the call fails before it is sent
            store("aws", "aws-key", "AccessKey", "AKIDEXAMPLE", "SecretKey", "x", "ServiceName", "sqs");
            int before = server.count;
            CloudInvocationException e = assertThrows(CloudInvocationException.class,
                () -> call(context(conn, get(), url), null));
            assertTrue(String.valueOf(e.getMessage()).contains("All required properties not present"), e.getMessage());
            assertEquals(before, server.count);
        }
    }

    /** AWS signature V2 (query API): HMAC-SHA256 over method, host, path and the normalized query. */
    static boolean awsV2Valid(Request r, String secret) throws Exception {
        Map<String, String> q = r.query();
        String signature = q.remove("Signature");
        String text = r.method + "\n" + r.header("Host").replaceAll(":\\d+$", "") + "\n"
            + URI.create(r.uri).getRawPath() + "\n" + normalized(q);
        return Base64.getEncoder().encodeToString(hmac("HmacSHA256", secret.getBytes(StandardCharsets.UTF_8), text))
            .equals(signature);
    }

    @Test
    public void awsSignatureV2InHandlerChain() throws Exception {
        try (Server server = new Server()) {
            String url = server.on("/onca/xml", r -> awsV2Valid(r, "1234567890")).url("/onca/xml");
            Map<String, String> conn = map("connectionUrl", url, "AWSAccessKeyId", "AKIAIOSFODNN7EXAMPLE",
                "SecretKey", "1234567890");
            Map<String, String> ops = map("HttpVerb", "GET", "targetOperation", "ItemLookup", "endpointURL", url);
            onBothStacks(() -> {
                // the adapter sends the signed parameters itself; the handler adds the signature
                call(context(conn, ops, url), null, query("AWSAccessKeyId", "AKIAIOSFODNN7EXAMPLE", "Action",
                    "ItemLookup", "SignatureMethod", "HmacSHA256", "SignatureVersion", "2", "Timestamp",
                    "2024-01-02T03:04:05Z", "ItemId", "0679722769"), new AmazonSignatureV2Handler());
                assertEquals(200, server.status);
            });
        }
    }

    /** OCI signature V1 (HTTP signatures, rsa-sha256): the server verifies with the public key. */
    static boolean ociValid(Request r, PublicKey key) throws Exception {
        Map<String, String> p = params(r.header("Authorization"));
        List<String> lines = new ArrayList<String>();
        for (String h : p.get("headers").split(" ")) {
            lines.add(h + ": " + (h.equals("(request-target)") ? r.method.toLowerCase() + " " + r.uri
                : h.equals("host") ? r.header("Host").replaceAll(":\\d+$", "") : r.header(h)));
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        boolean body = !p.get("headers").contains("x-content-sha256") || r.header("x-content-sha256").equals(
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(r.body)));
        return body && "t1/u1/aa:bb".equals(p.get("keyId"))
            && verifier.verify(Base64.getDecoder().decode(p.get("signature")));
    }

    /** The private key as the credential store keeps it: a Base64 PEM, encrypted with the passphrase. */
    static String pem(Object key, String passphrase) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(out)) {
            w.writeObject(key, passphrase == null ? null
                : new JcePEMEncryptorBuilder("AES-128-CBC").setProvider("BC").build(passphrase.toCharArray()));
        }
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static Map<String, String> oci(String url, String csfKey) {
        return map("connectionUrl", url, "csfkey", csfKey, "csfMap", "oci", "securityPolicy", "OCI_SIGNATURE_VERSION1");
    }

    @Test
    public void ociSignatureVerifiedWithPublicKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        java.security.Security.addProvider(new BouncyCastleProvider());
        try (Server server = new Server()) {
            String url = server.on("/n/ns/b/bucket/o", r -> ociValid(r, keys.getPublic())).url("/n/ns/b/bucket/o");
            String ids = "TenancyOCID t1 UserOCID u1 FingerPrint aa:bb ";
            store("oci", "oci-key", (ids + "PrivateKey " + pem(keys.getPrivate(), null)).split(" "));
            store("oci", "oci-enc", (ids + "PassPhrase pass1 PrivateKey " + pem(keys.getPrivate(), "pass1")).split(" "));
            onBothStacks(() -> {
                for (String csfKey : new String[] { "oci-key", "oci-enc" }) {
                    call(context(oci(url, csfKey), get(), url), null, query("limit", "10"));
                    assertEquals(200, server.status, csfKey);
                    assertEquals("10", server.last.query().get("limit"));
                }
                // a POST signs content type, length and the hash of the body as sent, bytes or a string
                for (Object body : new Object[] {"{\"name\":\"b1\"}".getBytes(StandardCharsets.UTF_8), "{\"name\":\"b2\"}"}) {
                    call(context(oci(url, "oci-key"), map("HttpVerb", "POST", "targetOperation", "POST"), url), null,
                        onRequest((c, m) -> {
                            m.setMessagePayload(body);
                            m.addMessageHeader(RESTUtil.buildHeader("Content-Type", "application/json"));
                        }));
                    assertEquals(200, server.status, String.valueOf(body));
                }
                assertTrue(server.last.header("Authorization").contains(
                    "headers=\"date (request-target) host content-length content-type x-content-sha256\""));
            });
            // an encrypted key without its passphrase cannot sign
            store("oci", "oci-enc", (ids + "PrivateKey " + pem(keys.getPrivate(), "pass1")).split(" "));
            CloudInvocationException e = assertThrows(CloudInvocationException.class,
                () -> call(context(oci(url, "oci-enc"), get(), url), null));
            assertTrue(String.valueOf(e.getMessage()).contains("no password was provided"), e.getMessage());
        }
    }
}
