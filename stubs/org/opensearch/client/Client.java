// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.persistent.PersistentTasksCustomMetadata.PersistentTask;
import org.opensearch.persistent.PersistentTasksExecutor;

/**
 * The node's client. Here it only carries the node's persistent tasks, so that every
 * PersistentTasksService made over it sees the same executors and started tasks.
 */
public class Client {

    /** Executors by task name, as the host registered them. */
    public final Map<String, PersistentTasksExecutor<?>> persistentTasksExecutors = new ConcurrentHashMap<>();

    /** Started tasks by task id. */
    public final Map<String, PersistentTask<?>> persistentTasks = new ConcurrentHashMap<>();
}
