// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.persistent;

import java.util.Map;

import org.opensearch.core.tasks.TaskId;
import org.opensearch.persistent.PersistentTasksCustomMetadata.PersistentTask;

/** Creates and runs the tasks of one task name. */
public abstract class PersistentTasksExecutor<Params extends PersistentTaskParams> {

    private final String taskName;
    private final String executor;

    protected PersistentTasksExecutor(String taskName, String executor) {
        this.taskName = taskName;
        this.executor = executor;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getExecutor() {
        return executor;
    }

    protected abstract AllocatedPersistentTask createTask(long id, String type, String action, TaskId parentTaskId,
                                                          PersistentTask<Params> taskInProgress, Map<String, String> headers);

    protected abstract void nodeOperation(AllocatedPersistentTask task, Params params, PersistentTaskState state);
}
