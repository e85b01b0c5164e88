/*
 * Stand-in for the host's record of one activated inbound endpoint: a plain holder the host fills
 * before it registers the endpoint's web module.
 */
package oracle.tip.adapter.cloud;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.resource.spi.work.WorkManager;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessageReceiver;
import oracle.cloud.connector.api.SOAPMessageReceiver;
import oracle.tip.adapter.api.OracleMessageListener;
import oracle.tip.adapter.api.vfs.VirtualFileSystem;

public class CloudAdapterEndpointContext {

    private String contextURI;
    private CloudInvocationContext cloudInvocationContext;
    private CloudMessageReceiver cloudMessageReceiver;
    private CloudAdapterLoggingService logger;
    private WorkManager workManager;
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

    /** The host listener that messages are delivered to: none here. */
    public OracleMessageListener getMessageListener() {
        return null;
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

    /** Name of the dispatch policy for the endpoint's requests: none here. */
    public String getWorkManagerName() {
        return null;
    }

    /** The application the endpoint is deployed in: none, it runs outside one. */
    public Object getApplicationContext() {
        return null;
    }

    /** The web-service security policy agent for the endpoint: none here. */
    public Object getOWSMInstance() {
        return null;
    }

    /** User name for basic authentication of requests: none here. */
    public String getUser() {
        return null;
    }

    /** Password for basic authentication of requests: none here. */
    public String getCredentials() {
        return null;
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
            try {
                new VirtualFileSystem(dir).delete("/");
            } catch (IOException e) {
                // left for the next cleanup
            }
            rewriteUrlDirs.remove(dir);
        }
    }
}
