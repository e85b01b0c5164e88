package com.example.adapter.poll;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageFactory;
import oracle.cloud.connector.impl.poll.BasePollingMessageReceiver;

/**
 * The example adapter's poller: each poll takes the next {@code *.xml} file of a folder (in name
 * order) that it has not delivered yet and returns it as a message; files are left in place.
 * New files dropped into the folder are picked up by later polls.
 */
public class ExamplePoller extends BasePollingMessageReceiver {

    private final File folder;
    /**
     * Claims are kept only in memory, so after a restart every file in the folder is delivered
     * again.
     */
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();
    /**
     * This is per thread: onComplete and onException report the right file only when they run on
     * the thread that polled.
     */
    private final ThreadLocal<String> current = new ThreadLocal<String>();

    public ExamplePoller(File folder) {
        this.folder = folder;
    }

    @Override
    public CloudMessage onPoll() throws Exception {
        // Clearing it first means a poll that delivers nothing leaves no earlier name behind for
        // onComplete to print.
        current.remove();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        // listFiles returns null when the folder is missing or is not a directory; that poll then
        // delivers nothing.
        if (files == null) {
            return null;
        }
        // File ordering compares path names, so a.xml comes before b.xml.
        Arrays.sort(files);
        for (File file : files) {
            // add() claims the file, so jobs polling at the same time never take the same one
            if (delivered.add(file.getName())) {
                current.set(file.getName());
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    return CloudMessageFactory.newInstance().createCloudMessage(dbf.newDocumentBuilder().parse(file));
                } catch (Exception e) {
                    // Releasing the claim lets a later poll retry a file that failed to parse.
                    // current still names it for onException.
                    delivered.remove(file.getName());
                    throw e;
                }
            }
        }
        return null;
    }

    @Override
    public void onComplete() {
        if (current.get() != null) {
            System.out.println("poller delivered " + current.get());
        }
    }

    @Override
    public void onException(Exception exception) {
        // If the failure comes before any file is claimed, this prints "null".
        System.out.println("poller failed on " + current.get() + ": " + exception);
    }
}
