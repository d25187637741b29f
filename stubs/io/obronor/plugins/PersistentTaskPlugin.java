// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.obronor.plugins;

import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.settings.SettingsModule;
import io.skylite.core.threadpool.ThreadPool;

import java.util.List;

import org.opensearch.persistent.PersistentTasksExecutor;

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
