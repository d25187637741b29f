// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.threadpool;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.concurrency.OpenSearchRejectedExecutionException;

/** Runs and schedules all work of the node on one scheduled executor, whatever the executor name. */
public class ThreadPool {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public ScheduledExecutorService scheduler() {
        return scheduler;
    }

    /**
     * @throws OpenSearchRejectedExecutionException when the scheduler refuses the command
     */
    public Scheduler.ScheduledCancellable schedule(Runnable command, TimeValue delay, String executor) {
        try {
            // This stub counts whole seconds only (1500 ms runs after 1 s), unlike OpenSearch, and
            // ignores the executor name.
            final ScheduledFuture<?> future = scheduler.schedule(command, delay.seconds(), TimeUnit.SECONDS);
            return () -> future.cancel(false);
        } catch (RejectedExecutionException e) {
            throw new OpenSearchRejectedExecutionException("rejected execution on [" + executor + "]", scheduler.isShutdown());
        }
    }
}
