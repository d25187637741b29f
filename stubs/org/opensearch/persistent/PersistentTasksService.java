// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.persistent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.opensearch.client.Client;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.tasks.TaskId;
import org.opensearch.persistent.PersistentTasksCustomMetadata.PersistentTask;
import org.opensearch.threadpool.ThreadPool;

/**
 * Starts and removes persistent tasks on this one node: a started task is handed to the executor
 * registered for its task name. Executors and tasks are kept by the client, shared by every service
 * made over it.
 */
public class PersistentTasksService {

    private static final AtomicLong NEXT_ALLOCATION_ID = new AtomicLong();

    private final ThreadPool threadPool;
    private final Client client;

    /**
     * This stub ignores clusterService.
     */
    public PersistentTasksService(ClusterService clusterService, ThreadPool threadPool, Client client) {
        this.threadPool = threadPool;
        this.client = client;
    }

    /** Called by the host for each executor that a plug-in returns. */
    public void registerExecutor(PersistentTasksExecutor<?> executor) {
        client.persistentTasksExecutors.put(executor.getTaskName(), executor);
    }

    /** Creates the task with its executor, runs its node operation on the thread pool and answers with the task. */
    public <Params extends PersistentTaskParams> void sendStartRequest(String taskId, String taskName, Params taskParams,
                                                                       ActionListener<PersistentTask<Params>> listener) {
        @SuppressWarnings("unchecked")
        final PersistentTasksExecutor<Params> executor = (PersistentTasksExecutor<Params>) client.persistentTasksExecutors.get(taskName);
        if (executor == null) {
            listener.onFailure(new IllegalStateException("no executor is registered for task [" + taskName + "]"));
            return;
        }
        final PersistentTask<Params> task = new PersistentTask<>(taskId);
        if (client.persistentTasks.putIfAbsent(taskId, task) != null) {
            listener.onFailure(new IllegalStateException("task with id {" + taskId + "} already exists"));
            return;
        }
        final AllocatedPersistentTask allocated = executor.createTask(NEXT_ALLOCATION_ID.incrementAndGet(), "persistent",
                taskName + "[c]", TaskId.EMPTY_TASK_ID, task, Map.of());
        task.allocated = allocated;
        // Unlike OpenSearch, which assigns the task to a node through cluster state, this stub
        // runs it at once on this node with null state.
        threadPool.scheduler().execute(() -> executor.nodeOperation(allocated, taskParams, null));
        listener.onResponse(task);
    }

    /** Cancels the task and answers with it. */
    public void sendRemoveRequest(String taskId, ActionListener<PersistentTask<?>> listener) {
        final PersistentTask<?> task = client.persistentTasks.remove(taskId);
        if (task == null) {
            listener.onFailure(new IllegalStateException("task with id {" + taskId + "} does not exist"));
            return;
        }
        task.allocated.cancel();
        listener.onResponse(task);
    }
}
