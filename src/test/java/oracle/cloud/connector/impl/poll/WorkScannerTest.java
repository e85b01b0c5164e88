/*
 * Registers a file poller over a temporary inbox with the singleton WorkScanner and checks that
 * polled files reach an integration listener as XML records. The listener and poller record what
 * they see in thread-safe lists and count down latches from the scanner's threads. Setup requires
 * the agent-home system property. b.xml starts incomplete, so early polls produce parse errors
 * until it is completed. After releaseEndpoint, a new file must not be delivered, and the scanner
 * and work manager are then shut down.
 */
package oracle.cloud.connector.impl.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

import com.example.adapter.ExampleListener;
import com.example.adapter.poll.ExamplePoller;

import oracle.cloud.connector.impl.CloudEndpointImpl;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.sa.impl.fw.jca.work.WorkManagerImpl;

/** A registered poller is run on schedule and its messages reach the integration. */
public class WorkScannerTest {

    @TempDir
    Path inbox;

    @Test
    public void pollerDeliversUntilReleased() throws Exception {
        Files.write(inbox.resolve("a.xml"), "<order>1</order>".getBytes(StandardCharsets.UTF_8));
        // b.xml is still being written when the first polls meet it
        Files.write(inbox.resolve("b.xml"), "<order>2".getBytes(StandardCharsets.UTF_8));
        // Deliveries arrive on scanner threads, hence the copy-on-write list. The latch is
        // released after the second delivery.
        List<String> received = new CopyOnWriteArrayList<String>();
        CountDownLatch two = new CountDownLatch(2);
        ExampleListener integration = new ExampleListener() {
            @Override
            public Record onMessage(Record record) throws ResourceException {
                received.add(((XMLRecord) record).getPayloadRecordElement().getDataAsDOMElement().getTextContent());
                two.countDown();
                return super.onMessage(record);
            }
        };
        CountDownLatch completed = new CountDownLatch(2);
        List<Exception> errors = new CopyOnWriteArrayList<Exception>();
        // onComplete counts finished polls and onException collects failures, so the test can wait
        // on the first and assert on the second.
        ExamplePoller poller = new ExamplePoller(inbox.toFile()) {
            @Override
            public void onComplete() {
                completed.countDown();
            }

            @Override
            public void onException(Exception exception) {
                errors.add(exception);
            }
        };

        // polling is offered to agents only; the property is put back at once, as other code
        // (REST, operations) reads it once for good; setup needs it too
        String agentHome = System.getProperty("cloud.cpi.agent.home");
        System.setProperty("cloud.cpi.agent.home", inbox.toString());
        WorkScanner scanner;
        WorkManagerImpl wm = new WorkManagerImpl("test", null);
        // The property is restored in finally, so it is put back even if setup throws.
        try {
            scanner = WorkScanner.getInstance();
            scanner.setup(wm);
        } finally {
            if (agentHome == null) {
                System.clearProperty("cloud.cpi.agent.home");
            } else {
                System.setProperty("cloud.cpi.agent.home", agentHome);
            }
        }
        // The returned id is what getActiveEndpoints reports and what releaseEndpoint takes.
        String id = scanner.registerEndpoint(new CloudEndpointImpl(integration), poller, "2", "1000");
        try {
            // This waits up to 100 × 100 ms = 10 s for the first error, expected from the
            // incomplete b.xml, before completing that file.
            for (int i = 0; i < 100 && errors.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // Once b.xml is well-formed, a later poll can parse it and deliver "2".
            Files.write(inbox.resolve("b.xml"), "<order>2</order>".getBytes(StandardCharsets.UTF_8));
            assertTrue(two.await(10, TimeUnit.SECONDS), "two messages polled: " + received);
            assertTrue(completed.await(5, TimeUnit.SECONDS));
            assertTrue(received.contains("1") && received.contains("2"), received.toString());
            assertTrue(scanner.getActiveEndpoints().contains(id));
        } finally {
            // Releasing in finally stops polling for this endpoint even when an assertion fails.
            scanner.releaseEndpoint(id);
        }
        // once released, a new file is no longer polled
        Files.write(inbox.resolve("c.xml"), "<order>3</order>".getBytes(StandardCharsets.UTF_8));
        // This gives the scanner 2.5 s in which it could still pick up c.xml if release had not
        // stopped polling.
        Thread.sleep(2500);
        scanner.shutdown();
        wm.shutdown();
        // Exactly two deliveries means c.xml was never delivered.
        assertEquals(2, received.size(), received.toString());
        // At least one error was seen, and every error is a SAXParseException.
        assertTrue(!errors.isEmpty() && errors.stream().allMatch(e -> e instanceof SAXParseException), errors.toString());
    }
}
