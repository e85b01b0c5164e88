/*
 * Runs scheduled polling for registered endpoints. Each registration becomes a RegisterEntry with
 * a bounded queue of pending Jobs and a bounded queue of running ones, both sized by the clamped
 * job count. JobScanner work items, started through the work manager, loop over the registry about
 * once a second. On each pass an entry claims itself with a compare-and-set flag, fills its
 * pending queue once its polling interval has passed, and hands one job to the shared executor.
 * Job state changes come back through JobStateChangeListener, which submits the next pending job
 * when a message arrives and frees running slots when a job ends. Call getInstance and then setup
 * before registering: setup creates the executor, work manager and scanner pool that scheduling
 * and rebalancing use.
 */
package oracle.cloud.connector.impl.poll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.StateChangeEvent;
import oracle.cloud.connector.api.StateChangeListener;
import oracle.tip.adapter.api.log.LogManager;
import oracle.tip.adapter.fw.log.LogManagerImpl;
import oracle.tip.adapter.sa.impl.fw.jca.work.WorkManagerImpl;

public class WorkScanner {

	/**
	 * Lazily created singleton; volatile so the double-checked lock in getInstance publishes a
	 * fully built instance.
	 */
	private static volatile WorkScanner workScanner;
	/**
	 * Assigned only when getInstance first builds the singleton, so logMessage and logError depend
	 * on that call having happened.
	 */
	private static LogManager logManager;

	private static final int SCANNER_FREQUENCY = 1000; 	 // 1 Sec
	private static final int SCANNER_MAX_COUNT = 10; 	 // Total Scanner instances
	private static final int SCANNER_QUIESCED_WAIT = 60 * 1000; 	 // 1 Min
	/**
	 * Milliseconds a Task waits for its job before it stops waiting; 200000 ms is 200 seconds.
	 */
	private static final int WORKERS_TIMEOUT = 200000;
	/**
	 * Size of the fixed pool created in setup; Task instances for all endpoints share it.
	 */
	private static final int WORKERS_THREAD_COUNT = 40;
	private static final int MIN_NUMBER_OF_JOBS = 1; 	 // Min Number of Jobs per integration
	private static final int MAX_NUMBER_OF_JOBS = 5; 	 // Max Number of Jobs per integration
	private static final long MIN_JOB_FREQUENCY = 1000; 	 // Min Job Execution frequency
	private static final long MAX_JOB_FREQUENCY = 600000; 	 // Max Job Execution frequency
	private static final String RESOURCE_ADAPTER = "PollingAdapter";
	/**
	 * getScannersDelta divides the registry size by this value and rounds up to get the number of
	 * scanners wanted.
	 */
	private static final int SCANNER_REBALANCE_THRESHOLD = 3; 	 // Number of endpoints per active scanner

	/**
	 * Keyed by the random id that registerEndpoint returns. It is a concurrent map because scanner
	 * threads iterate it while endpoints register and release.
	 */
	private Map<String, RegisterEntry> endpointRegistry = new ConcurrentHashMap<String, RegisterEntry>(0);
	/**
	 * Filled in setup; rebalancing only starts or releases the scanners already here.
	 */
	private Map<String, JobScanner> scannersMap = new ConcurrentHashMap<String, JobScanner>(0);
	private java.util.concurrent.ExecutorService executorService;
	private javax.resource.spi.work.WorkManager workManager;
	/**
	 * Read on every JobScanner loop; within this class only setup assigns it, to false.
	 */
	private Boolean isQuiesced;

	private static final String AGENT_HOME = "cloud.cpi.agent.home";

	/**
	 * Per-endpoint scheduling state. A job moves from availableQueue to runningQueue when it is
	 * submitted and leaves runningQueue when it finishes, so the capacity numberOfJobs caps both
	 * pending and in-flight jobs.
	 */
	public class RegisterEntry {
		private String id;
		private PollingMessageReceiver receiver;
		private CloudEndpoint endpoint;
		private int numberOfJobs;
		private long frequencyOfExecution;
		private Queue<Job> availableQueue;
		private Queue<Job> runningQueue;
		private Long lastExecutionTime;
		/**
		 * Claim flag: canSchedule sets it and schedule clears it at the end, so a second scanner
		 * skips the entry while the first is scheduling.
		 */
		private AtomicBoolean isRunning;
		private StateChangeListener<Job> executionListener;
		private boolean released = false;

