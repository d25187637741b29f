// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.persistent;

import java.util.Map;

import org.opensearch.core.tasks.TaskId;

/** A persistent task running on this node; it keeps whether it was cancelled and completed. */
public class AllocatedPersistentTask {

    private volatile boolean cancelled;
    private volatile boolean completed;

    public AllocatedPersistentTask(long id, String type, String action, String description, TaskId parentTask,
                                   Map<String, String> headers) {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Only a flag here; OpenSearch also reports the completion.
     */
    public void markAsCompleted() {
        completed = true;
    }

    /** Runs when the task is cancelled. */
    protected void onCancelled() {
    }

    void cancel() {
        cancelled = true;
        onCancelled();
    }
}
