package oracle.cloud.connector.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.example.adapter.soap.ExampleSOAPServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RuntimeDriverTest {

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
        assertTrue(runMain("a.wsdl", "a.jca").startsWith("java RuntimeDriver {wsdlFile} {jcaFile}"));
        String missing = runMain("no-such.wsdl", "a.jca", "req.xml");
        assertTrue(missing.startsWith("WSDL file does not exist! File:"), missing);
        assertTrue(missing.contains("java RuntimeDriver {wsdlFile}"), missing);
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    public void requestDirectoryAgainstALocalSOAPServerGivesResponseAndErrorFiles(@TempDir Path dir) throws Exception {
        HttpServer server = ExampleSOAPServer.start(0);
        try {
            // the example JCA file, with the endpoint URL of this server as a connection property
            String endpoint = "http://localhost:" + server.getAddress().getPort() + "/orders";
            Path jca = dir.resolve("orders.jca");
            Files.write(jca, read(new File("example/soap/orders.jca").toPath())
                .replace("value=\"example/soap/target.wsdl\"/>", "value=\"" + new File("example/soap/target.wsdl").getAbsolutePath()
                    + "\"/><property name=\"endpointURL\" value=\"" + endpoint + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
            Path out = Files.createDirectory(dir.resolve("out"));

            String stdout = runMain("example/soap/integration.wsdl", jca.toString(), "example/soap/requests", out.toString());

            String[] written = out.toFile().list();
            Arrays.sort(written);
            assertEquals("[order-42-response.xml, order-unknown-error.xml]", Arrays.toString(written));
            assertTrue(read(out.resolve("order-42-response.xml")).contains("<ord:status>SHIPPED</ord:status>"));
            assertTrue(read(out.resolve("order-unknown-error.xml")).contains("No order with id none"));
            // wsdl4j stays quiet: stdout holds only the driver's own lines
            for (String line : stdout.split("\\R")) {
                assertTrue(line.startsWith("Factory classloader"), stdout);
            }

            // without an output location the reply goes to stdout
            stdout = runMain("example/soap/integration.wsdl", jca.toString(), "example/soap/requests/order-42.xml");
            assertTrue(stdout.contains("<ord:orderId>42</ord:orderId>"), stdout);
            assertFalse(stdout.contains("Retrieving document"), stdout);
        } finally {
            server.stop(0);
        }
    }
}