		public RegisterEntry(CloudEndpoint endpoint,
				PollingMessageReceiver receiver, int numberOfJobs,
				long pollingFrequency) {
			this.id = UUID.randomUUID().toString();
			this.endpoint = endpoint;
			this.receiver = receiver;
			this.numberOfJobs = numberOfJobs;
			this.frequencyOfExecution = pollingFrequency;
			// ArrayBlockingQueue throws IllegalArgumentException for a capacity below one;
			// evaluateNumberOfJobs clamps the count to at least 1 before it reaches here.
			this.availableQueue = new ArrayBlockingQueue<Job>(this.numberOfJobs);
			this.runningQueue = new ArrayBlockingQueue<Job>(this.numberOfJobs);
			this.isRunning = new AtomicBoolean(false);
			this.executionListener = new JobStateChangeListener(this);
		}

		public String getId() {
			return id;
		}

		/**
		 * Atomically returns true for one caller only, and keeps returning false until schedule
		 * clears the flag.
		 */
		public boolean canSchedule() {
			return isRunning.compareAndSet(false, true);
		}

		private void schedule() {
			synchronized(availableQueue) {
				// Skips the entry until frequencyOfExecution ms have passed since the last run; a
				// null lastExecutionTime lets the first scan schedule. Example: frequency 5000,
				// last run at t=10000, scan at t=13000 gives 3000 < 5000, so nothing is queued.
				if (null != lastExecutionTime
						&& System.currentTimeMillis() - lastExecutionTime < frequencyOfExecution) {
					logMessage(7, "No jobs to be scheduled at this moment, EndpointId: " + getId());
				} else {
					// Tops the pending queue up to capacity; once it is full, each remaining
					// iteration only logs.
					for (int j = 0; j < numberOfJobs; j++) {
						if (canEnqueueJob()) {
							enqueueJob(new Job(endpoint, receiver, executionListener));
						} else {
							logMessage(7, "No jobs would be scheduled at this moment, existing Jobs still yet to be completed!EndpointId:" + getId());
						}
					}
					// Submits at most one job per scan; the listener submits further pending jobs
					// when a job receives or publishes a message.
					scheduleJob();
					this.lastExecutionTime = System.currentTimeMillis();
				}
				// Clears the claim from canSchedule in both branches so a later scan can pick the
				// entry again.
				this.isRunning.compareAndSet(true,false);
			}
		}

		/**
		 * The cast holds because the constructor builds both queues as ArrayBlockingQueue.
		 */
		private boolean canEnqueueJob() {
			return ((ArrayBlockingQueue<Job>) availableQueue)
					.remainingCapacity() > 0;
		}

		/**
		 * offer returns false when the queue is full, and a released entry accepts no job; in both
		 * cases the job is dropped.
		 */
		private void enqueueJob(Job job) {
			synchronized (availableQueue) {
				if(!isReleased()){
					if (availableQueue.offer(job)) {
						logMessage(7, "New Job enqueued for execution : "
								+ job.getId());
					}
				}
			}
		}

		/**
		 * Moves the head pending job into the running queue and submits it to the shared executor.
		 * Locks are taken in the order availableQueue, then runningQueue; dequeueJob takes only
		 * the runningQueue lock.
		 */
		private void scheduleJob() {
			synchronized (availableQueue) {
				if (!isReleased()) {
					Job job = availableQueue.peek();
					if (null != job) {
						synchronized (runningQueue) {
							if (runningQueue.offer(job)) {
								executorService.submit(new Task(job));
								// Removed only after offer succeeds, so a full running queue
								// leaves the job at the head of the pending queue for a later
								// call.
								availableQueue.remove(job);
								logMessage(1, "New Job submitted for execution : "
										+ job.getId());
							}
						}
					}
				}
			}
		}

		/**
		 * Frees a running slot so scheduleJob can submit another pending job.
		 */
		private void dequeueJob(Job job) {
			synchronized (runningQueue) {
				runningQueue.remove(job);
			}
		}

		/**
		 * Jobs check this flag through their listener and stop before polling or publishing;
		 * queued jobs stay in their queues.
		 */
		public void release() {
			this.released = true;
		}

		public boolean isReleased() {
			return released;
		}

	}

	/**
	 * Represents a single job entity
	 *
	 */
	class Job {
		private String id;
		private PollingMessageReceiver receiver;
		private CloudEndpoint endpoint;
		private StateChangeListener<Job> listener;
		/**
		 * Set just before each listener notification; the listener reads it to choose its action.
		 */
		private State state;

