package oracle.cloud.connector.impl;

import javax.resource.spi.work.WorkManager;

import oracle.cloud.connector.api.CloudMessageReceiver;
import oracle.cloud.connector.api.CloudWorkManager;

/**
 * This class implements CloudWorkManager by delegating the work of message receivers
 * to a JCA WorkManager.
 */
public class CloudWorkManagerImpl implements CloudWorkManager {
    
    private WorkManager m_workManager;
    
    public CloudWorkManagerImpl(WorkManager workManager) {
        m_workManager = workManager;
    }
    
    /**
     * startWork blocks until the work has started. scheduleWork returns at once.
     */
    public void start(CloudMessageReceiver receiver) throws Exception {
        m_workManager.startWork(receiver);
    }

    public void schedule(CloudMessageReceiver receiver) throws Exception {
        m_workManager.scheduleWork(receiver);
    }
    
}
