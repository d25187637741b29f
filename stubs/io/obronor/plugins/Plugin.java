// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.obronor.plugins;

import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.script.ScriptService;
import io.skylite.core.settings.Setting;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.xcontent.NamedXContentRegistry;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.opensearch.watcher.ResourceWatcherService;

public abstract class Plugin {

    public List<Setting<?>> getSettings() {
        return List.of();
    }

    public Collection<Object> createComponents(
            Client client,
            ClusterService clusterService,
            ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService,
            ScriptService scriptService,
            NamedXContentRegistry xContentRegistry,
            Environment environment,
            NodeEnvironment nodeEnvironment,
            NamedWriteableRegistry namedWriteableRegistry,
            IndexNameExpressionResolver expressionResolver,
            Supplier<RepositoriesService> repositoriesServiceSupplier) {
        return List.of();
    }

    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        return List.of();
    }

    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        return List.of();
    }
}
