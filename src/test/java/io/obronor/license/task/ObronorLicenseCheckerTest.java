/*
 * Tests ObronorLicenseChecker's scheduling with a ThreadPool subclass that records each delay and,
 * unless told to keep commands, runs them inside schedule, so a whole chain of checks runs
 * synchronously. The checker is built from an unsigned Developer certificate, and a supplier gives
 * a 3600-second check interval. One test expects a failing check to be retried at 5-second delays
 * until the fifth failure stops the cluster. The other cancels the task before its first check
 * runs and expects no further check.
 */
package io.obronor.license.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.example.ExampleNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.tasks.TaskId;
import org.opensearch.threadpool.Scheduler;
import org.opensearch.threadpool.ThreadPool;

class ObronorLicenseCheckerTest {

    /** Records each scheduled delay and whether the cluster was stopped then; runs the command at once unless kept. */
    private static final class RecordingThreadPool extends ThreadPool {
        final List<String> schedules = new ArrayList<>();
        final List<Runnable> kept = new ArrayList<>();
        /**
         * Read on each schedule call to mark delays made after a stop; it must be the same
         * instance the checker is given.
         */
        ClusterService clusterService;
        boolean keep;
        boolean cancelled;

        @Override
        public Scheduler.ScheduledCancellable schedule(Runnable command, TimeValue delay, String executor) {
            schedules.add(delay.getStringRep() + (clusterService.isStopped() ? " stopped" : ""));
            if (keep) {
                kept.add(command);
            } else {
                command.run();
            }
            // Cancelling the returned handle only sets cancelled, which the cancellation test
            // asserts.
            return () -> cancelled = true;
        }
    }

    private final ClusterService clusterService = new ClusterService(ExampleNode.state(true));
    private final RecordingThreadPool threadPool = new RecordingThreadPool();
    private final ObronorLicenseChecker checker = new ObronorLicenseChecker(1, "persistent", "check", "checker",
            TaskId.EMPTY_TASK_ID, "management", () -> TimeValue.timeValueSeconds(3600), threadPool, null, Map.of(),
            "ID: 3f1c2a9e-7b4d-4e8a-9c61-2d5f0b7a1e34\nType: Developer\nLicensee: Example Ltd\nExpiration: 2099-12-31",
            "cluster-1");

    ObronorLicenseCheckerTest() {
        threadPool.clusterService = clusterService;
        checker.setClusterService(clusterService);
    }

    @Test
    void failingCheckIsRetriedAndTheFifthFailureStopsTheCluster() {
        // The first check comes after the supplier's 3600 s interval, then four 5 s retries; none
        // is marked stopped, so nothing is scheduled after the stop.
        checker.startLicenseChecker();

        assertEquals(List.of("3600s", "5s", "5s", "5s", "5s"), threadPool.schedules);
        assertTrue(clusterService.isStopped());
    }

    @Test
    void cancelledTaskIsCompletedAndChecksNoMore() {
        // Keeping the command lets the test cancel before the first check runs; running it
        // afterwards must schedule nothing, stop nothing and leave the task completed.
        threadPool.keep = true;
        checker.startLicenseChecker();
        checker.onCancelled();
        threadPool.kept.get(0).run();

        assertTrue(threadPool.cancelled);
        assertTrue(checker.isCompleted());
        assertEquals(List.of("3600s"), threadPool.schedules);
        assertFalse(clusterService.isStopped());
    }
}
