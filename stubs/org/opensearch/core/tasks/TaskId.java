// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.tasks;

public final class TaskId {

    /** The parent of a task that has none. */
    public static final TaskId EMPTY_TASK_ID = new TaskId();

    private TaskId() {
    }
}
