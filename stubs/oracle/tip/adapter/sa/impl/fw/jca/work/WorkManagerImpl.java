/* Stand-in for the host's JCA work manager: runs Work on a pool of daemon threads. */
package oracle.tip.adapter.sa.impl.fw.jca.work;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;

import oracle.tip.adapter.api.log.LogManager;

/**
 * Runs each Work on a cached pool of daemon threads that grows without bound; the start timeout
 * and execution context that the JCA WorkManager methods accept are ignored, so work is never
 * rejected for starting late.
 */
public class WorkManagerImpl implements WorkManager {

    private final String name;
    private final LogManager logManager;
    private final ExecutorService executor;

    /**
     * @param name names the threads ("name-work-N")
     * @param logManager receives errors thrown by work that nobody waits for; may be null
     */
    public WorkManagerImpl(String name, LogManager logManager) {
        this.name = name;
        this.logManager = logManager;
        final AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, WorkManagerImpl.this.name + "-work-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Runs the work and returns when it has completed. */
    public void doWork(Work work) throws WorkException {
        doWork(work, INDEFINITE, null, null);
    }

    public void doWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener) throws WorkException {
        Task task = submit(work, listener);
        task.awaitDone();
        if (task.failure != null) {
            throw task.failure;
        }
    }

    /** Returns once the work has started; the value is the delay before it started, in ms. */
    public long startWork(Work work) throws WorkException {
        return startWork(work, INDEFINITE, null, null);
    }

    public long startWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener) throws WorkException {
        long t = System.currentTimeMillis();
        Task task = submit(work, listener);
        task.awaitStarted();
        return System.currentTimeMillis() - t;
    }

    /** Returns at once; the work runs later. */
    public void scheduleWork(Work work) throws WorkException {
        scheduleWork(work, INDEFINITE, null, null);
    }

    public void scheduleWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener) throws WorkException {
        submit(work, listener);
    }

    /** Stops taking work and releases (but does not interrupt) the threads. */
    public void shutdown() {
        executor.shutdown();
    }

    private Task submit(Work work, WorkListener listener) throws WorkException {
        if (work == null) {
            throw new WorkRejectedException("No work given");
        }
        Task task = new Task(work, listener);
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            WorkRejectedException wre = new WorkRejectedException(e);
            if (listener != null) {
                listener.workRejected(new WorkEvent(this, WorkEvent.WORK_REJECTED, work, wre));
            }
            throw wre;
        }
        if (listener != null) {
            listener.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
        }
        return task;
    }

    private final class Task implements Runnable {
        private final Work work;
        private final WorkListener listener;
        private final CountDownLatch started = new CountDownLatch(1);
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile WorkCompletedException failure;

        Task(Work work, WorkListener listener) {
            this.work = work;
            this.listener = listener;
        }

        public void run() {
            started.countDown();
            try {
                if (listener != null) {
                    listener.workStarted(new WorkEvent(WorkManagerImpl.this, WorkEvent.WORK_STARTED, work, null));
                }
                work.run();
            } catch (Throwable t) {
                // Errors are caught here too; doWork rethrows them wrapped, while after startWork
                // or scheduleWork they reach only the log manager and the listener.
                failure = new WorkCompletedException(t);
                if (logManager != null) {
                    logManager.logError("Work failed in " + name + ": " + t.getMessage(), t);
                }
            } finally {
                done.countDown();
                if (listener != null) {
                    listener.workCompleted(new WorkEvent(WorkManagerImpl.this, WorkEvent.WORK_COMPLETED, work, failure));
                }
            }
        }

        void awaitStarted() throws WorkException {
            await(started);
        }

        void awaitDone() throws WorkException {
            await(done);
        }

        private void await(CountDownLatch latch) throws WorkException {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new WorkException(e);
            }
        }
    }
}