		public Job(CloudEndpoint endpoint, PollingMessageReceiver receiver,
				StateChangeListener<Job> listener) {
			this.endpoint = endpoint;
			this.receiver = receiver;
			this.id = UUID.randomUUID().toString();
			this.listener = listener;
			this.state = State.NEW;
		}

		/**
		 * Polls, publishes if a message came back, then completes; any exception from these steps
		 * goes to handleError. A job whose entry was released before it started returns without
		 * any state change, so the listener never dequeues it.
		 */
		public void exceute() {
			if(!isReleased()){
				updateState(State.STARTED);
				try {
					CloudMessage message = poll();
					if (null != message) {
						updateState(State.RECEIVED_MESSAGE);
						publish(message);
					} else {
						updateState(State.RECEIVED_NONE);
					}
					// Reached after both a delivered message and an empty poll, so the receiver's
					// onComplete runs after every poll that did not throw.
					complete();
				} catch (Exception e) {
					handleError(e);
				}
			}
		}

		String getId() {
			return id;
		}

		private CloudMessage poll() throws Exception {
			return receiver.onPoll();
		}

		private void publish(CloudMessage message) throws Exception {
			// Checked again because the entry may be released between polling and publishing; the
			// thrown exception routes the job to handleError.
			if(!isReleased()){
				endpoint.raiseEvent(message);
				updateState(State.PUBLISHED);
			} else {
				throw new IllegalStateException("Exception during message processing. Integration might be deactivated.");
			}
		}

		private void complete() throws Exception {
			receiver.onComplete();
			updateState(State.COMPLETED);
		}

		/**
		 * Reports ERROR first, which dequeues the job, and then notifies the receiver; an
		 * exception from the receiver is logged, not rethrown.
		 */
		private void handleError(Exception e) {
			updateState(State.ERROR, e);
			try {
				receiver.onException(e);
			} catch (Exception re) {
				logError(re.getMessage(), re);
			}
		}

		/**
		 * Without a listener, the state is neither changed nor reported.
		 */
		private void updateState(State state) {
			if (null != listener) {
				this.state = state;
				listener.stateChanged(new StateChangeEvent<Job>(this));
			}
		}

		private void updateState(State state, Throwable cause) {
			if (null != listener) {
				this.state = state;
				listener.stateChanged(new StateChangeEvent<Job>(this, cause));
			}
		}

		private boolean isReleased(){
			// A job with no listener never counts as released.
			return(null != listener && listener.isReleased());
		}

		public State getState() {
			return state;
		}
	}

	/**
	 * Loops while enabled: it scans the whole registry every SCANNER_FREQUENCY ms and, while
	 * quiesced, rechecks every SCANNER_QUIESCED_WAIT ms.
	 */
	class JobScanner implements javax.resource.spi.work.Work {
		/**
		 * run sets it to true and release sets it to false; isActive reports it to rebalancing.
		 */
		boolean enabled = false;
		private String id = UUID.randomUUID().toString();
		private WorkScanner scanner;

		public JobScanner(WorkScanner scanner) {
			this.scanner = scanner;
		}

		public String getId() {
			return id;
		}

		/**
		 * The loop sleeps with Thread.sleep rather than waiting on this monitor, so it stops only
		 * after its current scan and pause end (1 s, or 60 s when quiesced).
		 */
		public void release() {
			synchronized (this) {
				if (enabled) {
					this.enabled = false;
				}
				this.notifyAll();
			}
		}

		@Override
		public void run() {
			// Set here when the work manager starts the work, so isActive may still read false for
			// a short time after rebalancing schedules the scanner.
			enabled = true;
			while (enabled) {
				if (!isQuiesced) {
					scanner.scanRegistry(id);
					pause(SCANNER_FREQUENCY);
				} else {
					logMessage(1, "Quiesced state, pausing scanner for a while!");
					pause(SCANNER_QUIESCED_WAIT);
				}
			}
		}

		private void pause(long time) {
			try {
				// An interrupt only cuts the pause short; the loop goes on while enabled stays
				// true.
				Thread.sleep(time);
			} catch (InterruptedException e) {

			}
		}

		public boolean isActive() {
			return enabled;
		}

	}

	/**
	 * Runs the job on its own single-thread pool so the shared executor's thread stops waiting
	 * after WORKERS_TIMEOUT.
	 */
	private class Task implements Runnable {
		Job job;

		public Task(Job job) {
			this.job = job;
		}

