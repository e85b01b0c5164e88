/*
 * Runs RuntimeDriver's command-line main with its standard output captured, then checks what main
 * prints or writes. The tests run it against a local SOAP server, a local REST server that uses
 * OAuth client credentials, and a REST server that always answers 500. Each test builds a JCA file
 * from an example one by text replacement, so the service URL points at the port the server was
 * given. It then calls main with a WSDL, that JCA file, a request file or directory and,
 * optionally, an output directory. With an output directory the test expects one file per request,
 * ending in -response or -error; without one the reply is expected on stdout.
 */
package oracle.cloud.connector.impl;

import static oracle.cloud.connector.impl.OutboundAuthTestSupport.onBothStacks;
import static oracle.cloud.connector.impl.OutboundAuthTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.example.adapter.soap.ExampleSOAPServer;
import com.sun.net.httpserver.HttpServer;

import oracle.cloud.connector.impl.OutboundAuthTestSupport.Server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RuntimeDriverTest {

    /**
     * Swaps System.out for an autoflushing PrintStream over a buffer and runs main. The original
     * stream is restored in finally, so a main that throws does not leave later tests printing
     * into the buffer. It returns everything main printed, decoded by
     * ByteArrayOutputStream.toString() with the platform default charset.
     */
    static String runMain(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            RuntimeDriver.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void wrongArgumentsPrintUsageAndMissingFilesAreNamed() throws Exception {
        // Two arguments are too few, so the usage line is the first thing printed. With three
        // arguments and a WSDL that does not exist, the missing file is named first and the usage
        // text still follows it.
        assertTrue(runMain("a.wsdl", "a.jca").startsWith("java RuntimeDriver {wsdlFile} {jcaFile}"));
        String missing = runMain("no-such.wsdl", "a.jca", "req.xml");
        assertTrue(missing.startsWith("WSDL file does not exist! File:"), missing);
        assertTrue(missing.contains("java RuntimeDriver {wsdlFile}"), missing);
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    public void requestDirectoryAgainstALocalSOAPServerGivesResponseAndErrorFiles(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() for the
        // endpoint URL.
        HttpServer server = ExampleSOAPServer.start(0);
        try {
            // the example JCA file, with the endpoint URL of this server as a connection property
            String endpoint = "http://localhost:" + server.getAddress().getPort() + "/orders";
            Path jca = dir.resolve("orders.jca");
            // The replacement makes the relative target WSDL path absolute and appends an
            // endpointURL property right after it, so the copy written to the temp directory calls
            // this server.
            Files.write(jca, read(new File("example/soap/orders.jca").toPath())
                .replace("value=\"example/soap/target.wsdl\"/>", "value=\"" + new File("example/soap/target.wsdl").getAbsolutePath()
                    + "\"/><property name=\"endpointURL\" value=\"" + endpoint + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
            Path out = Files.createDirectory(dir.resolve("out"));

            // Four arguments: the third is a directory of requests and the fourth is the directory
            // the results are written to.
            runMain("example/soap/integration.wsdl", jca.toString(), "example/soap/requests", out.toString());

            // File.list() gives no fixed order, so the names are sorted before they are compared.
            String[] written = out.toFile().list();
            Arrays.sort(written);
            // Exactly two files are expected: a response for order 42 and an error file for the
            // unknown order.
            assertEquals("[order-42-response.xml, order-unknown-error.xml]", Arrays.toString(written));
            assertTrue(read(out.resolve("order-42-response.xml")).contains("<ord:status>SHIPPED</ord:status>"));
            assertTrue(read(out.resolve("order-unknown-error.xml")).contains("No order with id none"));

            // without an output location the reply goes to stdout
            String stdout = runMain("example/soap/integration.wsdl", jca.toString(), "example/soap/requests/order-42.xml");
            assertTrue(stdout.contains("<ord:orderId>42</ord:orderId>"), stdout);
        } finally {
            server.stop(0);
        }
    }

    /** The example REST adapter's JCA file with the service at url and further connection properties. */
    static Path restJca(Path dir, String url, String... properties) throws Exception {
        // The varargs are read as name/value pairs two at a time; for example, ("securityPolicy",
        // "X") becomes <property name="securityPolicy" value="X"/>.
        StringBuilder more = new StringBuilder();
        for (int i = 0; i < properties.length; i += 2) {
            more.append("<property name=\"" + properties[i] + "\" value=\"" + properties[i + 1] + "\"/>");
        }
        Path jca = dir.resolve("rest.jca");
        // The replacement swaps the example's service URL for url and places the extra property
        // elements directly after that property.
        Files.write(jca, read(new File("example/rest/orders.jca").toPath())
            .replace("http://localhost:18090/api\"/>", url + "\"/>" + more).getBytes(StandardCharsets.UTF_8));
        return jca;
    }

    @Test
    public void oauthClientCredentialsThroughTheSessionOfTheExampleRESTAdapter(@TempDir Path dir) throws Exception {
        try (Server server = new Server()) {
            // The token endpoint answers only to basic credentials client/secret, and the orders
            // API answers only to the bearer token tok-D that the token endpoint returns, so a
            // reply proves the whole token exchange took place.
            server.on("/token", r -> OutboundAuthTest.basic("client", "secret").equals(r.header("Authorization")),
                "application/json", "{\"access_token\":\"tok-D\",\"expires_in\":3600}");
            server.on("/api/orders", r -> "Bearer tok-D".equals(r.header("Authorization")), "application/json",
                "{\"id\":7,\"status\":\"accepted\"}");
            // Stores the client id and secret in the credential map "SOA" under key "driver-key",
            // which the JCA file's csfkey property names.
            store("SOA", "driver-key", "oauth.client.id", "client", "oauth.client.secret", "secret");
            Path jca = restJca(dir, server.url("/api"), "securityPolicy", "OAUTH_CLIENT_CREDENTIALS", "csfkey",
                "driver-key", "oauth.access.token.uri", server.url("/token"));
            onBothStacks(() -> {
                String stdout = runMain("example/rest/orders.wsdl", jca.toString(), "example/rest/createOrder.xml");
                assertTrue(stdout.contains("<status>accepted</status>"), stdout);
            });
        }
    }

    @Test
    public void httpErrorOfTheRESTServiceIsWrittenToTheErrorFile(@TempDir Path dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/orders", ex -> {
            byte[] reply = "{\"error\":\"out of stock\"}".getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared before writing, and try-with-resources closes the
            // body stream, which ends the exchange.
            ex.sendResponseHeaders(500, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            Path out = Files.createDirectory(dir.resolve("out"));
            runMain("example/rest/orders.wsdl", restJca(dir, "http://127.0.0.1:" + server.getAddress().getPort()
                + "/api").toString(), "example/rest/createOrder.xml", out.toString());
            // The error file is named after the request file, so createOrder.xml becomes
            // createOrder-error.xml. It must hold both the HTTP status as errorCode and the
            // server's raw body.
            String error = read(out.resolve("createOrder-error.xml"));
            assertTrue(error.contains("<errorCode>500</errorCode>") && error.contains("{\"error\":\"out of stock\"}"), error);
        } finally {
            server.stop(0);
        }
    }
}
