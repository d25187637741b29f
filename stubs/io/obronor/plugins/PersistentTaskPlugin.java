// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.obronor.plugins;

import java.util.List;

import org.opensearch.client.Client;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.SettingsModule;
import org.opensearch.persistent.PersistentTasksExecutor;
import org.opensearch.threadpool.ThreadPool;

public interface PersistentTaskPlugin {

    /** The host registers the executors returned here with its persistent tasks service. */
    default List<PersistentTasksExecutor<?>> getPersistentTasksExecutor(
            ClusterService clusterService,
            ThreadPool threadPool,
            Client client,
            SettingsModule settingsModule,
            IndexNameExpressionResolver expressionResolver) {
        return List.of();
    }
}
