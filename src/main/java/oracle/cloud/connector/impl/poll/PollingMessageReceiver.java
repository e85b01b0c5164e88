package oracle.cloud.connector.impl.poll;

import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageReceiver;

/**
 * PollingMessageReceiver interface. Receives callbacks for polling a backend service.
 */
public interface PollingMessageReceiver extends CloudMessageReceiver {
  /**
   * Callback for each Polling.
   */
  public CloudMessage onPoll() throws Exception;

  /**
   * Callback when batch is completed.
   */
  public void onComplete() throws Exception;

  /**
   * Callback when batch has signalled an error.
   */
  public void onException(Exception exception);
}
