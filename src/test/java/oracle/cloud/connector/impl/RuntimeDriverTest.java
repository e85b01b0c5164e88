package oracle.cloud.connector.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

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
}
