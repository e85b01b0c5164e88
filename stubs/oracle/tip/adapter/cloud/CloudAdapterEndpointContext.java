/*
 * Stand-in for the host's record of one activated inbound endpoint: a plain holder the host fills
 * before it registers the endpoint's web module.
 */
package oracle.tip.adapter.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.resource.spi.work.WorkManager;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessageReceiver;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.tip.adapter.api.OracleMessageListener;

public class CloudAdapterEndpointContext {

    private String contextURI;
    private CloudInvocationContext cloudInvocationContext;
    private CloudMessageReceiver cloudMessageReceiver;
    private OracleMessageListener messageListener;
    private CloudAdapterLoggingService logger;
    private WorkManager workManager;
    private String workManagerName;
    private Object applicationContext;
    private Object owsmInstance;
    private String user;
    private String credentials;
    private volatile boolean activated;
    private final List<File> rewriteUrlDirs = new CopyOnWriteArrayList<File>();

    /** The context path the endpoint is served under; also its registry key. */
    public String getContextURI() {
        return contextURI;
    }

    public void setContextURI(String contextURI) {
        this.contextURI = contextURI;
    }

    public CloudInvocationContext getCloudInvocationContext() {
        return cloudInvocationContext;
    }

    public void setCloudInvocationContext(CloudInvocationContext cloudInvocationContext) {
        this.cloudInvocationContext = cloudInvocationContext;
    }

    /** The receiver that handles the endpoint's messages. */
    public CloudMessageReceiver getCloudMessageReceiver() {
        return cloudMessageReceiver;
    }

    public void setCloudMessageReceiver(CloudMessageReceiver cloudMessageReceiver) {
        this.cloudMessageReceiver = cloudMessageReceiver;
    }

    /** The receiver as a SOAP (HTTP) receiver, or null when it is not one. */
    public SOAPMessageReceiver getSOAPMessageReceiver() {
        return cloudMessageReceiver instanceof SOAPMessageReceiver ? (SOAPMessageReceiver) cloudMessageReceiver : null;
    }

    /** The host listener that messages are delivered to. */
    public OracleMessageListener getMessageListener() {
        return messageListener;
    }

    public void setMessageListener(OracleMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public CloudAdapterLoggingService getLogger() {
        return logger;
    }

    public void setLogger(CloudAdapterLoggingService logger) {
        this.logger = logger;
    }

    /** The work manager that runs the endpoint's work. */
    public WorkManager getWorkManager() {
        return workManager;
    }

    public void setWorkManager(WorkManager workManager) {
        this.workManager = workManager;
    }

    /** Name of the dispatch policy for the endpoint's requests, or null. */
    public String getWorkManagerName() {
        return workManagerName;
    }

    public void setWorkManagerName(String workManagerName) {
        this.workManagerName = workManagerName;
    }

    /** The application the endpoint is deployed in; null when it runs outside one. */
    public Object getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Object applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The web-service security policy agent for the endpoint, or null. */
    public Object getOWSMInstance() {
        return owsmInstance;
    }

    public void setOWSMInstance(Object owsmInstance) {
        this.owsmInstance = owsmInstance;
    }

    /** User name for basic authentication of requests, or null. */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** Password for basic authentication of requests, or null. */
    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    /** True while the endpoint takes requests. */
    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /** Registers a folder of rewritten WSDL and schema files made for this endpoint. */
    public void addRewriteUrlDir(File dir) {
        if (dir != null) {
            rewriteUrlDirs.add(dir);
        }
    }

    /** Deletes the registered rewrite folders with their content; failures are ignored. */
    public void cleanupRewriteUrlDirs() {
        for (File dir : rewriteUrlDirs) {
            deleteTree(dir.toPath());
            rewriteUrlDirs.remove(dir);
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // left for the next cleanup
        }
    }
}
