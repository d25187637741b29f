// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.threadpool;

public interface Scheduler {

    /**
     * Unlike OpenSearch's, this stub offers only cancel.
     */
    @FunctionalInterface
    interface ScheduledCancellable {
        /** Cancels the scheduled run; returns false when it could not be cancelled. */
        boolean cancel();
    }
}