		@Override
		public void run() {
			// A new pool for each job; the finally block shuts it down whether the job finished,
			// failed or timed out.
			ExecutorService executorService = Executors.newFixedThreadPool(1);
			try {
				// Pause till the job completes or times out
				executorService.submit(
						new Runnable()  {
							@Override
							public void run() {
								job.exceute();
							}
				    }
				).get(WORKERS_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (ExecutionException | InterruptedException | TimeoutException e) {
				// On a timeout the job may still be running; closeExecutorService then interrupts
				// it through shutdownNow.
				logError("Error while executing Job:" + job.getId() + " Error :" + e.getMessage(), e);
			} catch (Exception e) {
				logError("Error while executing Job:" + job.getId() + " Error :" + e.getMessage(), e);
			} finally {
				closeExecutorService(executorService);
			}
		}

	}

	private enum State {
		NEW, STARTED, RECEIVED_MESSAGE, RECEIVED_NONE, PUBLISHED, COMPLETED, ERROR
	};

	/**
	 * Routes job state changes back to the owning entry: receiving or publishing a message submits
	 * the next pending job, while completion, an empty poll or an error frees the running slot.
	 */
	private class JobStateChangeListener implements StateChangeListener<Job> {
		private RegisterEntry registerEntry;

		public JobStateChangeListener(RegisterEntry registerEntry) {
			this.registerEntry = registerEntry;
		}

		@Override
		public boolean isReleased(){
			return registerEntry.isReleased();
		}

		@Override
		public void stateChanged(StateChangeEvent<Job> stateChangeEvent) {
			Job job = (Job) stateChangeEvent.getSource();
			switch (job.getState()) {
			case STARTED:
				logMessage(7, "Job execution started : Job Id - " + job.getId());

				break;
			case RECEIVED_MESSAGE:
				logMessage(7, "Message received from onPoll : Job Id - "
						+ job.getId());
				// Submits the next pending job as soon as this one has data, so an endpoint with
				// several jobs polls in parallel while messages keep arriving.
				registerEntry.scheduleJob();
				break;
			case PUBLISHED:
				logMessage(7, "Message published : Job Id - " + job.getId());

				registerEntry.scheduleJob();
				break;
			case COMPLETED:
				// After an empty poll, RECEIVED_NONE has already dequeued the job, so this remove
				// finds nothing.
				registerEntry.dequeueJob(job);
				logMessage(7, "Job execution completed : Job Id - " + job.getId());
				break;
			case RECEIVED_NONE:
				registerEntry.dequeueJob(job);
				logMessage(7, "No Message returned. Nothing to process!");
				break;
			case ERROR:
				registerEntry.dequeueJob(job);
				// Only the two-argument updateState attaches a cause; a null cause skips the log.
				Throwable cause = stateChangeEvent.getErrorDetails();
				if (null != cause) {
					logError("Exception while job execute: Job Id - " + job.getId() + " Error Details - " + cause.getMessage(),
								cause);
				}
				break;
			default:
				break;
			}
		}
	}

	private WorkScanner() {
	}

	/**
	 * Clamps the string settings, stores a new entry under a fresh random id and rebalances;
	 * releaseEndpoint takes the returned id. Example: numberOfJobs "9" becomes 5 and
	 * pollingFrequency "abc" becomes 1000 ms.
	 */
	public String registerEndpoint(CloudEndpoint endpoint,
			PollingMessageReceiver receiver, String numberOfJobs,
			String pollingFrequency) {
		validate(endpoint, receiver);
		RegisterEntry entry = new RegisterEntry(endpoint, receiver,
				evaluateNumberOfJobs(numberOfJobs),
				evaluateFrequency(pollingFrequency));
		logMessage(1, "Registering Endpoint:" + entry.getId());
		endpointRegistry.put(entry.getId(), entry);
		rebalanceScanners();
		return entry.getId();
	}

	/**
	 * Releasing before removal makes in-flight jobs stop before publishing; an unknown id still
	 * triggers a rebalance.
	 */
	public void releaseEndpoint(String id) {
		logMessage(1, "Releasing Endpoint:" + id);
		RegisterEntry entry = endpointRegistry.get(id);
		if (null != entry) {
			entry.release();
			endpointRegistry.remove(id);
		}
		rebalanceScanners();
	}

	/**
	 * Returns ceil(endpoints / 3) minus the active scanners. Example: 7 endpoints give 7/3 + 1 = 3
	 * wanted, so the result is +2 with 1 active and -2 with 5 active.
	 */
	private int getScannersDelta() {
		int activeScanners = 0;
		int endPoints = endpointRegistry.size();
		for (JobScanner scanner : scannersMap.values()) {
			if (scanner.isActive()) {
				activeScanners++;
			}
		}
		return (endPoints / SCANNER_REBALANCE_THRESHOLD
				+ (endPoints % SCANNER_REBALANCE_THRESHOLD == 0 ? 0 : 1) - activeScanners);
	}

	/**
	 * Runs on each active scanner thread; the canSchedule claim keeps two scanners from scheduling
	 * one entry at the same time.
	 */
	private void scanRegistry(String scannerId) {
		long startTime = System.currentTimeMillis();
		logMessage(7, "Scan started :" + scannerId);
		Collection<RegisterEntry> entries = endpointRegistry.values();
		for (RegisterEntry entry : entries) {
			if(entry.canSchedule()){
				logMessage(7,"Scheduling Job : ScannerId : " + scannerId + " EndpointId: " + entry.getId());
				entry.schedule();
			}
		}
		logMessage(7, "Scan completed :" + scannerId + " Total Scan Time : " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Holds the scannersMap lock, which shutdown also takes, so concurrent register and release
	 * calls adjust the scanner count one at a time.
	 */
	private void rebalanceScanners() {
		synchronized (scannersMap) {
			if (!endpointRegistry.isEmpty()) {
				Collection<JobScanner> scanners = scannersMap
						.values();
				int scannersDelta = getScannersDelta();
				switch (Integer.signum(scannersDelta)) {
				case -1:
					logMessage(7, "Rebalancing scanners : Decrementing");
					for (JobScanner scanner : scanners) {
						// The post-increment compares the old value, so at most |delta| active
						// scanners are released; delta -2 releases the first two active ones
						// found.
						if (scanner.isActive() && scannersDelta++ < 0) {
							scanner.release();
							logMessage(7, "Paused Scanner - " + scanner.getId());
						}
					}
					break;
				case 0:
					logMessage(7, "Rebalancing scanners : No action");
					break;
				case 1:
					logMessage(7, "Rebalancing scanners : Incrementing");
					for (JobScanner scanner : scanners) {
						// Starts at most delta idle scanners; with SCANNER_MAX_COUNT scanners,
						// more than 30 endpoints leave the count below the target.
						if (!scanner.isActive() && scannersDelta-- > 0) {
							try {
								workManager.scheduleWork(scanner);
								logMessage(7, "Resumed Scanner :" + scanner.getId());
							} catch (WorkException e) {
								logError("Error resuming scanner "
										+ scanner.getId(), e);
							}
						}
					}
					break;
				}
			} else {
				logMessage(7, "Rebalancing scanners : Stopping all : No Jobs to process");
				// An empty registry releases every active scanner; the next registration's
				// rebalance starts them again.
				stopScanners();
			}
		}
	}

	private void stopScanners() {
		Collection<JobScanner> scanners = scannersMap.values();
		for (JobScanner scanner : scanners) {
			if (scanner.isActive()) {
				scanner.release();
				logMessage(1, "Paused Scanner :" + scanner.getId());
			}
		}
	}

	/**
	 * Checks the agent home property on every call, before the singleton is created or returned.
	 */
	public static WorkScanner getInstance() {
		if(!isAgentAware()){
			throw new UnsupportedOperationException("Scheduled poll functionality is supported with agent. Ensure agent is associated with connection.");
		}
		if (null == workScanner) {
			synchronized (WorkScanner.class) {
				if (null == workScanner) {
					logManager = new LogManagerImpl(RESOURCE_ADAPTER, "");
					workScanner = new WorkScanner();
				}
			}
		}
		return workScanner;
	}

	/**
	 * Run after getInstance, which sets logManager, and before registering, because scheduling
	 * needs executorService and starting scanners needs workManager. Each call adds another
	 * SCANNER_MAX_COUNT scanners to the map.
	 */
	public void setup(WorkManager wManager) {
		synchronized (WorkScanner.class) {
			if(isAgentAware()){
				workManager = new WorkManagerImpl(RESOURCE_ADAPTER, logManager);
			}
			isQuiesced = Boolean.FALSE;
			executorService = Executors
					.newFixedThreadPool(WORKERS_THREAD_COUNT);
	        for (int i = 0; i < SCANNER_MAX_COUNT; i++) {
	        	JobScanner scanner = new JobScanner(this);
	        	scannersMap.put(scanner.getId(), scanner);
	        }
		}
	}

	/**
	 * Releases scanners under the rebalancing lock, then shuts down the shared pool.
	 */
	public void shutdown() {
		synchronized (scannersMap) {
			stopScanners();
		}
		closeExecutorService(executorService);
	}

	/**
	 * Builds a new list of ids, so changes to it do not touch the registry.
	 */
	public List<String> getActiveEndpoints() {
		List<String> endpoints = new ArrayList<String>(0);
		for(RegisterEntry entry : endpointRegistry.values()) {
			endpoints.add(entry.getId());
		}
		return endpoints;
	}


	private void logMessage(int level, String message) {
		logManager.log(level, message);
	}

	private void logError(String message, Throwable t) {
		logManager.logError(message, t);
	}

	/**
	 * Shuts down in two phases: an orderly shutdown with a 5 s wait, then shutdownNow with another
	 * 5 s wait. An interrupt during either wait forces shutdownNow and restores the thread's
	 * interrupt flag.
	 */
	private void closeExecutorService(ExecutorService executorService) {
        logMessage(1, "Shutting down initiated for Executor Service");
        try {
        	executorService.shutdown();
        	if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
        		executorService.shutdownNow();
        		if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    logMessage(1, "Executor Service Not terminated.");
        		}
        	}
        } catch (InterruptedException ie) {
        	executorService.shutdownNow();
        	Thread.currentThread().interrupt();
        }
	}

	private void validate(CloudEndpoint endpoint,
			PollingMessageReceiver receiver) {
		if (null == endpoint) {
			throw new IllegalArgumentException("Endpoint can not be null");
		} else if (null == receiver) {
			throw new IllegalArgumentException("MessageReceiver can not be null");
		}
	}

	/**
	 * Clamps to 1000..600000 ms, and null, empty or non-numeric input gives 1000. Example: "250"
	 * becomes 1000 and "900000" becomes 600000. A digit string too long for a long makes parseLong
	 * throw NumberFormatException.
	 */
	private long evaluateFrequency(String strValue) {
		if (isNumeric(strValue)) {
			long value = Long.parseLong(strValue);
			if (value < MIN_JOB_FREQUENCY) {
				logMessage(2, "Invalid value for PollingFrequency. Min [ " + MIN_JOB_FREQUENCY + " ] (ms) permitted. Defaulting to Min.");
				value = MIN_JOB_FREQUENCY;
			} else if (value > MAX_JOB_FREQUENCY) {
				logMessage(2, "Invalid value for PollingFrequency. Max [ " + MAX_JOB_FREQUENCY + " ] (ms) permitted. Defaulting to Max.");
				value = MAX_JOB_FREQUENCY;
			}
			return value;
		} else {
			logMessage(2, "Invalid value for PollingFrequency. Min [ " + MIN_JOB_FREQUENCY + " ] and Max [ " + MAX_JOB_FREQUENCY + " ] (ms) permitted.Defaulting to Min.");
			return MIN_JOB_FREQUENCY;
		}
	}

	/**
	 * Clamps to 1..5 jobs with the same fallback; "0" becomes 1 and "12" becomes 5.
	 */
	private int evaluateNumberOfJobs(String strValue) {
		if (isNumeric(strValue)) {
			int value = Integer.parseInt(strValue);
			if (value < MIN_NUMBER_OF_JOBS) {
				logMessage(2, "Invalid value for NumberOfJobs. Min [ " + MIN_NUMBER_OF_JOBS + " ] (ms) permitted. Defaulting to Min.");
				value = MIN_NUMBER_OF_JOBS;
			} else if (value > MAX_NUMBER_OF_JOBS) {
				logMessage(2, "Invalid value for NumberOfJobs. Max [ " + MAX_NUMBER_OF_JOBS + " ] permitted. Defaulting to Max.");
				value = MAX_NUMBER_OF_JOBS;
			}
			return value;
		} else {
			logMessage(2, "Invalid value for NumberOfJobs. Min [ " + MIN_NUMBER_OF_JOBS + " ] and Max [ " + MAX_NUMBER_OF_JOBS + " ] (ms) permitted. Defaulting to Min.");
			return MIN_NUMBER_OF_JOBS;
		}
	}

	private boolean isNumeric(String strValue) {
		if (null != strValue && !"".equals(strValue)) {
			// Accepts digits only across the whole string, so signs, spaces and decimals fail; the
			// empty string is excluded before matching.
			Pattern p = Pattern.compile("([0-9]*)");
			Matcher m = p.matcher(strValue);
			return m.matches();
		}
		return false;
	}

    /**
     * Checks only that the property is present, not its value.
     */
    private static boolean isAgentAware() {
        return (System.getProperty(AGENT_HOME) != null);
    }

}
